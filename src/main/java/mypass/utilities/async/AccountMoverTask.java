/*
 * Moves one stored entry from one table to another on a worker thread behind a progress dialog.
 * The row is read into an AccountBean, inserted into the target table, and then deleted from the
 * source. Table codes 0 to 3 pick the accounts, notes, computer and others tables in every switch.
 * Each table has a change flag in shared preferences, and the move sets the flag for both the
 * source and the target. Subclasses supply onCompleteTask, which runs on the UI thread once the
 * move and both flags are done. The static helpers take the activity as a parameter and read no
 * instance state.
 */
package mypass.utilities.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import mypass.controller.R;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;

public abstract class AccountMoverTask {

    /**
     * Serves as the Context for the database and preferences, and as the host for the dialogs and
     * UI-thread callbacks.
     */
    private final Activity activity;
    /**
     * Source table code, 0 to 3; any other value makes getBean return null, so start ends in the
     * error dialog.
     */
    private final int from;
    /**
     * Target table code, 0 to 3, mapped the same way by saveAccountTo and setChangesTo.
     */
    private final int to;
    /**
     * The _id of the row in the source table; getBean looks it up there.
     */
    private final int accountId;

    public AccountMoverTask(Activity activity, int from, int to, int accountId) {
        this.activity = activity;
        this.from = from;
        this.to = to;
        this.accountId = accountId;
    }

    /**
     * Runs the move on a single background thread: reads the row from the source table, inserts it
     * into the target table, then deletes it from the source.
     */
    public void start() {
        // Insert runs before delete, so if the insert throws, the delete is skipped and the entry
        // stays in the source table; the exception goes to Task's onError path.
        Runnable background = () -> {
            AccountBean account = getBean(activity, from, accountId);
            // A null bean (unknown source code or no cursor) becomes an exception, so the error
            // dialog is shown instead of the completion path.
            if (account == null)
                throw new RuntimeException("Account not found");

            saveAccountTo(activity, to, account);
            // Also sets the source table's change flag, from this worker thread.
            removeAccountFrom(account);
        };

        // Runs on the UI thread after the dialog is dismissed; the target's flag is set only here,
        // so a failed move never sets it.
        run(activity, background, () -> {
            setChangesTo(activity, to);
            onCompleteTask();
        });
    }

    /**
     * Runs background behind a progress dialog, then done on the UI thread, or the error dialog
     * when background throws; shared with AccountCopyTask. Closing the task at the end of this
     * block only stops new work; the submitted work still runs to completion.
     */
    static void run(Activity activity, Runnable background, Runnable done) {
        try (Task task = new Task()) {
            ProgressDialog dialog = new ProgressDialog(activity);

            // Task.execute runs this synchronously on the calling thread before queuing the
            // background work, so run must be called on the UI thread.
            Runnable prepare = () -> {
                dialog.setMessage(activity.getString(R.string.progress_loading));
                dialog.setCancelable(false);
                dialog.show();
            };

            // Invoked on the worker after background returns, so it hops to the UI thread before
            // touching the dialog or calling done.
            Runnable complete = () -> activity.runOnUiThread(() -> {
                dialog.dismiss();
                done.run();
            });

            // Task calls this from the worker when background throws an Exception; the cause is
            // not shown, only a generic message.
            Runnable onError = () -> activity.runOnUiThread(() -> {
                dialog.dismiss();
                new AlertDialog.Builder(activity)
                        .setPositiveButton("OK", (dialogInterface, i) ->  {})
                        .setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error)
                        .create()
                        .show();
            });

            task.execute(prepare, background, complete, onError);
        }
    }

    /**
     * Marks one table as changed by writing true under a key equal to the preferences file name;
     * for example, to = 2 writes changescomp = true into the changescomp file. Codes outside 0 to
     * 3 write nothing. apply updates the in-memory value at once and saves it to disk
     * asynchronously.
     */
    static void setChangesTo(Activity activity, int to) {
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
            SharedPreferences.Editor editor = activity.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
            editor.putBoolean(pref, true);
            editor.apply();
        }
    }

    /**
     * Deletes the moved row using the id read in getBean, then flags the source table the same way
     * setChangesTo does for the from code. An unknown code deletes nothing and leaves editor null.
     */
    private void removeAccountFrom(AccountBean bean) {
        SharedPreferences.Editor editor = null;

        DBController dbController = DBController.getInstance(activity);

        switch (from) {
            case 0:
                dbController.deleteDataAccounts(bean.getId());
                editor = activity.getSharedPreferences("changesaccount", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesaccount", true);
                break;
            case 1:
                dbController.deleteDataNotes(bean.getId());
                editor = activity.getSharedPreferences("changesnotes", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesnotes", true);
                break;
            case 2:
                dbController.deleteDataComputer(bean.getId());
                editor = activity.getSharedPreferences("changescomp", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changescomp", true);
                break;
            case 3:
                dbController.deleteDataOthers(bean.getId());
                editor = activity.getSharedPreferences("changesothres", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesothres", true);
                break;
        }

        if (editor != null)
            editor.apply();
    }

    /**
     * Inserts the bean's twelve values as a new row; bean.getId() is not passed, so the new row
     * does not carry the source id. For notes, the password slot carries the note text that
     * getBean read.
     */
    static void saveAccountTo(Activity activity, int to, AccountBean bean) {
        DBController dbController = DBController.getInstance(activity);
        switch (to) {
            case 0:
                dbController.insertNewDataAccounts(
                        bean.getTitle(),
                        bean.getDescription(),
                        bean.getEmail(),
                        bean.getWebsite(),
                        bean.getUsername(),
                        bean.getPassword(),
                        bean.getField1(),
                        bean.getField2(),
                        bean.getField3(),
                        bean.getFieldName1(),
                        bean.getFieldName2(),
                        bean.getFieldName3()
                );
                break;
            case 1:
                dbController.insertNewDataNotes(
                        bean.getTitle(),
                        bean.getDescription(),
                        bean.getEmail(),
                        bean.getWebsite(),
                        bean.getUsername(),
                        bean.getPassword(),
                        bean.getField1(),
                        bean.getField2(),
                        bean.getField3(),
                        bean.getFieldName1(),
                        bean.getFieldName2(),
                        bean.getFieldName3()
                );
                break;
            case 2:
                dbController.insertNewDataComputer(
                        bean.getTitle(),
                        bean.getDescription(),
                        bean.getEmail(),
                        bean.getWebsite(),
                        bean.getUsername(),
                        bean.getPassword(),
                        bean.getField1(),
                        bean.getField2(),
                        bean.getField3(),
                        bean.getFieldName1(),
                        bean.getFieldName2(),
                        bean.getFieldName3()
                );
                break;
            case 3:
                dbController.insertNewDataOthers(
                        bean.getTitle(),
                        bean.getDescription(),
                        bean.getEmail(),
                        bean.getWebsite(),
                        bean.getUsername(),
                        bean.getPassword(),
                        bean.getField1(),
                        bean.getField2(),
                        bean.getField3(),
                        bean.getFieldName1(),
                        bean.getFieldName2(),
                        bean.getFieldName3()
                );
                break;
        }
    }

    /**
     * Called on the UI thread after the dialog is dismissed and the target's flag is set; never
     * called when the move fails.
     */
    protected abstract void onCompleteTask();

    /**
     * Reads the row whose _id is accountId from the table chosen by from and copies its columns
     * into a new AccountBean. Returns null for a code outside 0 to 3 or when getAccountById gives
     * no cursor.
     */
    static AccountBean getBean(Activity activity, int from, int accountId) {
        AccountBean bean;
        Cursor cursor = null;
        try {
            DBController dbController = DBController.getInstance(activity);
            switch (from) {
                case 0:
                    cursor = dbController.getAccountById("accounts_table", accountId);
                    break;
                case 1:
                    cursor = dbController.getAccountById("notes_table", accountId);
                    break;
                case 2:
                    cursor = dbController.getAccountById("computer_table", accountId);
                    break;
                case 3:
                    cursor = dbController.getAccountById("others_table", accountId);
                    break;
            }

            if (cursor == null)
                return null;

            // Starts at the cursor's current row; if more than one row comes back, each overwrites
            // bean and the last one is returned.
            do {
                bean = new AccountBean();
                bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                bean.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                bean.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
                bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                // The notes table keeps its text in a note column, which travels in the bean's
                // password field.
                if (from == 1)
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
            } while (cursor.moveToNext());
        } finally {
            // Closes the cursor on every path, including an exception while reading columns.
            if (cursor != null)
                cursor.close();
        }

        return bean;
    }
}
