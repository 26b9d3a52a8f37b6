/*
 * Captures one NewElementBankingActivity and seventeen Strings at construction and, when run,
 * forwards the Strings in the constructor's order to
 * _lambda$saveAccount$12$NewElementBankingActivity on that activity. The constructor only stores values and does no work. The call waits until
 * whatever executes this Runnable invokes run, and because every field is final, later changes to
 * the caller's variables never reach the saved data.
 */
package mypass.controller.creation;

public final class NewElementBankingSaveRunnable implements Runnable {
    /**
     * receiver receives the call; the other fields become arguments one through seventeen, in the
     * constructor's order.
     */
    public final NewElementBankingActivity receiver;
    public final String creditCardNumber;
    public final String username;
    public final String title;
    public final String website;
    public final String creditCardBic;
    public final String creditCardSwift;
    public final String fieldName1;
    public final String fieldName2;
    public final String fieldName3;
    public final String descriptionPwd;
    public final String safetyCode;
    public final String creditCardIban;
    public final String field1;
    public final String field2;
    public final String field3;
    public final String description;
    public final String account;

    public NewElementBankingSaveRunnable(NewElementBankingActivity receiver, String creditCardNumber, String descriptionPwd, String safetyCode, String creditCardIban, String field1, String field2, String field3, String description, String account, String username, String title, String website, String creditCardBic, String creditCardSwift, String fieldName1, String fieldName2, String fieldName3) {
        this.receiver = receiver;
        this.creditCardNumber = creditCardNumber;
        this.descriptionPwd = descriptionPwd;
        this.safetyCode = safetyCode;
        this.creditCardIban = creditCardIban;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.description = description;
        this.account = account;
        this.username = username;
        this.title = title;
        this.website = website;
        this.creditCardBic = creditCardBic;
        this.creditCardSwift = creditCardSwift;
        this.fieldName1 = fieldName1;
        this.fieldName2 = fieldName2;
        this.fieldName3 = fieldName3;
    }

    public final void run() {
        // All seventeen arguments are Strings, so the compiler cannot catch a swapped position
        // here or in the constructor. Keep both in the same order as the target method's
        // parameters.
        this.receiver._lambda$saveAccount$12$NewElementBankingActivity(this.creditCardNumber, this.descriptionPwd, this.safetyCode, this.creditCardIban, this.field1, this.field2, this.field3, this.description, this.account, this.username, this.title, this.website, this.creditCardBic, this.creditCardSwift, this.fieldName1, this.fieldName2, this.fieldName3);
    }
}
