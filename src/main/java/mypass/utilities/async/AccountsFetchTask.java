/*
 * Loads list entries from a cursor on a background thread and shows them in an adapter, grouped
 * under single-letter header rows. It also filters an already loaded list by title prefix. fetch
 * and filter post their UI changes through the host fragment's activity, so updates that arrive
 * after the fragment is detached are dropped. fetch clears the adapter first, then shows either
 * the items or the no-data view, and hides the progress bar last. Both jobs share one
 * single-thread Task, so they run one at a time in submission order; after close, later jobs are
 * rejected.
 */
package mypass.utilities.async;

import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mypass.adapters.model.AbstractModelAdapter;
import mypass.controller.AbstractFragment;
import mypass.controller.R;
import mypass.datasource.AccountBean;
import mypass.datasource.BankingBean;
import mypass.datasource.Bean;

public class AccountsFetchTask {

    /**
     * Fragment whose activity is used for posting to the UI thread and for the error toast.
     */
    private final AbstractFragment context;
    /**
     * When true, the note column is read into the password field instead of password; ignored when
     * banking is true.
     */
    private final boolean notes;
    /**
     * Selects buildBankingAccounts and BankingBean rows instead of AccountBean rows.
     */
    private final boolean banking;
    private final ProgressBar progressBar;
    private final AbstractModelAdapter adapter;
    private final TextView errorView;
    /**
     * Single-thread executor owned by this object, so successive fetch and filter jobs never
     * overlap.
     */
    private final Task task;

    public AccountsFetchTask(AbstractFragment context, ProgressBar progressBar, AbstractModelAdapter adapter, TextView errorView) {
        this(context, false, false, progressBar, adapter, errorView);
    }

    public AccountsFetchTask(AbstractFragment context, boolean notes, boolean banking, ProgressBar progressBar, AbstractModelAdapter adapter, TextView errorView) {
        this.context = context;
        this.notes = notes;
        this.banking = banking;
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.errorView = errorView;
        this.task = new Task();
    }

    /**
     * Shuts down the executor; queued jobs still finish, but a later fetch or filter gets a
     * RejectedExecutionException from the executor.
     */
    public void close() {
        task.close();
    }

    public void fetch(Callable<Cursor> callable) {
        // When fetch is called on the UI thread this reset runs at once; otherwise it is posted
        // ahead of the background job's results.
        publishOnMainThread(() -> {
            showProgressView();
            dismissErrorView();
            adapter.clearCacheItems();
            adapter.clearItems();
        });

        task.execute(() -> {
            // try-with-resources closes the cursor after reading. A null cursor fails at getCount,
            // and the NullPointerException goes to the catch like any other failure.
            try (Cursor cursor = callable.call()) {
                List<Bean> accounts = new ArrayList<>();
                // An empty cursor skips the builders, so their do-while loops never read an empty
                // result.
                if (cursor.getCount() > 0) {
                    if (banking) {
                        accounts.addAll(buildBankingAccounts(cursor));
                    } else {
                        accounts.addAll(buildAccounts(cursor));
                    }
                }

                // These posts are queued before the finally block's post, so the progress bar
                // hides after the items or the no-data view appear.
                if (accounts.isEmpty()) {
                    publishOnMainThread(this::showNoDataAvailable);
                } else {
                    publishOnMainThread(() -> {
                        // The same list becomes both the cache and the visible items.
                        adapter.setCacheItems(accounts);
                        adapter.setItems(accounts);
                    });
                }
            } catch (Exception ex) {
                // Any failure, including a bad title in the builders, ends with the no-data view
                // and a toast; the items cleared at the start stay cleared.
                ex.printStackTrace();
                publishOnMainThread(() -> {
                    showNoDataAvailable();
                    Toast.makeText(
                            context.getActivity(),
                            R.string.generic_error,
                            Toast.LENGTH_LONG
                    ).show();
                });
            } finally {
                publishOnMainThread(this::dismissProgressView);
            }
        });
    }

    /**
     * Unlike fetch, this calls showProgressView directly, so it must run on the UI thread. The
     * matching runs on the worker, and the list built so far always reaches setFilteredItems, even
     * after an exception.
     */
    public void filter(List<Bean> beans, String text) {
        showProgressView();
        task.execute(() -> {
            List<Bean> accounts = new ArrayList<>();

            try {
                // Titles are lowercased but text is not, so text must already be lowercase to
                // match. With empty text the charAt calls are short-circuited and every bean
                // matches.
                boolean empty = text.isEmpty();

                // Example: text "ba" with titles "B", "Bank", "Bar" and "Car" keeps the header
                // "b", "bank" and "bar"; "car" fails on its first character.
                for (Bean bean : beans) {
                    // A null title throws here and an empty one at charAt. The catch then ends the
                    // loop, keeping only the beans matched before it.
                    String title = bean.getTitle().toLowerCase();
                    // A bean matches when the text is empty, when its title is the one letter
                    // that the text starts with (a header), or when its title starts with the text.
                    if (empty
                            || (title.charAt(0) == text.charAt(0) && title.length() == 1)
                            || (title.charAt(0) == text.charAt(0) && title.length() > 1 && title.startsWith(text))) {
                        // Example: text "bx" with titles "B" and "Bank" adds only the header "b",
                        // which the one-match rule then clears. Empty text with a one-bean list is
                        // cleared the same way.
                        accounts.add(bean);
                    }
                }

                // A single match is dropped
                if (accounts.size() == 1)
                    accounts.clear();
            } catch (Exception ex) {
                // Errors are only logged; the finally block still publishes whatever was
                // collected.
                ex.printStackTrace();
            } finally {
                publishOnMainThread(() -> {
                    dismissProgressView();

                    adapter.setFilteredItems(accounts);
                });
            }
        });
    }

    private void showProgressView() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgressView() {
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }

    private void dismissErrorView() {
        if (errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);
    }

    private void showNoDataAvailable() {
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the runnable when the fragment has no activity, as after it is detached. runOnUiThread
     * runs it at once when already on the UI thread and posts it otherwise.
     */
    private void publishOnMainThread(Runnable runnable) {
        if (context.getActivity() != null)
            context.getActivity().runOnUiThread(runnable);
    }

    /**
     * Turns each remaining cursor row into an AccountBean. It inserts a header bean whenever the
     * title's first character changes and gives all beans consecutive positions.
     */
    private List<Bean> buildAccounts(Cursor cursor) {
        List<Bean> beans = new ArrayList<>();

        String folderLetter = "";
        // Number of headers added so far; adding it to the cursor row index gives each bean's
        // index in the combined list.
        int folderIndex = 0;
        AccountBean bean;
        do {
            int pos = cursor.getPosition();
            bean = new AccountBean();
            bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            bean.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            bean.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
            bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            if (notes)
                bean.setPassword(cursor.getString(cursor.getColumnIndex("note")));
            else
                bean.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            bean.setField1(cursor.getString(cursor.getColumnIndex("field1")));
            bean.setField2(cursor.getString(cursor.getColumnIndex("field2")));
            bean.setField3(cursor.getString(cursor.getColumnIndex("field3")));
            bean.setFieldName1(cursor.getString(cursor.getColumnIndex("fieldname1")));
            bean.setFieldName2(cursor.getString(cursor.getColumnIndex("fieldname2")));
            bean.setFieldName3(cursor.getString(cursor.getColumnIndex("fieldname3")));
            bean.setId(cursor.getInt(cursor.getColumnIndex("_id")));

            // Titles must be non-empty, since charAt(0) throws otherwise. The comparison is
            // case-sensitive, so "apple" and "Avocado" get separate headers.
            String firstTitleChar = String.valueOf(bean.getTitle().charAt(0));
            // A header is added on the first row and whenever the letter differs from the previous
            // row's, so grouping follows cursor order; titles A, B, A produce three headers.
            if (folderLetter.isEmpty() || !firstTitleChar.equals(folderLetter)) {
                AccountBean folderHeader = new AccountBean();
                folderHeader.setTitle(firstTitleChar);
                folderHeader.setType(AbstractModelAdapter.HEADER);
                // Example: titles Apple, Avocado, Bank give header A at 0, Apple 1, Avocado 2,
                // header B at 3 and Bank 4.
                folderHeader.setPosition(pos + folderIndex);
                ++folderIndex;
                beans.add(folderHeader);

                folderLetter = firstTitleChar;
            }

            // This is the item
            bean.setPosition(pos + folderIndex);
            bean.setType(AbstractModelAdapter.ITEM);
            beans.add(bean);
        } while (cursor.moveToNext());
        return beans;
    }

    /**
     * Uses the same header and position scheme as buildAccounts, but each row becomes a
     * BankingBean with the card and bank columns; the notes flag is not consulted.
     */
    private List<Bean> buildBankingAccounts(Cursor cursor) {
        List<Bean> beans = new ArrayList<>();

        String folderLetter = "";
        int folderIndex = 0;
        BankingBean bean;
        do {
            int pos = cursor.getPosition();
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

            // Same first-character rule as buildAccounts: an empty title throws and ends the fetch
            // with the error toast.
            String firstTitleChar = String.valueOf(bean.getTitle().charAt(0));
            if (folderLetter.isEmpty() || !firstTitleChar.equals(folderLetter)) {
                BankingBean folderHeader = new BankingBean();
                folderHeader.setTitle(firstTitleChar);
                folderHeader.setType(AbstractModelAdapter.HEADER);
                folderHeader.setPosition(pos + folderIndex);
                ++folderIndex;
                beans.add(folderHeader);

                folderLetter = firstTitleChar;
            }

            // This is the item
            bean.setPosition(pos + folderIndex);
            bean.setType(AbstractModelAdapter.ITEM);
            beans.add(bean);
        } while (cursor.moveToNext());
        return beans;
    }
}
