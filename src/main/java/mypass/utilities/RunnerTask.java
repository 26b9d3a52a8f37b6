/*
 * Loads list rows for a fragment off the main thread and feeds them to an adapter as they arrive.
 * getItems runs the listener's backgroundWork on an IO thread. That work can read a cursor through
 * setDataAccounts, which sends a header bean before each new first letter and a bean for each row,
 * and caches the row beans in the adapter. Each sent bean is added to the adapter on the main
 * thread, and completion or error hides the progress bar and sets the error view.
 */
package mypass.utilities;

import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import mypass.controller.AbstractFragment;
import mypass.controller.R;
import mypass.datasource.AccountBean;
import mypass.datasource.Bean;
import mypass.model.AbstractModelAdapter;

public class RunnerTask {

    private final AbstractFragment context;
    private final ProgressBar progressBar;
    private final AbstractModelAdapter adapter;
    private final TextView errorView;

    /**
     * Set true by setDataAccounts after a full read; if it is still false at completion, the error
     * view is shown.
     */
    private boolean operationResult;
    /**
     * Set when getItems starts and cleared on completion or error.
     */
    private boolean isWorking = false;

    /**
     * Kept so that unsubscribe can dispose of the running load.
     */
    private Disposable subscription;

    /**
     * RunnerTask
     * Task for load Items in Fragments for Accounts, Notes, Computers, Others
     * @param context Context Caller
     * @param progressBar Progress Bar to Show loading progress
     * @param adapter Recycler Adapter payload
     * @param errorView ErrorView if there are errors or no results
     */
    public RunnerTask(AbstractFragment context, ProgressBar progressBar, AbstractModelAdapter adapter, TextView errorView) {
        this.context = context;
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.errorView = errorView;
    }

    public void setOperationResult(boolean result) {
        this.operationResult = result;
    }

    public boolean isWorking() {
        return isWorking;
    }

    public void unsubscribe() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    private void working() {
        isWorking = true;
    }

    private void stopWorking() {
        isWorking = false;
    }

    /**
     * Returns this, so calls chain: new RunnerTask(...).setRunnerTaskListener(l).getItems(); the
     * listener is called with no null check, so set it first.
     */
    public RunnerTask setRunnerTaskListener(RunnerTaskListener runnerTaskListener) {
        this.runnerTaskListener = runnerTaskListener;
        return this;
    }

    private RunnerTaskListener runnerTaskListener;

    /*
     * Start the work
     */
    public void getItems() {

        /*
         * start working
         */
        working();

        /*
         * Starting task
         */
        subscription = Observable.<Bean>create(emitter -> {
            // The listener sends beans through the emitter, and completion is signalled here once
            // it returns.
            runnerTaskListener.backgroundWork(emitter);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {

                    // The progress bar hides when the first bean arrives, so rows appear while
                    // loading goes on.
                    if (progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);

                    // The adapter announces the insert at the bean's stored position.
                    adapter.addItemAt(v);

                }, t -> {

                    // On error the task stops, the error view shows and a toast reports it.
                    stopWorking();
                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    Toast.makeText(context.getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();

                }, () -> {

                    stopWorking();
                    progressBar.setVisibility(View.GONE);
                    // The error view shows unless a read finished; otherwise one left visible from
                    // an earlier run is hidden.
                    if (!operationResult)
                        errorView.setVisibility(View.VISIBLE);
                    else if (errorView.getVisibility() == View.VISIBLE)
                        errorView.setVisibility(View.GONE);

                }, s -> progressBar.setVisibility(View.VISIBLE));
    }

    /*
     * Publish a new result
     */
    public void publishProgress(Bean result, ObservableEmitter<Bean> emitter) {
        // Sends the bean to the emitter, and the observer receives it on the main thread.
        emitter.onNext(result);
    }

    /*
     * Read the rows of the cursor and publish them, each group preceded by an index item
     */
    public void setDataAccounts(Cursor cursor, boolean forNotes, ObservableEmitter<Bean> emitter) {

        // temp_index holds the letter of the last header, and count the headers sent so far.
        String temp_index = "";
        int count = 0;

        try {
            // Reading starts at the cursor's current row, so the caller passes a cursor already on
            // its first row.
            do {

                int actualPos = cursor.getPosition();

                AccountBean accountBean = new AccountBean();
                accountBean.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                String desc = cursor.getString(cursor.getColumnIndex("description"));
                // Description, email and username are decrypted here, and null stays null; the
                // other columns are read as stored.
                accountBean.setDescription(desc == null ? null : KeyManagement.decrypt(desc));

                String email = cursor.getString(cursor.getColumnIndex("email"));
                accountBean.setEmail(email == null ? null : KeyManagement.decrypt(email));

                accountBean.setWebsite(cursor.getString(cursor.getColumnIndex("website")));


                String username = cursor.getString(cursor.getColumnIndex("username"));
                accountBean.setUsername(username == null ? null : KeyManagement.decrypt(username));


                if (forNotes)
                    accountBean.setPassword(cursor.getString(cursor.getColumnIndex("note")));
                else
                    accountBean.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                accountBean.setField1(cursor.getString(cursor.getColumnIndex("field1")));
                accountBean.setField2(cursor.getString(cursor.getColumnIndex("field2")));
                accountBean.setField3(cursor.getString(cursor.getColumnIndex("field3")));
                accountBean.setFieldName1(cursor.getString(cursor.getColumnIndex("fieldname1")));
                accountBean.setFieldName2(cursor.getString(cursor.getColumnIndex("fieldname2")));
                accountBean.setFieldName3(cursor.getString(cursor.getColumnIndex("fieldname3")));
                accountBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                // Grouping uses the exact first character and is case-sensitive, so "apple" then
                // "Avocado" get two headers; rows sorted by title share one header per letter.
                String actual_index = String.valueOf(accountBean.getTitle().charAt(0));

                if (temp_index.isEmpty() || !actual_index.equals(temp_index)) {

                    AccountBean index = new AccountBean();
                    index.setTitle(actual_index);
                    index.setType(2);
                    // Positions include the headers: for rows "alpha" and "beta", header a is 0,
                    // alpha 0+1=1, header b 1+1=2, and beta 1+2=3.
                    index.setPosition(actualPos + count);
                    publishProgress(index, emitter);
                    count++;

                    temp_index = actual_index;
                }

                accountBean.setPosition(actualPos + count);
                accountBean.setType(1);
                publishProgress(accountBean, emitter);

                // Only data rows are cached; the filter builds its own headers.
                adapter.addToChache(accountBean);

            } while (cursor.moveToNext());
        } finally {
            // The cursor closes even if a read or decrypt throws, and the exception still reaches
            // the observer as an error.
            cursor.close();
        }

        // Reached only when the whole loop runs without throwing.
        setOperationResult(true);
    }

    public interface RunnerTaskListener {

        void backgroundWork(ObservableEmitter<Bean> emitter);

    }
}
