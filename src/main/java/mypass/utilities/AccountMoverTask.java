/*
 * Moves one stored record between category tables on a background thread: it reads the record from
 * the source, inserts a copy into the destination, then deletes the original. Codes 0 to 3 pick
 * the table and the change flag in each switch, namely accounts, notes, computers and others,
 * going by the controller methods called. A modal progress dialog shows while it runs. On success
 * the destination's change flag is set and the subclass's onCompleteTask runs on the main thread;
 * on failure an error dialog is shown.
 */
package mypass.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import mypass.controller.R;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;

/**
 * Subclasses supply onCompleteTask, which runs on the main thread after a move succeeds.
 */
public abstract class AccountMoverTask {

    private final Context context;
    /**
     * from and to share the codes 0 to 3; any other value matches no case in the switches.
     */
    private final int from;
    private final int to;
    private final int accountId;

    /**
     * Set by getBean during the background work and read by the save and remove steps that follow
     * on the same thread.
     */
    private AccountBean account;

    public AccountMoverTask(Context context, int from, int to, int accountId) {
        this.context = context;
        this.from = from;
        this.to = to;
        this.accountId = accountId;
    }

    public void start() {
        // No items are emitted; only completion or error is signalled, so the Integer type carries
        // no values.
        Observable.<Integer>create(emitter -> {

            // A null bean, from an unknown source code or a null cursor, ends in an error before
            // any write.
            account = getBean();
            if (account == null)
                emitter.onError(new Throwable("ex"));
            else {
                // The insert runs before the delete, so the record is in the destination before it
                // leaves the source.
                saveAccountTo();
                removeAccountFrom();
                emitter.onComplete();
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    private ProgressDialog progressDialog;

                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the thread that called start, before the background
                        // work; the dialog can't be cancelled, so it stays up until the move ends.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.progress_loading));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onNext(Integer o) {
                    }

                    @Override
                    public void onError(Throwable e) {

                        // The progress dialog closes before the error alert opens; its OK button
                        // only closes the alert.
                        progressDialog.dismiss();
                        new AlertDialog.Builder(context)
                                .setPositiveButton("OK", (dialog, which) -> {
                                })
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {

                        progressDialog.dismiss();

                        // Flags the destination; the source flag was already set in
                        // removeAccountFrom.
                        setChangesTo();

                        onCompleteTask();
                    }
                });
    }

    protected abstract void onCompleteTask();

    /**
     * Maps the destination code to a preferences file and a key of the same name and sets it true;
     * to = 2 writes "changescomp" = true, and an unknown code writes nothing.
     */
    private void setChangesTo() {

        String pref = null;

        switch (to) {
            case 0:
                pref = "changesaccount";
                break;
            case 1:
                pref = "changesnotes";
                break;
            case 2:
                pref = "changescomp";
                break;
            case 3:
                pref = "changesothres";
                break;
        }

        if (pref != null) {

            SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
            editor.putBoolean(pref, true);
            editor.apply();
        }
    }

    /**
     * Deletes by the id read from the row, not by the constructor's accountId, then sets the
     * source category's change flag; apply saves it in the background.
     */
    private void removeAccountFrom() {
        DBController controller = DBController.getInstance(context);

        SharedPreferences.Editor editor = null;

        switch (from) {
            case 0:
                controller.deleteDataAccounts(account.getId());
                editor = context.getSharedPreferences("changesaccount", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesaccount", true);
                break;
            case 1:
                controller.deleteDataNotes(account.getId());
                editor = context.getSharedPreferences("changesnotes", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesnotes", true);
                break;
            case 2:
                controller.deleteDataComputer(account.getId());
                editor = context.getSharedPreferences("changescomp", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changescomp", true);
                break;
            case 3:
                controller.deleteDataOthers(account.getId());
                editor = context.getSharedPreferences("changesothres", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesothres", true);
                break;
        }

        if (editor != null)
            editor.apply();
    }

    /**
     * Copies all twelve fields into the destination's insert; an unknown code inserts nothing.
     */
    private void saveAccountTo() {

        DBController dbController = DBController.getInstance(context);

        switch (to) {
            case 0:
                dbController.insertNewDataAccounts(account.getTitle(), account.getDescription(), account.getEmail(), account.getWebsite(), account.getUsername(),
                        account.getPassword(), account.getField1(), account.getField2(), account.getField3(), account.getFieldName1(), account.getFieldName2(), account.getFieldName3());
                break;
            case 1:
                dbController.insertNewDataNotes(account.getTitle(), account.getDescription(), account.getEmail(), account.getWebsite(), account.getUsername(),
                        account.getPassword(), account.getField1(), account.getField2(), account.getField3(), account.getFieldName1(), account.getFieldName2(), account.getFieldName3());
                break;
            case 2:
                dbController.insertNewDataComputer(account.getTitle(), account.getDescription(), account.getEmail(), account.getWebsite(), account.getUsername(),
                        account.getPassword(), account.getField1(), account.getField2(), account.getField3(), account.getFieldName1(), account.getFieldName2(), account.getFieldName3());
                break;
            case 3:
                dbController.insertNewDataOthers(account.getTitle(), account.getDescription(), account.getEmail(), account.getWebsite(), account.getUsername(),
                        account.getPassword(), account.getField1(), account.getField2(), account.getField3(), account.getFieldName1(), account.getFieldName2(), account.getFieldName3());
                break;
        }
    }

    /**
     * Reads the source row into an AccountBean; an unknown from code leaves the cursor null, and
     * null is returned.
     */
    private AccountBean getBean() {

        DBController controller = DBController.getInstance(context);
        Cursor cursor = null;

        switch (from) {
            case 0:
                cursor = controller.getAccountById(accountId);
                break;
            case 1:
                cursor = controller.getNoteById(accountId);
                break;
            case 2:
                cursor = controller.getComputerById(accountId);
                break;
            case 3:
                cursor = controller.getOtherById(accountId);
                break;
        }

        if (cursor == null)
            return null;

        AccountBean accountBean;
        // Reading starts at the cursor's current row, and each later row replaces the bean, so the
        // last row read is returned.
        do {

            accountBean = new AccountBean();
            accountBean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            accountBean.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            accountBean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            accountBean.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
            accountBean.setUsername(cursor.getString(cursor.getColumnIndex("username")));

            // Notes keep their text in a "note" column; it is carried in the password field so the
            // insert methods get the same arguments for every category.
            if (from == 1)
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

        } while (cursor.moveToNext());

        // The cursor is closed here after reading.
        cursor.close();
        return accountBean;
    }
}
