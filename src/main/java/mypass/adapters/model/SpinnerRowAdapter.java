/*
 * Spinner adapter that shows a list of strings in a custom row layout, both for the closed spinner
 * and its drop-down. It keeps the same list it hands to ArrayAdapter and overrides add, clear,
 * getCount and getItem to work on that list directly and refresh the spinner.
 */
package mypass.adapters.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import mypass.controller.R;

public class SpinnerRowAdapter extends ArrayAdapter<String> {

    public final ArrayList<String> data;
    private final LayoutInflater inflater;

    public SpinnerRowAdapter(Context context, int resourceId, ArrayList<String> data) {
        super(context, resourceId, data);
        // The same list given to the superclass is kept here, and the overridden methods below
        // read and change it directly.
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call for both the selected
        // view and each drop-down entry.
        return getCustomView(position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView,@NonNull ViewGroup parent) {
        return getCustomView(position, parent);
    }

    private View getCustomView(int position, ViewGroup parent) {
        // Inflated with the parent but not attached, so the row takes layout params from the
        // parent while the spinner adds it itself.
        View row = getInflater().inflate(R.layout.media_spinner_rows, parent, false);
        ((TextView) row.findViewById(R.id.text_spinner_row)).setText(data.get(position));
        return row;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public void add(String object) {
        // Changes the shared list directly and refreshes the spinner; the caller's list grows too.
        data.add(object);
        this.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        data.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from the shared list, so it always matches what getItem can return.
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }
}
