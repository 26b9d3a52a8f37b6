/*
 * Base RecyclerView adapter that keeps two lists of Bean: items, which the list shows, and
 * cacheItems, a full copy that the filter searches. Subclasses supply the holders, the binding and
 * the view types, while this class owns both lists, the click and filter-end listeners, and the
 * filter. Loaders fill the lists through addItemAt and addToChache. The filter walks cacheItems,
 * puts an index entry of type 2 before each new first letter, then appends its matches to items,
 * redraws the list and calls the filter-end listener.
 */
package mypass.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import mypass.datasource.AccountBean;
import mypass.datasource.BankingBean;
import mypass.datasource.Bean;

public abstract class AbstractModelAdapter extends RecyclerView.Adapter<AbstractModelAdapter.ModelHolder> implements Filterable {

    /**
     * Rows in display order; getItemCount, getItemAtPos and getViewType all read this list, so its
     * indexes are the adapter positions.
     */
    private final ArrayList<Bean> items = new ArrayList<>();
    /**
     * Filled only through addToChache, and read only by the filter as its source.
     */
    private final ArrayList<Bean> cacheItems = new ArrayList<>();

    private OnItemClickListener itemClickListener;
    private OnFilterEnd onFilterEndListener;

    AbstractModelAdapter() {}

    @Override
    public abstract ModelHolder onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(ModelHolder holder, int position);

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    /*
     * MODEL CLASS FOR VIEW HOLDER
    */
    abstract static class ModelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ModelHolder(View itemView) {super(itemView);}

        @Override
        public abstract void onClick(View view);
    }

    @Override
    public Filter getFilter() {
        // A new Filter, with its own empty results list, is built on every call.
        return new Filter() {

            private ArrayList<Bean> results = new ArrayList<>();

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case is ignored by lowercasing both the query and each title before comparing.
                String s = constraint.toString().toLowerCase();
                String temp_index = "";
                for (Bean item : cacheItems) {
                    String current = item.getTitle().toLowerCase();
                    // A title matches only if it starts with the query's first character and
                    // contains the whole query; for "ba", "bank" matches but "abacus" does not.
                    if (current.charAt(0) == s.charAt(0)) {
                        if (current.contains(s)) {
                            String actual_index = String.valueOf(current.charAt(0));
                            // A header goes in each time the first letter differs from the
                            // previous match's; matches "bank" and "bar" give header "b", then
                            // "bank", then "bar".
                            if (temp_index.isEmpty() || !temp_index.equals(actual_index)) {

                                // The header bean's class follows the subclass, so banking lists
                                // get a BankingBean header and every other list gets an
                                // AccountBean header.
                                if (AbstractModelAdapter.this instanceof ModelBankAdapter) {

                                    BankingBean indexBean = new BankingBean();
                                    indexBean.setTitle(actual_index);
                                    indexBean.setType(2);
                                    results.add(indexBean);

                                } else {

                                    AccountBean indexBean = new AccountBean();
                                    indexBean.setTitle(actual_index);
                                    indexBean.setType(2);
                                    results.add(indexBean);
                                }

                                temp_index = actual_index;
                            }
                            results.add(item);
                        }
                    }
                }
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Matches collected in performFiltering are appended to items, and the whole list
                // is redrawn.
                items.addAll(this.results);

                notifyDataSetChanged();
                onFilterEndListener.onFilterEnd();
            }
        };
    }

    public Bean getItemAtPos(int position) {
        return items.get(position);
    }

    public void addItemAt(Bean bean) {
        items.add(bean);
        // The insert is announced at the bean's stored position, not its list index, so callers
        // set that position to the slot the bean takes.
        notifyItemInserted(bean.getPos());
    }

    public void addToChache(Bean bean) {
        cacheItems.add(bean);
    }

    public void clearCacheItems() {
        if (!cacheItems.isEmpty())
            cacheItems.clear();
    }

    public void clearItems() {
        if (!items.isEmpty()) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Gives the stored type; the subclasses treat 1 as a card and anything else as a letter
     * header.
     */
    int getViewType(int position) {
        return items.get(position).getType();
    }

    public void setOnFilterEndListener(OnFilterEnd listener) {
        this.onFilterEndListener = listener;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnFilterEnd {
        void onFilterEnd();
    }
}
