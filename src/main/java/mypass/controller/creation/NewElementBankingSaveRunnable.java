/*
 * Captures one NewElementBankingActivity and seventeen Strings at construction and, when run,
 * forwards the Strings in numeric order to _lambda$saveAccount$12$NewElementBankingActivity on
 * that activity. The constructor only stores values and does no work. The call waits until
 * whatever executes this Runnable invokes run, and because every field is final, later changes to
 * the caller's variables never reach the saved data.
 */
package mypass.controller.creation;

public final /* synthetic */ class NewElementBankingSaveRunnable implements Runnable {
    /**
     * f$0 receives the call. f$1 through f$17 become arguments one through seventeen, although
     * they are declared in text order, so f$10 to f$17 appear before f$2.
     */
    public final /* synthetic */ NewElementBankingActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ String f$14;
    public final /* synthetic */ String f$15;
    public final /* synthetic */ String f$16;
    public final /* synthetic */ String f$17;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ NewElementBankingSaveRunnable(NewElementBankingActivity newElementBankingActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9, String str10, String str11, String str12, String str13, String str14, String str15, String str16, String str17) {
        this.f$0 = newElementBankingActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
        this.f$8 = str8;
        this.f$9 = str9;
        this.f$10 = str10;
        this.f$11 = str11;
        this.f$12 = str12;
        this.f$13 = str13;
        this.f$14 = str14;
        this.f$15 = str15;
        this.f$16 = str16;
        this.f$17 = str17;
    }

    public final void run() {
        // All seventeen arguments are Strings, so the compiler cannot catch a swapped position
        // here or in the constructor. Keep both in the same order as the target method's
        // parameters.
        this.f$0._lambda$saveAccount$12$NewElementBankingActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17);
    }
}
