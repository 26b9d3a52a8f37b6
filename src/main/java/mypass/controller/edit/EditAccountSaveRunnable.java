/*
 * Holds a snapshot of an account's edited values, taken when it is built, and when run passes them
 * all unchanged to saveAccountData on the receiver. Because every field is final, later edits to
 * the caller's data do not change what gets saved.
 */
package mypass.controller.edit;

public final class EditAccountSaveRunnable implements Runnable {
    public final EditAccountActivity receiver;
    public final String password;
    public final String field1;
    public final String title;
    public final String web;
    public final String fieldName1;
    public final String field2;
    public final String field3;
    public final String description;
    public final String email;
    public final String username;
    public final EditAccountActivity activity;
    public final int id;

    public EditAccountSaveRunnable(EditAccountActivity receiver, String password, String field1, String field2, String field3, String description, String email, String username, EditAccountActivity activity, int id, String title, String web, String fieldName1, String fieldName2, String fieldName3) {
        this.receiver = receiver;
        this.password = password;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.description = description;
        this.email = email;
        this.username = username;
        this.activity = activity;
        this.id = id;
        this.title = title;
        this.web = web;
        this.fieldName1 = fieldName1;
        this.fieldName2 = fieldName2;
        this.fieldName3 = fieldName3;
    }
    /**
     * These fields are declared after the constructor but are still assigned there, because Java
     * does not tie final-field assignment to declaration order.
     */
    public final String fieldName2;
    public final String fieldName3;

    @Override
    public final void run() {
        // The arguments follow the constructor's parameter order with the receiver left out. The
        // receiver and activity are separate references and need not be the same object.
        this.receiver.saveAccountData(this.password, this.field1, this.field2, this.field3, this.description, this.email, this.username, this.activity, this.id, this.title, this.web, this.fieldName1, this.fieldName2, this.fieldName3);
    }

}
