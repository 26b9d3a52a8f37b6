/*
 * Runs a background load whose subclasses produce account beans and stream them to the UI one at a
 * time through publishProgress, where each is appended to the shared adapter. sortData turns an
 * already sorted account list into a flat sequence of letter headers (type 2) and accounts (type
 * 1) with consecutive positions. The first published item hides the progress bar, and the final
 * boolean result shows or hides the error text.
 */
package mypass.utilities;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import mypass.controller.AbstractFragment;
import mypass.datasource.AccountBean;
import mypass.datasource.Bean;
import mypass.model.AbstractModelAdapter;

public abstract class Task extends AsyncTask<Void, Bean, Boolean> {

    private final AbstractModelAdapter adapter;
    private final AbstractFragment fragment;
    private final ProgressBar progressBar;
    private final TextView error;

    protected Task(AbstractFragment fragment, ProgressBar progressBar, AbstractModelAdapter adapter, TextView error) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.error = error;
    }

    /**
     * create a list of account and separator to display with information like that :
     * A
     *  theFirstAccount
     *  theSecondAccount
     * B
     * ...
     *
     * @param items ArrayList<AccountBean> of all the users account already sorted
     */
    protected void sortData(ArrayList<AccountBean> items){
        int pos = 0;
        //separator
        AccountBean header = new AccountBean();
        // Assumes items is non-empty and every title has at least one character, otherwise get(0)
        // or charAt(0) throws.
        header.setTitle(String.valueOf(items.get(0).getTitle().charAt(0)));
        header.setType(2);
        header.setPosition(pos);
        publishProgress(header);

        int i;
        //we prevent to go outside of the items array.
        for (i = 0; i < items.size() - 1; i++) {
            char name1 = items.get(i).getTitle().charAt(0);
            char name2 = items.get(i + 1).getTitle().charAt(0);

            // Example for titles Alice, Amy, Bob: header A gets 0, Alice 1, Amy 2, header B 3,
            // then Bob 4 after the loop.
            if (name1 == name2) {
                items.get(i).setType(1);
                items.get(i).setPosition(++pos);
                publishProgress(items.get(i));
            } else {
                items.get(i).setType(1);
                items.get(i).setPosition(++pos);
                publishProgress(items.get(i));
                //separator
                AccountBean header_b = new AccountBean();
                header_b.setType(2);
                header_b.setTitle(String.valueOf(name2));
                header_b.setPosition(++pos);
                publishProgress(header_b);
            }
        }
        //Last element
        pos++;
        items.get(i).setType(1);
        items.get(i).setPosition(pos);
        publishProgress(items.get(i));
    }

    abstract protected Boolean doInBackground(Void... params);

    @Override
    protected void onProgressUpdate(Bean... values) {
        super.onProgressUpdate(values);

        // The spinner is hidden as soon as the first item arrives rather than waiting for the task
        // to finish.
        if(progressBar.getVisibility() == View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }

        // Only the first value is used, since sortData publishes one bean per call.
        adapter.addItemAt(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        progressBar.setVisibility(View.GONE);

        // The Boolean is unboxed here, so a null result from doInBackground would throw.
        if(!result){
            error.setVisibility(View.VISIBLE);
        }else{
            if(error.getVisibility() == View.VISIBLE){
                error.setVisibility(View.GONE);
            }
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public AbstractModelAdapter getAdapter() {
        return adapter;
    }
}
