/*
 * Shows account beans as a RecyclerView list of clickable cards split by index headers.
 * getItemViewType turns each bean's type into CARD or INDEX, onCreateViewHolder inflates the
 * matching layout, and the AccountHolder remembers its view type so onBindViewHolder knows whether
 * to fill the card title or the header text. Only card rows pass clicks on to the listener held by
 * the base adapter.
 */
package mypass.adapters.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mypass.controller.R;
import mypass.datasource.Bean;

public class ModelAccountAdapter extends AbstractModelAdapter {
    /**
     * CARD and INDEX have the same values as ITEM and HEADER, but only the values returned by
     * getItemViewType reach onCreateViewHolder.
     */
    private static final int CARD = 1;
    private static final int INDEX = 2;

    public ModelAccountAdapter() {
        super();
    }

    @NonNull
    @Override
    public ModelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any view type other than CARD gets the index header layout.
        if (viewType == CARD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_list, parent, false);
        }
        return new AccountHolder(view, this, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ModelHolder holder, int position) {
        Bean bean = getItemAtPos(position);
        // The holder's stored view type decides which text view is set; header titles are shown in
        // upper case, so "b" becomes "B".
        if(((AccountHolder)holder).viewType == CARD) {
            ((AccountHolder) holder).title.setText(bean.getTitle());
        }else{
            ((AccountHolder) holder).index.setText(bean.getTitle().toUpperCase());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any bean type other than ITEM, not only HEADER, is shown as an index header.
        if (getViewType(position) == ITEM) {
            return CARD;
        } else {
            return INDEX;
        }
    }

    private static class AccountHolder extends ModelHolder {
        private final ModelAccountAdapter modelAdapter;
        final int viewType;
        public TextView title;
        public TextView index;

        AccountHolder(View view, ModelAccountAdapter modelAdapter, int viewType) {
            super(view);
            this.viewType = viewType;
            // Only card rows have a title and a click target; for index rows title stays null and
            // nothing is clickable.
            if (viewType == CARD) {
                title = view.findViewById(R.id.textView1);
                View layer = view.findViewById(R.id.layer);
                layer.setOnClickListener(this);
            } else {
                index = view.findViewById(R.id.index_list);
            }
            this.modelAdapter = modelAdapter;
        }

        @Override
        public void onClick(View view) {
            if (modelAdapter.getItemClickListener() != null)
                modelAdapter.getItemClickListener().onItemClick(view, getAdapterPosition());
        }
    }
}
