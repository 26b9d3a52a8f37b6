/*
 * Shows bank beans as a RecyclerView list of clickable title rows separated by header rows.
 * getItemViewType passes ITEM through and maps every other bean type to HEADER, onCreateViewHolder
 * inflates the matching layout, and BankHolder keeps the view type so binding fills either the
 * title or the upper-cased header text. Clicks reach the base adapter's listener only from item
 * rows.
 */
package mypass.adapters.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mypass.controller.R;
import mypass.datasource.Bean;

public class ModelBankAdapter extends AbstractModelAdapter {
    public ModelBankAdapter() {
        super();
    }

    @NonNull
    @Override
    public ModelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Item rows use the list layout and any other view type uses the index header layout.
        if (viewType == ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_list, parent, false);
        }
        return new BankHolder(view, this, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ModelHolder holder, int position) {
        Bean bean = getItemAtPos(position);
        // Branches on the view type stored in the holder, which matches the layout it was inflated
        // with; header text is upper-cased, so "a" is shown as "A".
        if(((BankHolder)holder).viewType == ITEM) {
            ((BankHolder) holder).title.setText(bean.getTitle());
        }else{
            ((BankHolder) holder).index.setText(bean.getTitle().toUpperCase());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Bean types other than ITEM all fall back to HEADER, so unknown types still get a header
        // row.
        if(getViewType(position) == ITEM){
            return ITEM;
        }else{
            return HEADER;
        }
    }

    private static class BankHolder extends ModelHolder {
        private final ModelBankAdapter modelAdapter;
        final int viewType;
        public TextView title;
        public TextView index;

        BankHolder(View view, ModelBankAdapter modelAdapter, int viewType) {
            super(view);
            this.viewType = viewType;
            // Header rows leave title null and register no click listener, so they cannot be
            // tapped.
            if (viewType == ITEM) {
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
