/*
 * Base for RecyclerView adapters that show a list of Bean rows mixing items and headers, where
 * each bean's own type picks the row kind. It holds the displayed list, a second cache list that
 * is only stored and handed back, and one item-click listener that subclass holders call. setItems
 * appends to the displayed list while setFilteredItems replaces it, and both lock on the list and
 * notify the view of a full data change.
 */
package mypass.adapters.model;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mypass.datasource.Bean;

public abstract class AbstractModelAdapter extends RecyclerView.Adapter<AbstractModelAdapter.ModelHolder> {

    /**
     * Values compared against Bean.getType through getViewType; subclasses map them to their own
     * view types.
     */
    public static final int ITEM = 1;
    public static final int HEADER = 2;

    /**
     * Both lists are final and changed only in place, so callers that keep the list from
     * getCacheItems see later changes.
     */
    private final ArrayList<Bean> items = new ArrayList<>();
    private final ArrayList<Bean> cacheItems = new ArrayList<>();

    private OnItemClickListener itemClickListener;

    AbstractModelAdapter() {
    }

    @NonNull
    @Override
    public abstract ModelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull AbstractModelAdapter.ModelHolder holder, int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Bean getItemAtPos(int pos) {
        return items.get(pos);
    }

    @Override
    public abstract int getItemViewType(int position);

    /**
     * Appends rather than replaces, so calling it twice with the same list shows each bean twice;
     * a null list is treated as empty and still triggers a refresh.
     */
    public void setItems(List<Bean> items) {
        synchronized (this.items) {
            if (items == null) {
                items = new ArrayList<>();
            }
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    public void clearItems(){
        synchronized (this.items){
            this.items.clear();
            this.notifyDataSetChanged();
        }
    }

    public void clearCacheItems(){
        synchronized (this.cacheItems){
            this.cacheItems.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends to the cache without a refresh, and unlike setItems it does not substitute an empty
     * list for null.
     */
    public void setCacheItems(List<Bean> items){
        synchronized (this.cacheItems){
            this.cacheItems.addAll(items);
        }
    }

    /**
     * Returns the live cache list itself, so changes a caller makes to it change the adapter's
     * cache.
     */
    public List<Bean> getCacheItems(){
        return this.cacheItems;
    }

    /**
     * Replaces the displayed rows with the given list, for example a filtered subset; null clears
     * the list.
     */
    public void setFilteredItems(List<Bean> items) {
        synchronized (this.items) {
            if (items == null) {
                items = new ArrayList<>();
            }
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Reads the bean's type at that position; it throws for a position outside the displayed list.
     */
    int getViewType(int pos){
        return this.items.get(pos).getType();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    abstract static class ModelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ModelHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public abstract void onClick(View view);
    }
}
