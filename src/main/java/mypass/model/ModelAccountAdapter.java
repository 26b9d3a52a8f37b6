/*
 * Adapter for account-style lists: beans of type 1 show as a card with a title and a second line,
 * and all others show as a single-letter header. accountType, fixed at construction, picks which
 * field fills the second line. Clicks on a card's layer view go to the base adapter's listener
 * with the holder's adapter position.
 */
package mypass.model;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mypass.controller.R;
import mypass.datasource.Bean;

public class ModelAccountAdapter extends AbstractModelAdapter {

    /**
     * These match the types set on beans: 1 for data rows and 2 for the letter headers the loader
     * and the filter insert.
     */
    private final static int CARD = 1;
    private final static int INDEX = 2;

    /**
     * Picks the second line: 2 shows the username, 0 or 3 the email, any other value the
     * description.
     */
    private final int accountType;

    public ModelAccountAdapter(int accountType) {
        this.accountType = accountType;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public ModelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type other than CARD gets the index layout.
        View view;
        if (viewType == CARD)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_list, parent, false);
        return new AccountHolder(view, this, viewType);
    }

    @SuppressWarnings("NullableProblems")
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ModelHolder holder, int position) {
        Bean bean = getItemAtPos(position);

        AccountHolder accountHolder = (AccountHolder) holder;
        if (accountHolder.viewType == CARD) {

            accountHolder.title.setText(bean.getTitle());
            // A null or empty field shows " - ", so the second line is never blank.
            switch (accountType) {
                case 2:
                    accountHolder.secondTitle.setText(bean.getUsername() == null || bean.getUsername().isEmpty() ? " - " : bean.getUsername());
                    break;
                case 0:
                case 3:
                    accountHolder.secondTitle.setText(bean.getEmail() == null || bean.getEmail().isEmpty() ? " - " : bean.getEmail());
                    break;
                default:
                    accountHolder.secondTitle.setText(bean.getDescription() == null || bean.getDescription().isEmpty() ? " - " : bean.getDescription());
                    break;
            }
        } else
            accountHolder.index.setText(bean.getTitle().toUpperCase());
    }

    @Override
    public int getItemViewType(int position) {
        // Any stored type other than 1 is shown as a header.
        if (getViewType(position) == CARD)
            return CARD;
        return INDEX;
    }

    private static class AccountHolder extends ModelHolder {

        TextView title;
        TextView secondTitle;
        TextView index;
        /**
         * Fixed at creation, so binding checks it instead of the bean; only this type's views are
         * looked up, and the other fields stay null.
         */
        final int viewType;

        private final ModelAccountAdapter modelAdapter;

        AccountHolder(View itemView, ModelAccountAdapter adapter, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == CARD) {
                this.title = itemView.findViewById(R.id.textView1);
                this.secondTitle = itemView.findViewById(R.id.textView2);
                // Only cards are clickable; headers register no listener.
                itemView.findViewById(R.id.layer).setOnClickListener(this);
            } else index = itemView.findViewById(R.id.index_list);
            modelAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            // The listener is read at click time, so one set after holders exist still works; with
            // none set the click does nothing.
            if (modelAdapter.getItemClickListener() != null)
                modelAdapter.getItemClickListener().onItemClick(view, getAdapterPosition());
        }
    }
}
