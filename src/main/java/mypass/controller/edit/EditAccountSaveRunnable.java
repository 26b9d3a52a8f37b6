package mypass.controller.edit;

/**
 * Runnable that stores the values captured by an EditAccountActivity lambda and forwards them to
 * that lambda's method when run.
 */
public final /* of type Runnable */ class EditAccountSaveRunnable implements Runnable {
    public final EditAccountActivity activity$EditAccountActivity;
    public final String text0;
    public final String text1;
    public final String text10;
    public final String text11;
    public final String text12;
    public final String text2;
    public final String text3;
    public final String text4;
    public final String text5;
    public final String text6;
    /**
     * A second EditAccountActivity reference is kept apart from the receiver because the target
     * method takes it as an argument.
     */
    public final EditAccountActivity activity$EditAccountActivity1;
    public final int id;

    /**
     * The constructor's argument order differs from the field declaration order; it must match the
     * order the target method expects, not the order the fields are declared in.
     */
    public EditAccountSaveRunnable(EditAccountActivity activity, String text0, String text1, String text2, String text3, String text4, String text5, String text6, EditAccountActivity activity1, int id, String text10, String text11, String text12, String text13, String text14) {
        this.activity$EditAccountActivity = activity;
        this.text0 = text0;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.activity$EditAccountActivity1 = activity1;
        this.id = id;
        this.text10 = text10;
        this.text11 = text11;
        this.text12 = text12;
        this.text13 = text13;
        this.text14 = text14;
    }
    public final String text13;
    public final String text14;

    /**
     * Passes the captured values through in the same order the constructor received them.
     */
    @Override
    public final void run() {
        this.activity$EditAccountActivity.saveAccountData(this.text0, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.activity$EditAccountActivity1, this.id, this.text10, this.text11, this.text12, this.text13, this.text14);
    }

}
