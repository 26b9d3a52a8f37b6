/*
 * Lists the rows of accounts_table in a vertical RecyclerView and opens DescriptionAccountActivity
 * for a tapped row. onCreateView inflates the layout and builds a fresh adapter. onActivityCreated
 * then wraps that adapter, the progress bar and the error text in a new AccountsFetchTask and
 * loads the table through it. filterAccountsBy hands the adapter's cached items and a lowercased
 * query to that same task. The instance is retained, so the task field outlives each set of views.
 * onResume reloads once when the "changesaccount" preference flag is set, and scrolling hides or
 * shows the host's FAB.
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

import mypass.adapters.model.ModelAccountAdapter;
import mypass.controller.AbstractFragment;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.description.DescriptionAccountActivity;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.callbacks.OnViewScroll;
import mypass.utilities.async.AccountsFetchTask;

public class ListAccountsFragment extends AbstractFragment {

    /**
     * Root of the inflated layout; initLayouts finds every child view through it, so it must be
     * assigned before that call.
     */
    private View view;

    /**
     * Both belong to the current layout and are handed to the fetch task, which is rebuilt
     * whenever they are.
     */
    private TextView error;
    private ProgressBar progressBar;

    /**
     * Replaced on every onCreateView, so it always belongs to the latest RecyclerView;
     * filterAccountsBy reads its cached items.
     */
    private ModelAccountAdapter adapter;
    /**
     * Null until the first onActivityCreated; getAccounts calls it without a check, so it depends
     * on that order.
     */
    private AccountsFetchTask accountsFetchTask;


    /**
     * Set only when the host context implements OnViewScroll and stays null otherwise, which the
     * scroll listener checks.
     */
    private OnViewScroll onViewScroll;

    /**
     * Returns a plain instance with no arguments set.
     */
    public static ListAccountsFragment createInstance() {
        return new ListAccountsFragment();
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

        // A retained instance is kept across host recreation, so onCreate and onDestroy run once
        // while onCreateView and onActivityCreated run for each new host; that is why the task
        // field can survive a view rebuild.
        setRetainInstance(true);
    }

    /**
     * Final teardown of the retained instance, where the last fetch task is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (accountsFetchTask != null) {
            accountsFetchTask.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot false, the container only supplies layout parameters and the fragment
        // manager adds the view itself.
        view = inflater.inflate(R.layout.list_elements, container, false);
        initLayouts();

        return view;
    }

    /**
     * Runs after onCreateView, so progressBar, adapter and error already point at the new views
     * when the task is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The task of the previous views is closed before one for the new views replaces it.
        if (accountsFetchTask != null)
            accountsFetchTask.close();

        accountsFetchTask = new AccountsFetchTask(this, progressBar, adapter, error);

        getAccounts();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getContext is null while the fragment is detached, and the preference lookup needs a
        // context.
        if (getContext() == null) return;

        SharedPreferences preferences = getContext().getSharedPreferences("changesaccount",
                Context.MODE_PRIVATE);

        // A missing flag reads as false and triggers no reload. Example: the flag is true, so
        // getAccounts runs and the flag is written back as false, and the next resume fetches
        // nothing.
        if (preferences.getBoolean("changesaccount", false)) {
            getAccounts();

            SharedPreferences.Editor editor = preferences.edit();
            // apply updates the in-memory preferences at once, so a later getBoolean already sees
            // false even before the disk write ends.
            editor.putBoolean("changesaccount", false).apply();
        }
    }

    private void initLayouts() {
        error = view.findViewById(R.id.text_view_error);
        progressBar = view.findViewById(R.id.progressBar);
        // Draws the progress bar above its siblings in the same parent so the list cannot cover
        // it.
        progressBar.bringToFront();

        RecyclerView recyclerView = view.findViewById(R.id.listViewPass);
        // Declares that adapter changes do not alter the RecyclerView's own size, letting it skip
        // a full relayout on updates.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new ModelAccountAdapter());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (onViewScroll != null) {
                    if (dy > 0 && onViewScroll.isVisible())
                        onViewScroll.hideFAB();
                    else if (dy < 0 && !onViewScroll.isVisible())
                        onViewScroll.showFAB();
                }
            }
        });

        // position is an adapter index; getItemAtPos gives the item there, cast to AccountBean
        // because this adapter holds account rows.
        adapter.setOnItemClickListener((v, position) -> {
            // Static flag shared through BaseListActivity, set before moving to the detail screen.
            BaseListActivity.activeUser = Boolean.TRUE;
            Intent intent = new Intent(getContext(), DescriptionAccountActivity.class);

            // Casts the host to BaseListActivity, so this list must live in one; the null check
            // covers a detached fragment.
            if (getActivity() != null) {
                ((BaseListActivity) getActivity()).dismissSearchView();
            }

            Bundle sendBundle = new Bundle();
            // The bean goes into its own Bundle under "bean", and that Bundle goes into the intent
            // under "bean" too, so the receiver reads both levels.
            sendBundle.putParcelable("bean", (AccountBean) adapter.getItemAtPos(position));

            // Tells the shared DescriptionAccountActivity which list opened it; the computer,
            // notes and others lists send 2, 1 and 3.
            intent.putExtra("accounttype", 0);
            intent.putExtra("bean", sendBundle);

            startActivity(intent);

            if (getActivity() != null) {
                // Called right after startActivity so the slide animations apply to this
                // transition.
                getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
            }
        });
    }

    /**
     * Serves both the first load and the reload triggered from onResume.
     */
    @Override
    public void getAccounts() {
        // The query is passed as a lambda, so it runs, and getContext is read, only when the task
        // invokes it.
        accountsFetchTask.fetch(() -> DBController.getInstance(getContext()).getAccounts("accounts_table"));
    }

    /**
     * Filters the adapter's cached items instead of querying the table again; the query is
     * lowercased first, so "GMail" becomes "gmail".
     */
    @Override
    public void filterAccountsBy(CharSequence s) {
        // adapter is null before the first onCreateView, so an earlier filter request is ignored.
        if (this.adapter != null) {
            accountsFetchTask.filter(adapter.getCacheItems(), s.toString().toLowerCase());
        }
    }
}
