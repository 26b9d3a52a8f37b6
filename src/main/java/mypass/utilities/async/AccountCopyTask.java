package mypass.utilities.async;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.List;

import mypass.controller.R;
import mypass.datasource.AccountBean;

/**
 * Copies one entry into several categories. It does what AccountMoverTask does, with that class's
 * parts, but into every category in the list and without deleting the source row.
 */
public abstract class AccountCopyTask {

    private final Activity activity;
    private final int accountId;
    private final int from;
    private final List<Integer> to;

    public AccountCopyTask(Activity activity, int accountId, int from, List<Integer> to) {
        this.activity = activity;
        this.accountId = accountId;
        this.from = from;
        this.to = to;
    }

    /**
     * Reads the stored (still encrypted) row by id from the source table and inserts it into each
     * target table, then raises each target's change flag and calls onCompleteTask. Must be called
     * from the UI thread, as the progress dialog is shown before the work is queued.
     */
    public void start() {
        try (Task task = new Task()) {
            ProgressDialog dialog = new ProgressDialog(activity);

            Runnable prepare = () -> {
                dialog.setMessage(activity.getString(R.string.progress_loading));
                dialog.setCancelable(false);
                dialog.show();
            };

            Runnable complete = () -> activity.runOnUiThread(() -> {
                dialog.dismiss();
                for (int category : to)
                    AccountMoverTask.setChangesTo(activity, category);
                onCompleteTask();
            });

            Runnable onError = () -> activity.runOnUiThread(() -> {
                dialog.dismiss();
                AccountMoverTask.showErrorDialog(activity);
            });

            Runnable background = () -> {
                AccountBean account = AccountMoverTask.getBean(activity, from, accountId);
                if (account == null)
                    throw new RuntimeException("Account not found");

                for (int category : to)
                    AccountMoverTask.saveAccountTo(activity, category, account);
            };

            task.execute(prepare, background, complete, onError);
        }
    }

    protected abstract void onCompleteTask();
}
