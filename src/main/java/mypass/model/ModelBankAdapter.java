/*
 * Adapter for the banking list, laid out like the account adapter: beans of type 1 show as cards
 * and all others as letter headers. Each card's second line is the bean's username passed through
 * KeyManagement.decrypt, which runs on the main thread during binding. Card clicks are forwarded
 * with the holder's position to the base adapter's listener.
 */
package mypass.model;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mypass.controller.R;
import mypass.datasource.Bean;
import mypass.utilities.KeyManagement;

public class ModelBankAdapter extends AbstractModelAdapter {

    private final static int CARD = 1;
    /**
     * Public, unlike CARD; it matches the type 2 the base filter gives its headers.
     */
    public final static int INDEX = 2;

    public ModelBankAdapter() {}

    @SuppressWarnings("NullableProblems")
    @Override
    public ModelHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (viewType == CARD)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_list, parent, false);

        return new BankHolder(view, this, viewType);
    }

    @SuppressWarnings("NullableProblems")
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ModelHolder holder, int position) {

        Bean bean = getItemAtPos(position);

        BankHolder bankHolder = (BankHolder) holder;
        if (bankHolder.viewType == CARD) {

            bankHolder.title.setText(bean.getTitle());

            // Decrypt is called only when a username exists; null or empty shows " - ".
            if (bean.getUsername() == null || bean.getUsername().isEmpty())
                bankHolder.secondTitle.setText(" - ");
            else
                bankHolder.secondTitle.setText(KeyManagement.decrypt(bean.getUsername()));
        } else
            bankHolder.index.setText(bean.getTitle().toUpperCase());
    }

    @Override
    public int getItemViewType(int position) {
        // Any stored type other than 1 is shown as a header.
        if (getViewType(position) == CARD)
            return CARD;
        return INDEX;
    }

    private static class BankHolder extends ModelHolder {

        TextView title;
        TextView secondTitle;
        TextView index;
        final int viewType;

        private final ModelBankAdapter modelAdapter;

        BankHolder(View itemView, ModelBankAdapter adapter, int viewType) {

            super(itemView);

            this.viewType = viewType;

            // Only cards look up their text views and take clicks; headers look up only the index
            // view.
            if (viewType == CARD) {

                this.title = itemView.findViewById(R.id.textView1);
                this.secondTitle = itemView.findViewById(R.id.textView2);

                itemView.findViewById(R.id.layer).setOnClickListener(this);

            } else
                index = itemView.findViewById(R.id.index_list);

            this.modelAdapter = adapter;
        }

        @Override
        public void onClick(View view) {

            // Nothing happens if no listener was set; otherwise it gets the clicked view and the
            // holder's current adapter position.
            if (modelAdapter.getItemClickListener() != null)
                modelAdapter.getItemClickListener().onItemClick(view, getAdapterPosition());
        }
    }
}
