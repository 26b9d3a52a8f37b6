/*
 * Holds thirteen values fixed at construction and, when run, passes them unchanged to
 * _lambda$saveAccount$13$NewElementAccountActivity on the activity in f$0. Because every field is
 * final and set once, the saving method receives exactly the values present when this object was
 * built, whichever thread later calls run.
 */
package mypass.controller.creation;

public final /* synthetic */ class NewElementAccountSaveRunnable implements Runnable {
    public final /* synthetic */ NewElementAccountActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ NewElementAccountActivity f$8;
    public final /* synthetic */ String f$9;

    /**
     * Parameters map to fields in numeric order, not in the order the fields are declared above,
     * so the second NewElementAccountActivity argument lands in f$8.
     */
    public /* synthetic */ NewElementAccountSaveRunnable(NewElementAccountActivity newElementAccountActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, NewElementAccountActivity newElementAccountActivity2, String str8, String str9, String str10, String str11, String str12) {
        this.f$0 = newElementAccountActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
        this.f$8 = newElementAccountActivity2;
        this.f$9 = str8;
        this.f$10 = str9;
        this.f$11 = str10;
        this.f$12 = str11;
        this.f$13 = str12;
    }

    public final void run() {
        // f$8 goes in as the eighth argument among the Strings; most arguments share the String
        // type, so a reordering here or in the constructor would still compile and quietly mix up
        // the saved values.
        this.f$0._lambda$saveAccount$13$NewElementAccountActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
