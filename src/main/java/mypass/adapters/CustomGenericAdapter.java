package mypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base list adapter for the picker grid: holds the items, the inflater and the cell edge length
 * in pixels (size) that subclasses apply to every cell.
 */
public abstract class CustomGenericAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater layoutInflater;
    protected final ArrayList<T> arrayList;
    protected final int mediaType;
    protected int size;

    public CustomGenericAdapter(Context context, ArrayList<T> arrayList, int mediaType) {
        this.context = context;
        this.arrayList = arrayList;
        this.mediaType = mediaType;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets the cell edge length used by the next getView calls; 0 draws nothing.
     */
    public void setLayoutParams(int size) {
        this.size = size;
    }
}
