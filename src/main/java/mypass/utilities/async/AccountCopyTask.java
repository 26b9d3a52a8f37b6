package mypass.utilities.async;

import android.app.Activity;

import java.util.List;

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
        AccountMoverTask.run(activity, () -> {
            AccountBean account = AccountMoverTask.getBean(activity, from, accountId);
            if (account == null)
                throw new RuntimeException("Account not found");

            for (int category : to)
                AccountMoverTask.saveAccountTo(activity, category, account);
        }, () -> {
            for (int category : to)
                AccountMoverTask.setChangesTo(activity, category);
            onCompleteTask();
        });
    }

    protected abstract void onCompleteTask();
}
