/*
 * Lists the rows of banking_table in a vertical RecyclerView backed by a ModelBankAdapter, and
 * opens DescriptionBankingActivity for a tapped row. Each onCreateView inflates the layout and
 * creates a new adapter. onActivityCreated then builds an AccountsFetchTask over that adapter, the
 * progress bar and the error text, and loads the table. Search text goes through filterAccountsBy
 * to the same task. The instance is retained, so the task outlives view rebuilds and is closed on
 * replacement or in onDestroy; a "changesbanking" preference flag requests one reload on resume.
 */
package mypass.controller.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mypass.adapters.model.ModelBankAdapter;
import mypass.controller.AbstractFragment;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.description.DescriptionBankingActivity;
import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.callbacks.OnViewScroll;
import mypass.utilities.async.AccountsFetchTask;

public class ListBankingFragment extends AbstractFragment {

    /**
     * Inflated root; initLayouts resolves its child views from it.
     */
    private View view;

    private TextView error;
    /**
     * New for every onCreateView, so it always serves the current RecyclerView; the task and
     * filterAccountsBy both use it.
     */
    private ModelBankAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Null before the first onActivityCreated, and getAccounts calls it without a null check.
     */
    private AccountsFetchTask accountsFetchTask;

    /**
     * Held only if the host context implements OnViewScroll; the scroll listener tolerates null.
     */
    private OnViewScroll onViewScroll;

    public static ListBankingFragment createInstance() {
        return new ListBankingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnViewScroll) {
            onViewScroll = (OnViewScroll) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance when the host is recreated, so fields survive while views are
        // rebuilt; onDestroy then runs only at final teardown.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The container gives layout parameters only; the fragment manager attaches the view.
        view = inflater.inflate(R.layout.list_elements, container, false);
        initLayouts();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Called after onCreateView, so the fields passed below refer to the views just built.
        super.onActivityCreated(savedInstanceState);

        // The task of the previous views is closed before one for the new views replaces it.
        if (accountsFetchTask != null)
            accountsFetchTask.close();

        // Unlike the four-argument form the account-style lists use, this passes two flags, false
        // then true, ahead of the views.
        accountsFetchTask = new AccountsFetchTask(this, false, true, progressBar, adapter, error);

        getAccounts();
    }

    @Override
    public void onDestroy() {
        // Closes whatever task is current when the retained instance is finally destroyed.
        super.onDestroy();
        if (accountsFetchTask != null) {
            accountsFetchTask.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a context the preferences cannot be read, so a detached fragment skips the
        // check.
        if (getContext() == null) return;

        SharedPreferences preferences = getContext().getSharedPreferences("changesbanking",
                Context.MODE_PRIVATE);

        // Default false, so only an explicitly set flag reloads. Example: true triggers
        // getAccounts, then the flag is cleared so later resumes skip the fetch.
        if (preferences.getBoolean("changesbanking", false)) {
            getAccounts();

            SharedPreferences.Editor editor = preferences.edit();
            // apply updates memory at once and writes to disk in the background, so the cleared
            // flag is visible immediately.
            editor.putBoolean("changesbanking", false).apply();
        }
    }

    private void initLayouts() {
        error = view.findViewById(R.id.text_view_error);
        progressBar = view.findViewById(R.id.progressBar);

        RecyclerView recyclerView = view.findViewById(R.id.listViewPass);
        // Adapter updates are declared not to change the RecyclerView's size, so it avoids
        // re-measuring itself on them.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created here, before the task in onActivityCreated captures it.
        recyclerView.setAdapter(adapter = new ModelBankAdapter());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: dy = 20 with the FAB visible hides it; dy = -20 with it hidden shows
                // it; dy = 0, or a move toward the state already shown, changes nothing.
                if (onViewScroll != null) {
                    if (dy > 0 && onViewScroll.isVisible())
                        onViewScroll.hideFAB();
                    else if (dy < 0 && !onViewScroll.isVisible())
                        onViewScroll.showFAB();
                }
            }
        });

        // getItemAtPos returns the row at the tapped index, cast to BankingBean because this
        // adapter holds banking rows.
        adapter.setOnItemClickListener((v, position) -> {
            // Static flag on BaseListActivity, set before the detail screen opens.
            BaseListActivity.activeUser = Boolean.TRUE;
            Intent intent = new Intent(getContext(), DescriptionBankingActivity.class);

            Bundle sendBundle = new Bundle();
            // The bean is nested as a Bundle under "bean" inside the intent extra also named
            // "bean".
            sendBundle.putParcelable("bean", (BankingBean) adapter.getItemAtPos(position));

            // No accounttype extra is sent, since DescriptionBankingActivity serves only this
            // list.
            intent.putExtra("bean", sendBundle);

            startActivity(intent);

            if (getActivity() != null) {
                // Must follow startActivity for the slide animations to apply.
                getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
            }
        });
    }

    @Override
    public void getAccounts() {
        // Wrapping the query in a lambda defers both it and the getContext call until the task
        // runs it.
        accountsFetchTask.fetch(() -> DBController.getInstance(getContext()).getAccounts("banking_table"));
    }

    @Override
    public void filterAccountsBy(CharSequence s) {
        // Guards against a call before the first onCreateView has created the adapter.
        if (this.adapter != null) {
            // Matches against the adapter's cached items, not the table; "HSBC" is lowered to
            // "hsbc" before filtering.
            accountsFetchTask.filter(adapter.getCacheItems(), s.toString().toLowerCase());
        }
    }
}
