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
import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.model.ModelBankAdapter;
import mypass.utilities.RunnerTask;

/**
 * Classe che gestisce la creazione di un fragment contenente la lista degli elementi per l'account banking
 */

@SuppressWarnings("CheckResult")
public class ListBankingFragment extends AbstractFragment {

    private OnViewScroll onViewScroll;

    private View rootView;

    /* ProgressBar che entra in funzione quando si esegue il loading dell'intera tabella */
    private ProgressBar progressBar;

    /* Adapter della lista degli elementi */
    private ModelBankAdapter adapter;

    /* Oggetto utilizzato per caricare sul thread in background la lista e per postare gli aggiornamenti sul thread UI */
    private RunnerTask runnerTask;

    /* TextView contentente un messaggio di errore mostrato quando scaturisce una qualunque eccezione durante il loading */
    private TextView error;

    /**
     * Costruttore statico
     * @return un'istanza di ListBankingFragment
     */

    public static ListBankingFragment createInstance() {
        return new ListBankingFragment();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The scroll callback is optional; without it, scrolling never toggles the FAB.
        if(context instanceof OnViewScroll)
            onViewScroll = (OnViewScroll) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With the instance retained, the fragment outlives rotation and onDestroy is skipped
        // then; the views, adapter and task are rebuilt with the new layout.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.list_elements, container, false);
        initLayouts();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task is built here rather than in onCreate because it needs progressBar, adapter and
        // error, which exist only after onCreateView. The task of the previous views is stopped
        // first.
        if(runnerTask != null)
            runnerTask.unsubscribe();
        initTask();
        getAccounts();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(runnerTask == null)
           initTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(runnerTask != null) {
            runnerTask.unsubscribe();
            runnerTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getContext() == null) return;

        SharedPreferences changesSetting = getContext().getSharedPreferences("changesbanking", Context.MODE_PRIVATE);

        /* Se nel database sono stati eseguiti cambiamenti, allora il flag nelle SharedPreferences verra' modificato
           e verra' eseguito il reload della lista.
         */

        // While a load runs the flag is kept, so the reload happens on a later resume.
        if(changesSetting.getBoolean("changesbanking", false) && !runnerTask.isWorking()) {

            adapter.clearItems();
            getAccounts();

            SharedPreferences.Editor editor = changesSetting.edit();
            editor.putBoolean("changesbanking", false);
            editor.apply();
        }
    }

    /**
     *  Esegue l'inizializzazione delle view del fragment
     */

    private void initLayouts() {

        error = rootView.findViewById(R.id.text_view_error);
        progressBar = rootView.findViewById(R.id.progressBar);

        /* Inizializza la view contentente le viste degli elementi */

        RecyclerView recyclerView = rootView.findViewById(R.id.listViewPass);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ModelBankAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                if(onViewScroll == null) return;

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

            BaseListActivity.activeUser = true;
            Intent intent = new Intent(getContext(), DescriptionBankingActivity.class);
            Bundle extras = new Bundle();
            BankingBean bean = (BankingBean) adapter.getItemAtPos(position);
            extras.putParcelable("bean", bean);
            intent.putExtra("bean", extras);
            startActivity(intent);

            if(getActivity() != null)
               getActivity().overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
        });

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

        if(runnerTask != null && runnerTask.isWorking()) return;

        // The progress bar is shown only when an adapter exists; it is hidden by the filter-end
        // listener.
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

           /* Richiede l'istanza del database per poter recuperare la lista contenente di BankingBean */

           DBController db  = DBController.getInstance(getContext());
           Cursor cursor = db.getAllData_Banking();

           // An empty table closes the cursor and ends with result false; the do-while below
           // relies on the cursor already sitting on a first row, which the count check and
           // getAllData_Banking must ensure.
           if(cursor.getCount() == 0) {
               cursor.close();
               task.setOperationResult(false);
               return;
           }

           BankingBean bean;
           // index counts the headers inserted so far, so each adapter position is the cursor row
           // plus the headers before it.
           int index = 0;
           String firstCharacter = "";

           do {

               int position = cursor.getPosition();
               bean = new BankingBean();
               bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
               bean.setDescription(cursor.getString(cursor.getColumnIndex("description")));
               bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
               bean.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
               bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
               bean.setPin(cursor.getString(cursor.getColumnIndex("pin")));
               bean.setSafetyCode(cursor.getString(cursor.getColumnIndex("safety_code")));
               bean.setCardNumber(cursor.getString(cursor.getColumnIndex("card_number")));
               bean.setBic(cursor.getString(cursor.getColumnIndex("bic")));
               bean.setSwift(cursor.getString(cursor.getColumnIndex("swift")));
               bean.setIban(cursor.getString(cursor.getColumnIndex("iban")));
               bean.setField1(cursor.getString(cursor.getColumnIndex("field1")));
               bean.setField2(cursor.getString(cursor.getColumnIndex("field2")));
               bean.setField3(cursor.getString(cursor.getColumnIndex("field3")));
               bean.setFieldName1(cursor.getString(cursor.getColumnIndex("fieldname1")));
               bean.setFieldName2(cursor.getString(cursor.getColumnIndex("fieldname2")));
               bean.setFieldName3(cursor.getString(cursor.getColumnIndex("fieldname3")));
               bean.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                /* Definisce una lista divisa per sezioni illustrate dal titolo. Dopo la lettura di un elemento dal database in base alla posizione, si ricava la prima
                   lettera del titolo e la si confronta con la precendete per vedere se le due sono uguali o no. Se sono uguali si evitera' di aggiungere
                   un nuovo titolo, altrimenti verra' considerata una nuova sezione e si aggiungera un nuovo titolo
                 */

               String currentCh = String.valueOf(bean.getTitle().charAt(0));

               if(firstCharacter.isEmpty() || !currentCh.equals(firstCharacter)) {

                   BankingBean header = new BankingBean();
                   header.setTitle(currentCh);
                   header.setType(2);
                   // Example: rows "Apple", "Avis", "Bank" give header A at 0, Apple at 1, Avis at
                   // 2, header B at 3 and Bank at 4.
                   header.setPosition(position + index);
                   index++;
                   task.publishProgress(header, emitter);
                   firstCharacter = currentCh;
               }

               bean.setPosition(position + index);
               bean.setType(1);
               task.publishProgress(bean, emitter);
               // Only real items go into the cache used by filtering; headers are published but
               // not cached.
               adapter.addToChache(bean);

           }  while(cursor.moveToNext());

           cursor.close();
           // The result becomes true only after every row has been published and the cursor has
           // been closed.
           task.setOperationResult(true);
       });
    }
}
