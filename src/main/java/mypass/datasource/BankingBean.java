/*
 * Carries one row of the banking list, either an entry or a letter header, between screens as a
 * Parcel. writeToParcel writes the fields and the Parcel constructor reads them back, so the two
 * must keep one order, and CREATOR is how Android rebuilds the bean from that stream. The getters
 * marked @Override implement the title, description, email, username, type and position accessors
 * of Bean, so code written against Bean reads this bean the same way as the account bean.
 */
package mypass.datasource;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored banking entry, or a letter header row of the banking list. Parcelable so it can cross
 * an Intent with its id.
 */
public class BankingBean extends Bean implements Parcelable {

    private int id;
    private String title, description, email, website, username;
    /**
     * These six card and bank values travel in the parcel right after username and before field1,
     * in the order declared here.
     */
    private String pin, safetyCode, cardNumber, iban, bic, swift;
    private String field1, field2, field3;
    private String fieldName1, fieldName2, fieldName3;
    /**
     * 1 = entry row, 2 = letter header; position is the row's index in the list, headers included.
     */
    private int type, position;

    /**
     * Leaves all seventeen Strings null and id, type and position at 0, so a fresh bean is neither
     * an entry row nor a header until setType is called.
     */
    public BankingBean() {
    }

    /**
     * Reads id, then the seventeen Strings, then type and position, mirroring writeToParcel; every
     * String slot accepts any String, so a read placed one step off goes unnoticed and would, for
     * instance, put the IBAN into bic and shift every value after it by one.
     */
    protected BankingBean(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        email = in.readString();
        website = in.readString();
        username = in.readString();
        pin = in.readString();
        safetyCode = in.readString();
        cardNumber = in.readString();
        iban = in.readString();
        bic = in.readString();
        swift = in.readString();
        field1 = in.readString();
        field2 = in.readString();
        field3 = in.readString();
        fieldName1 = in.readString();
        fieldName2 = in.readString();
        fieldName3 = in.readString();
        type = in.readInt();
        position = in.readInt();
    }

    /**
     * Android's Parcel looks up this public static field by name when it unparcels a BankingBean;
     * removing or renaming it makes that read throw.
     */
    public static final Creator<BankingBean> CREATOR = new Creator<BankingBean>() {
        @Override
        public BankingBean createFromParcel(Parcel in) {
            return new BankingBean(in);
        }

        @Override
        public BankingBean[] newArray(int size) {
            // Only allocates the array; every slot is null until the Parcel fills it.
            return new BankingBean[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; any field added to the class
        // must be written and read at the same position in both, or its value is lost when the
        // bean crosses an Intent. Null Strings are written as null and come back as null.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(email);
        dest.writeString(website);
        dest.writeString(username);
        dest.writeString(pin);
        dest.writeString(safetyCode);
        dest.writeString(cardNumber);
        dest.writeString(iban);
        dest.writeString(bic);
        dest.writeString(swift);
        dest.writeString(field1);
        dest.writeString(field2);
        dest.writeString(field3);
        dest.writeString(fieldName1);
        dest.writeString(fieldName2);
        dest.writeString(fieldName3);
        dest.writeInt(type);
        dest.writeInt(position);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSafetyCode() {
        return safetyCode;
    }

    public void setSafetyCode(String safetyCode) {
        this.safetyCode = safetyCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getSwift() {
        return swift;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public String getFieldName1() {
        return fieldName1;
    }

    public void setFieldName1(String fieldName1) {
        this.fieldName1 = fieldName1;
    }

    public String getFieldName2() {
        return fieldName2;
    }

    public void setFieldName2(String fieldName2) {
        this.fieldName2 = fieldName2;
    }

    public String getFieldName3() {
        return fieldName3;
    }

    public void setFieldName3(String fieldName3) {
        this.fieldName3 = fieldName3;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Stored as given with no range check, so a value other than 1 or 2 is kept and parcelled too.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the field written by setPosition; the shorter getter name is the one Bean declares.
     */
    @Override
    public int getPos() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
