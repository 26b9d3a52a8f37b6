/*
 * Holds thirteen values fixed at construction and, when run, passes them unchanged to
 * _lambda$saveAccount$13$NewElementAccountActivity on the receiver. Because every field is
 * final and set once, the saving method receives exactly the values present when this object was
 * built, whichever thread later calls run.
 */
package mypass.controller.creation;

public final class NewElementAccountSaveRunnable implements Runnable {
    public final NewElementAccountActivity receiver;
    public final String descriptionPwd;
    public final String website;
    public final String fieldName1;
    public final String fieldName2;
    public final String fieldName3;
    public final String field1;
    public final String field2;
    public final String field3;
    public final String description;
    public final String account;
    public final String username;
    public final NewElementAccountActivity activity;
    public final String title;

    /**
     * Each parameter is kept in the field of its name, so the second NewElementAccountActivity
     * argument lands in activity.
     */
    public NewElementAccountSaveRunnable(NewElementAccountActivity receiver, String descriptionPwd, String field1, String field2, String field3, String description, String account, String username, NewElementAccountActivity activity, String title, String website, String fieldName1, String fieldName2, String fieldName3) {
        this.receiver = receiver;
        this.descriptionPwd = descriptionPwd;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.description = description;
        this.account = account;
        this.username = username;
        this.activity = activity;
        this.title = title;
        this.website = website;
        this.fieldName1 = fieldName1;
        this.fieldName2 = fieldName2;
        this.fieldName3 = fieldName3;
    }

    public final void run() {
        // activity goes in as the eighth argument among the Strings; most arguments share the
        // String type, so a reordering here or in the constructor would still compile and quietly mix up
        // the saved values.
        this.receiver._lambda$saveAccount$13$NewElementAccountActivity(this.descriptionPwd, this.field1, this.field2, this.field3, this.description, this.account, this.username, this.activity, this.title, this.website, this.fieldName1, this.fieldName2, this.fieldName3);
    }
}
