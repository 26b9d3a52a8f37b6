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

/**
 * Classe che gestisce la creazione di un fragment contenente la lista degli elementi degli account
 */

@SuppressWarnings("CheckResult")
public class ListAccountsFragment extends AbstractFragment {

    private OnViewScroll onViewScroll;

    private View view;

    /* ProgressBar che entra in funzione quando si esegue il loading dell'intera tabella */
    private ProgressBar progressBar;

    /* Adapter della lista degli elementi */
    private ModelAccountAdapter adapter;

    /* Oggetto utilizzato per caricare sul thread in background la lista e per postare gli aggiornamenti sul thread UI */
    private RunnerTask runnerTask;

    /* TextView contentente un messaggio di errore mostrato quando scaturisce una qualunque eccezione durante il loading */
    private TextView error;

    /**
     * Costruttore statico
     * @return un'istanza di ListAccountsFragment
     */

    public static ListAccountsFragment createInstance() {
        return new ListAccountsFragment();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The scroll callback is optional; when the host does not implement OnViewScroll it stays
        // null and scrolling does not toggle the FAB.
        if(context instanceof OnViewScroll)
           onViewScroll = (OnViewScroll) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With setRetainInstance the fragment survives a configuration change, and onDestroy is
        // not called then; the views, adapter and task are rebuilt with the new layout.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // runnerTask is null only after onDestroy or before onActivityCreated; this rebuilds it
        // without starting a load.
        if(runnerTask == null)
            initTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(runnerTask != null) {
            // Unsubscribing stops the background load from posting into an adapter that is being
            // destroyed.
            runnerTask.unsubscribe();
            runnerTask = null;
        }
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
        // The task of the previous views is stopped before one for the new views replaces it.
        if(runnerTask != null)
            runnerTask.unsubscribe();
        initTask();
        getAccounts();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A detached fragment has no context, so no preferences can be read.
        if(getContext() == null) return;

        SharedPreferences changesSetting = getContext().getSharedPreferences("changesaccount", Context.MODE_PRIVATE);

        /* Se nel database sono stati eseguiti cambiamenti, allora il flag nelle SharedPreferences verra' modificato
           e verra' eseguito il reload della lista.
         */

        // While a load runs the flag is kept, so the reload happens on a later resume.
        if(changesSetting.getBoolean("changesaccount", false) && !runnerTask.isWorking()) {

            adapter.clearItems();
            getAccounts();

            SharedPreferences.Editor editor = changesSetting.edit();
            editor.putBoolean("changesaccount", false);
            editor.apply();
        }
    }

    /**
     * Esegue l'inizializzazione delle view del fragment
     */

    private void initLayouts() {

        error = view.findViewById(R.id.text_view_error);
        progressBar = view.findViewById(R.id.progressBar);

        /* Inizializza la view contentente le viste degli elementi */

        RecyclerView recyclerView = view.findViewById(R.id.listViewPass);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ModelAccountAdapter(0);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                if(onViewScroll == null) return;

                // dy > 0 means scrolling down: the FAB hides, and shows again on scrolling up; the
                // isVisible checks avoid repeated toggles.
                if (dy > 0 && onViewScroll.isVisible() ) {
                    onViewScroll.hideFAB();
                }

                else if (dy < 0 && !onViewScroll.isVisible()) {
                    onViewScroll.showFAB();
                }
            }
        });

        /* Se l'utente clicca su un elemento, allora avviera' l'attivita' responsabile della descrizione dell'elemento relativo alla posizione nella lista */

        adapter.setOnItemClickListener((view, position)-> {

            // The flag is set before leaving so that the host activity treats this navigation as
            // deliberate use.
            BaseListActivity.activeUser = true;

            Intent intent = new Intent(getContext(), DescriptionAccountActivity.class);

            if(getActivity() != null)
               ((BaseListActivity)getActivity()).dismissSearchView();

            Bundle extras = new Bundle();
            AccountBean bean = (AccountBean) adapter.getItemAtPos(position);
            extras.putParcelable("bean", bean);

            // "accounttype" 0 tells the description screen that this is an account item.
            intent.putExtra("accounttype", 0);
            intent.putExtra("bean", extras);
            startActivity(intent);
            if(getActivity() != null)
               getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
        });

        // Filtering ends asynchronously; this listener is the only place the progress shown by
        // getAccountsBy is hidden.
        adapter.setOnFilterEndListener(()-> hideProgress());
    }

    /**
     * Mostra la progress bar durante il filtraggio della lista
     */

    private void showProgress() {

        if(progressBar != null)
           progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Nasconde la progress bar al termine del filtraggio della lista
     */

    private void hideProgress() {

        if(progressBar != null)
           progressBar.setVisibility(View.GONE);
    }

    /**
     *  Avvia le operazioni di recupero dei dati dal database
     */

    public void getAccounts() {

        if(runnerTask == null) return;

        // A load in progress is never restarted; clearing only happens when a fresh load actually
        // starts.
        if(!runnerTask.isWorking()) {

            if(adapter != null) {
               adapter.clearItems();
               adapter.clearCacheItems();
            }

            runnerTask.getItems();
         }
    }

    /**
     * Esegue l'operazione di filtraggio dei dati in base alla query effettuata nel campo di testo della SearchView
     * @param s sequenza di caratteri inserita nella SearchView
     */

    public void getAccountsBy(CharSequence s) {

        // Filtering is refused while loading, since the cache the filter works on is still being
        // filled.
        if(runnerTask != null && runnerTask.isWorking()) return;

        if(adapter == null) return; showProgress();

        adapter.clearItems();
        adapter.getFilter().filter(s);
    }


    /**
     * Metodo che inizializza l'oggetto RunnerTask per il caricare in background i dati della tabella nel database
     */

    private void initTask() {

        final RunnerTask task = new RunnerTask(this, progressBar, adapter, error);
        runnerTask = task

        /* L'obbiettivo di questo metodo e' quello di impostare la routine necessaria al loading dei dati. Come al solito,
           l'emettitore che propaga i risultati e gli eventi e' memorizzato all'interno dell'oggetto runnerTask, in modo da
           poterlo rilasciare una volta che l'operazione e'stata eseguita. Se l'operazione e' andata a buon fine si impostera'
           il flag setOperationResult() per indicare che le operazioni sono andate a buon fine.
         */

        .setRunnerTaskListener((emitter)-> {

            /* Richiede l'istanza del database per poter recuperare la lista contenente di AccountBean */

            DBController db  = DBController.getInstance(getContext());
            Cursor cursor =  db.getAllData_Accounts();

            // With zero rows the load ends with result false and nothing is published.
            if(cursor.getCount() == 0) {
               cursor.close();
               task.setOperationResult(false);
               return;
            }

            // Unlike the banking list, the row-to-bean mapping and the sections are left to
            // RunnerTask.
            task.setDataAccounts(cursor, false, emitter);
        });
    }
}
