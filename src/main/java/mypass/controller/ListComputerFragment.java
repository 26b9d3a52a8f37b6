/*
 * Shows a vertical list of the records returned by DBController.getAllData_Computer and opens
 * DescriptionAccountActivity for the tapped one. onCreateView inflates the layout and builds the
 * views and adapter. onActivityCreated builds a RunnerTask over those views and starts the first
 * load, and onResume reloads when the "changescomp" preference flag is set. getAccountsBy narrows
 * the rows through the adapter's filter instead of querying again, and shows the progress bar
 * until the filter end listener hides it. runnerTask acts as the shared gate: a load or filter
 * starts only while it is not working.
 */
package mypass.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import mypass.callbacks.OnViewScroll;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.model.ModelAccountAdapter;
import mypass.utilities.RunnerTask;

public class ListComputerFragment extends AbstractFragment {

    private View view;
    private ModelAccountAdapter adapter;
    private TextView error;
    private ProgressBar progressBar;
    /**
     * Set only when the hosting context implements OnViewScroll; otherwise it stays null and the
     * scroll listener does nothing.
     */
    private OnViewScroll onViewScroll;
    private RunnerTask runnerTask;

    public static ListComputerFragment createInstance() {
        return new ListComputerFragment();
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
        // The retained instance keeps its fields across configuration changes; the views, adapter
        // and task are rebuilt with the new layout.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.list_elements, container, false);
        initLayouts();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task is built here because it takes progressBar, adapter and error, which exist only
        // after initLayouts has run in onCreateView. The task of the previous views is stopped
        // first.
        if (runnerTask != null) {
            runnerTask.unsubscribe();
        }
        initTask();
        getAccounts();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (runnerTask == null) {
            // Covers the case where runnerTask is still null, such as after onDestroy cleared it;
            // the new task takes whatever progressBar, adapter and error are current.
            initTask();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (runnerTask != null) {
            runnerTask.unsubscribe();
            // Set to null so that the null checks in getAccounts, getAccountsBy and onStart see no
            // task.
            runnerTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            return;
        }
        SharedPreferences settings = getContext().getSharedPreferences("changescomp", Context.MODE_PRIVATE);
        // One name serves as both the preferences file and the key; a missing key reads as false,
        // so nothing reloads.
        boolean active = settings.getBoolean("changescomp", false);
        // While a load runs the flag is kept, so the reload happens on a later resume.
        if (active && !runnerTask.isWorking()) {
            adapter.clearItems();
            getAccounts();
            // Written with apply, so the cleared flag is saved in the background without blocking
            // onResume.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("changescomp", false);
            editor.apply();
        }
    }

    private void initLayouts() {
        error = view.findViewById(R.id.text_view_error);
        progressBar = view.findViewById(R.id.progressBar);
        RecyclerView list = view.findViewById(R.id.listViewPass);
        list.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);
        // The number given to the adapter is the same one sent as "accounttype" in the item click
        // intent.
        adapter = new ModelAccountAdapter(2);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (onViewScroll != null) {
                    // Only the sign of dy matters, and checking isVisible first avoids calling
                    // hideFAB or showFAB when the button is already in that state.
                    if (dy > 0 && onViewScroll.isVisible()) {
                        //Scroll Down
                        onViewScroll.hideFAB();
                    } else if (dy < 0 && !onViewScroll.isVisible()) {
                        //Scroll Up
                        onViewScroll.showFAB();
                    }
                }
            }
        });
        adapter.setOnItemClickListener((v, position) -> {
            // Sets the static flag on BaseListActivity before the detail screen is started.
            BaseListActivity.activeUser = true;
            Intent intent = new Intent(getContext(), DescriptionAccountActivity.class);
            Bundle extras = new Bundle();
            // The tapped row goes into a nested Bundle under "bean", and that Bundle is stored
            // under "bean" in the intent, so the receiver reads two levels.
            extras.putParcelable("bean", (AccountBean) adapter.getItemAtPos(position));
            intent.putExtra("accounttype", 2);
            intent.putExtra("bean", extras);
            startActivity(intent);
            // getActivity returns null once the fragment is detached, and the transition is then
            // skipped.
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
            }
        });
        // getAccountsBy shows the progress bar; this listener hides it when the adapter reports
        // that filtering has ended.
        adapter.setOnFilterEndListener(this::hideProgress);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void getAccounts() {
        // Skipped when there is no task or a load is running, so calls made during a load are
        // dropped, not queued.
        if (runnerTask != null && !runnerTask.isWorking()) {
            if (adapter != null) {
                adapter.clearItems();
                // Both the shown items and the cache are emptied before a full load, whereas
                // getAccountsBy clears only the shown items and leaves the cache in place.
                adapter.clearCacheItems();
            }
            runnerTask.getItems();
        }
    }

    public void getAccountsBy(CharSequence text) {
        // Unlike getAccounts, a missing task does not stop filtering; only a running load does.
        if (runnerTask != null && runnerTask.isWorking()) {
            return;
        }
        if (adapter == null) {
            return;
        }
        showProgress();
        adapter.clearItems();
        adapter.getFilter().filter(text);
    }

    private void initTask() {
        // The task captures the current field values, so it must be created after initLayouts has
        // set them.
        final RunnerTask task = new RunnerTask(this, progressBar, adapter, error);
        runnerTask = task
                .setRunnerTaskListener(subscriber -> {
                    DBController dbcontroller = DBController.getInstance(getContext());
                    Cursor cursor = dbcontroller.getAllData_Computer();
                    // An empty cursor is closed here and the task gets a false result instead of
                    // data; otherwise the cursor passes to setDataAccounts with false as the flag
                    // argument.
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        task.setOperationResult(false);
                        return;
                    }
                    task.setDataAccounts(cursor, false, subscriber);
                });
    }
}
