/*
 * Lists the rows of others_table in a vertical RecyclerView and opens DescriptionAccountActivity
 * with account type 3 for a tapped row. onCreateView inflates the layout and builds a fresh
 * ModelAccountAdapter. onActivityCreated wraps that adapter, the progress bar and the error text
 * in a new AccountsFetchTask and loads the table. filterAccountsBy sends the adapter's cached
 * items and a lowercased query through the same task. The instance is retained, so the task
 * survives view rebuilds until replaced or until onDestroy; the "changesothres" preference flag
 * requests one reload on resume.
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

public class ListOthersFragment extends AbstractFragment {

    /**
     * Inflated root from which initLayouts finds its child views.
     */
    private View view;

    private TextView error;
    private ProgressBar progressBar;

    /**
     * Created anew in each onCreateView, so it belongs to the current RecyclerView; filtering
     * reads its cached items.
     */
    private ModelAccountAdapter adapter;
    /**
     * Assigned in onActivityCreated; getAccounts relies on that, since it does not check for null.
     */
    private AccountsFetchTask accountsFetchTask;

    /**
     * Present only when the host implements OnViewScroll; the scroll listener handles null.
     */
    private OnViewScroll onViewScroll;

    /**
     * Returns an instance with no arguments set.
     */
    public static ListOthersFragment createInstance() {
        return new ListOthersFragment();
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

        // Retention keeps fields such as the task across host recreation, while view callbacks
        // repeat for each new host.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Reached only at final teardown of the retained instance, where the current task is
        // closed.
        super.onDestroy();
        if (accountsFetchTask != null) {
            accountsFetchTask.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The container provides layout parameters only; the fragment manager attaches the view.
        view = inflater.inflate(R.layout.list_elements, container, false);
        initLayouts();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the task below receives the views just inflated.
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

        // Returns early when detached, since the preferences need a context.
        if (getContext() == null) return;

        SharedPreferences preferences = getContext().getSharedPreferences("changesothres",
                Context.MODE_PRIVATE);

        // A missing flag reads as false. Example: a true flag triggers getAccounts and is set back
        // to false, so only one reload follows each request.
        if (preferences.getBoolean("changesothres", false)) {
            getAccounts();

            SharedPreferences.Editor editor = preferences.edit();
            // apply commits to memory right away, so later reads see false before the disk write
            // finishes.
            editor.putBoolean("changesothres", false).apply();
        }
    }

    private void initLayouts() {
        error = view.findViewById(R.id.text_view_error);
        progressBar = view.findViewById(R.id.progressBar);

        RecyclerView recyclerView = view.findViewById(R.id.listViewPass);
        // Declares that adapter changes do not resize the RecyclerView, which lets it skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // Made before onActivityCreated, where the task is given this adapter.
        recyclerView.setAdapter(adapter = new ModelAccountAdapter());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (onViewScroll != null) {
                    // Example: dy = 8 with the FAB shown hides it; dy = -8 with it hidden shows
                    // it; a scroll that matches the current state does nothing.
                    if (dy > 0 && onViewScroll.isVisible())
                        onViewScroll.hideFAB();
                    else if (dy < 0 && !onViewScroll.isVisible())
                        onViewScroll.showFAB();
                }
            }
        });

        // getItemAtPos returns the row at the tapped position, cast to AccountBean.
        adapter.setOnItemClickListener((v, position) -> {
            // Static flag on BaseListActivity, set before navigating away.
            BaseListActivity.activeUser = Boolean.TRUE;

            Intent intent = new Intent(getContext(), DescriptionAccountActivity.class);

            Bundle sendBundle = new Bundle();
            // The bean is nested in a Bundle under "bean", and that Bundle becomes the intent
            // extra "bean".
            sendBundle.putParcelable("bean", (AccountBean) adapter.getItemAtPos(position));

            // Type 3 identifies the others list to the shared DescriptionAccountActivity; the
            // other lists send 0, 1 and 2.
            intent.putExtra("accounttype", 3);
            intent.putExtra("bean", sendBundle);

            startActivity(intent);

            if (getActivity() != null) {
                // Placed right after startActivity so the slide animations apply.
                getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
            }
        });
    }

    @Override
    public void getAccounts() {
        // Because the query sits in a lambda, it and getContext run only when the task calls it.
        accountsFetchTask.fetch(() -> DBController.getInstance(getContext()).getAccounts("others_table"));
    }

    @Override
    public void filterAccountsBy(CharSequence s) {
        // Filter requests before the first onCreateView, when no adapter exists yet, are dropped.
        if (this.adapter != null) {
            // Filters the cached items rather than the table; "Wifi" becomes "wifi" before
            // matching.
            accountsFetchTask.filter(adapter.getCacheItems(), s.toString().toLowerCase());
        }
    }
}
