/*
 * Imports password records from an XLS workbook, read through jxl, into the app database. read
 * walks the first five sheets and picks a parser by comparing each sheet name to one of five
 * localized labels loaded in the constructor. That parser turns each row after the first into a
 * fixed-size string array. A save method then drops rows missing a title or secret, encrypts most
 * fields with Crypt and inserts them through DBController. Any exception ends the import and
 * leaves rows already inserted in place; it is recorded in resultCode, which the caller reads with
 * getResultCode after read returns.
 */
package mypass.utilities;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import mypass.controller.R;
import mypass.datasource.DBController;
import mypass.utilities.crypt.Crypt;

public class ImportFromExcel {
    /**
     * Starts at 1 and changes only when read catches an exception, which sets it to 3; nothing
     * resets it, so an instance that failed once keeps reporting 3.
     */
    private int resultCode = 1;
    /**
     * Used both to load the sheet labels and as the context passed to DBController.getInstance in
     * each save method.
     */
    private final Activity activity;
    private final String
            lblAccount,
            lblBank,
            lblComputer,
            lblOthers,
            lblNotes;

    /**
     * The sheet names are read from string resources, so they follow the device language and the
     * sheets of a workbook exported under another language match no name and are skipped,
     * whatever their position.
     */
    public ImportFromExcel(Activity activity) {
        this.activity = activity;
        this.lblAccount = activity.getResources().getString(R.string.accounts);
        this.lblBank = activity.getResources().getString(R.string.banking);
        this.lblComputer = activity.getResources().getString(R.string.computer);
        this.lblOthers = activity.getResources().getString(R.string.others);
        this.lblNotes = activity.getResources().getString(R.string.notes);
    }

    /**
     * Takes ownership of ip: the finally block closes it along with the workbook whether parsing
     * succeeds or throws, so callers must not reuse the stream. A sheet at positions 0 to 4 whose
     * name equals any label is parsed by the parser that label selects, either through the
     * position check or through dumpData; sheets from position 5 onward are never read.
     */
    public void read(InputStream ip) {
        Workbook wb0 = null;
        try {
            // Get the workbook object for XLS file
            wb0 = Workbook.getWorkbook(ip);
            Sheet[] sheets = wb0.getSheets();
            String sheetName;

            for (int i = 0; i < sheets.length; i++) {
                sheetName = sheets[i].getName();

                // At position 0 both checks compare with lblAccount, so dumpData handles the other
                // four labels, for example a sheet named as notes placed first is still parsed as
                // notes.
                if (i == 0) {
                    if (isDataWithIndex(sheetName, i)) {
                        parseAccounts(sheets[i], 0);
                    } else if (isData(sheetName, lblAccount)) {
                        parseAccounts(sheets[i], 0);
                    } else {
                        dumpData(sheets[i], sheetName);
                    }
                }

                if (i == 1) {
                    if (isDataWithIndex(sheetName, i)) {
                        parseBankAccounts(sheets[i]);
                    } else if (isData(sheetName, lblBank)) {
                        parseBankAccounts(sheets[i]);
                    } else {
                        dumpData(sheets[i], sheetName);
                    }
                }

                if (i == 2) {
                    if (isDataWithIndex(sheetName, i)) {
                        parseAccounts(sheets[i], 2);
                    } else if (isData(sheetName, lblComputer)) {
                        parseAccounts(sheets[i], 2);
                    } else {
                        dumpData(sheets[i], sheetName);
                    }
                }

                if (i == 3) {
                    if (isDataWithIndex(sheetName, i)) {
                        parseAccounts(sheets[i], 3);
                    } else if (isData(sheetName, lblOthers)) {
                        parseAccounts(sheets[i], 3);
                    } else {
                        dumpData(sheets[i], sheetName);
                    }
                }

                if (i == 4) {
                    if (isDataWithIndex(sheetName, i)) {
                        parseNotesAccounts(sheets[i]);
                    } else if (isData(sheetName, lblNotes)) {
                        parseNotesAccounts(sheets[i]);
                    } else {
                        dumpData(sheets[i], sheetName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 3;
        } finally {
            if (wb0 != null) {
                wb0.close();
            }
            if (ip != null) {
                try {
                    ip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses the parser by name alone, ignoring position; a name that matches no label leaves the
     * sheet unread.
     */
    private void dumpData(Sheet sheet, String sheetName) {
        if (sheetName.equals(lblAccount)) {
            parseAccounts(sheet, 0);
        } else if (sheetName.equals(lblComputer)) {
            parseAccounts(sheet, 2);
        } else if (sheetName.equals(lblNotes)) {
            parseNotesAccounts(sheet);
        } else if (sheetName.equals(lblOthers)) {
            parseAccounts(sheet, 3);
        } else if (sheetName.equals(lblBank)) {
            parseBankAccounts(sheet);
        }
    }

    /**
     * True only when the sheet name is the label expected at that position: 0 accounts, 1 banking,
     * 2 computer, 3 others, 4 notes.
     */
    private boolean isDataWithIndex(String sheetName, int index) {
        if (index == 0 && sheetName.equals(lblAccount)) {
            return true;
        } else if (index == 2 && sheetName.equals(lblComputer)) {
            return true;
        } else if (index == 4 && sheetName.equals(lblNotes)) {
            return true;
        } else if (index == 3 && sheetName.equals(lblOthers)) {
            return true;
        }
        return index == 1 && sheetName.equals(lblBank);
    }

    private boolean isData(String sheetName, String refData) {
        return sheetName.equals(refData);
    }

    private void parseBankAccounts(Sheet sheet) {
        int rows = sheet.getRows();
        int cols = sheet.getColumns();

        // Row 0 is treated as a header and skipped. The rest of the column mapping: 1 username, 2
        // card number, 3 PIN, 4 safety code, 5 IBAN, 6 SWIFT, 7 BIC, 11 to 13 the extra fields and
        // 14 to 16 their names.
        for (int i = 1; i < rows; i++) {
            String[] temp = new String[17];
            // Columns missing from the sheet read as empty cells.
            Arrays.fill(temp, "");

            for (int j = 0; j < cols && j < temp.length; j++) {
                // Cells are copied by column position into the array, so the column order of the
                // sheet decides which field each value lands in; columns past the array are
                // ignored.
                temp[j] = sheet.getCell(j, i).getContents();
            }
            // The arguments are reordered by column: column 0 is the title, 10 the description,
            // 8 the email, 9 the website, and so on, so the sheet layout and this call must
            // change together.
            saveBankAccountToStorage(
                    temp[0], temp[10],
                    temp[8], temp[9],
                    temp[1], temp[3],
                    temp[4], temp[2],
                    temp[5], temp[6],
                    temp[7], temp[11],
                    temp[12], temp[13],
                    temp[14], temp[15], temp[16]);
        }
    }

    private void parseNotesAccounts(Sheet sheet) {
        int rows = sheet.getRows();
        int cols = sheet.getColumns();

        // Row 0 is skipped as a header. Example: a sheet with only three columns leaves temp[3] to
        // temp[11] empty, so each note is saved with empty email, website, description and extra
        // fields, provided columns 0 and 1 are filled.
        for (int i = 1; i < rows; i++) {
            String[] temp = new String[12];
            // Columns missing from the sheet read as empty cells.
            Arrays.fill(temp, "");

            for (int j = 0; j < cols && j < temp.length; j++) {
                temp[j] = sheet.getCell(j, i).getContents();
            }

            // Column 0 is the title, 5 the description, 3 the email, 4 the website, 2 the username
            // and 1 the note; the rest pass through in order.
            saveNoteToStorage(
                    temp[0], temp[5],
                    temp[3], temp[4],
                    temp[2], temp[1],
                    temp[6], temp[7],
                    temp[8], temp[9],
                    temp[10], temp[11]);
        }
    }

    /**
     * type selects the target table in saveAccountToStorage: 0 accounts, 2 computer, 3 others; any
     * other value matches no case, so the row is encrypted but never inserted.
     */
    private void parseAccounts(Sheet sheet, int type) {
        int rows = sheet.getRows();
        int cols = sheet.getColumns();

        // Starts at 1 because row 0 holds column headers.
        for (int i = 1; i < rows; i++) {
            String[] temp = new String[12];
            // Columns missing from the sheet read as empty cells.
            Arrays.fill(temp, "");

            for (int j = 0; j < cols && j < temp.length; j++) {
                temp[j] = sheet.getCell(j, i).getContents();
            }

            // Column mapping: 0 title, 1 password, 2 username, 3 email, 4 website, 5 description,
            // 6 to 8 the extra fields and 9 to 11 their names.
            saveAccountToStorage(
                    type, temp[0],
                    temp[5], temp[3],
                    temp[4], temp[2],
                    temp[1], temp[6],
                    temp[7], temp[8],
                    temp[9], temp[10], temp[11]);
        }
    }

    /**
     * Receives values already reordered by parseAccounts; the non-empty title check guarantees the
     * substring(0, 1) capitalisation below always has a character to read.
     */
    private void saveAccountToStorage(int type, String title, String description, String email, String website,
                                      String username, String password, String field1, String field2, String field3,
                                      String fieldName1, String fieldName2, String fieldName3) {
        // Rows without a title or a password are skipped, so blank trailing rows add nothing.
        if (!title.isEmpty() && !password.isEmpty()) {
            // A website cell that holds only a scheme prefix is stored as empty.
            if (website.equals("https://") || website.equals("http://")) {
                website = "";
            }

            // Seven values are encrypted; title, website and the three field names reach the
            // insert as read, apart from title capitalisation.
            String encryptedPassword = Crypt.encrypt(password);
            String encryptedField1 = Crypt.encrypt(field1);
            String encryptedField2 = Crypt.encrypt(field2);
            String encryptedField3 = Crypt.encrypt(field3);
            String encryptedDescription = Crypt.encrypt(description);
            String encryptedEmail = Crypt.encrypt(email);
            String encryptedUsername = Crypt.encrypt(username);
            DBController dbController = DBController.getInstance(activity);

            // The three cases differ only in which insert method, and so which table, receives the
            // same twelve values.
            switch (type) {
                case 0:
                    // The title is stored with its first letter upper-cased, for example "email"
                    // becomes "Email".
                    dbController.insertNewDataAccounts(
                            title.substring(0, 1).toUpperCase() + title.substring(1),
                            encryptedDescription, encryptedEmail, website,
                            encryptedUsername, encryptedPassword, encryptedField1,
                            encryptedField2, encryptedField3, fieldName1,
                            fieldName2, fieldName3);
                    break;
                case 2:
                    dbController.insertNewDataComputer(
                            title.substring(0, 1).toUpperCase() + title.substring(1),
                            encryptedDescription, encryptedEmail, website,
                            encryptedUsername, encryptedPassword, encryptedField1,
                            encryptedField2, encryptedField3, fieldName1,
                            fieldName2, fieldName3);
                    break;
                case 3:
                    dbController.insertNewDataOthers(
                            title.substring(0, 1).toUpperCase() + title.substring(1),
                            encryptedDescription, encryptedEmail, website,
                            encryptedUsername, encryptedPassword, encryptedField1,
                            encryptedField2, encryptedField3, fieldName1,
                            fieldName2, fieldName3);
                    break;
            }
        }
    }

    /**
     * Same flow as saveAccountToStorage, with the note in the password's place and a single
     * target, insertNewDataNotes, so no type switch is needed.
     */
    private void saveNoteToStorage(String title, String description, String email, String website,
                                   String username, String note, String field1, String field2, String field3,
                                   String fieldName1, String fieldName2, String fieldName3) {
        // Notes use the same skip rule as accounts: both a title and the note are required.
        if (!title.isEmpty() && !note.isEmpty()) {
            if (website.equals("https://") || website.equals("http://")) {
                website = "";
            }
            // Title, website and field names stay unencrypted here, as in the other save methods.
            String encryptedNote = Crypt.encrypt(note);
            String encryptedField1 = Crypt.encrypt(field1);
            String encryptedField2 = Crypt.encrypt(field2);
            String encryptedField3 = Crypt.encrypt(field3);
            String encryptedDescription = Crypt.encrypt(description);
            String encryptedEmail = Crypt.encrypt(email);
            String encryptedUsername = Crypt.encrypt(username);
            DBController dbController = DBController.getInstance(activity);

            dbController.insertNewDataNotes(
                    title.substring(0, 1).toUpperCase() + title.substring(1),
                    encryptedDescription, encryptedEmail, website,
                    encryptedUsername, encryptedNote, encryptedField1,
                    encryptedField2, encryptedField3, fieldName1,
                    fieldName2, fieldName3);
        }
    }

    /**
     * Bank rows carry card-specific values besides the common ones; ten values are encrypted
     * before the insert.
     */
    private void saveBankAccountToStorage(String title, String description, String email, String website,
                                          String username, String pin, String safetyCode, String cardNumber,
                                          String iban, String swift, String bic, String field1, String field2,
                                          String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Bank rows need a title and a PIN; the PIN takes the place of the password.
        if (!title.isEmpty() && !pin.isEmpty()) {
            if (website.equals("https://") || website.equals("http://")) {
                website = "";
            }

            String encryptedCardNumber = Crypt.encrypt(cardNumber);
            String encryptedPin = Crypt.encrypt(pin);
            String encryptedSafetyCode = Crypt.encrypt(safetyCode);
            String encryptedIban = Crypt.encrypt(iban);
            String encryptedField1 = Crypt.encrypt(field1);
            String encryptedField2 = Crypt.encrypt(field2);
            String encryptedField3 = Crypt.encrypt(field3);
            String encryptedDescription = Crypt.encrypt(description);
            String encryptedEmail = Crypt.encrypt(email);
            String encryptedUsername = Crypt.encrypt(username);
            // insertNewDataBanking receives bic before swift, the reverse of this method's
            // parameter order.
            DBController dbController = DBController.getInstance(activity);

            // Website, BIC, SWIFT and the field names are stored as read, without encryption.
            dbController.insertNewDataBanking(
                    title.substring(0, 1).toUpperCase() + title.substring(1),
                    encryptedDescription, encryptedEmail, website, encryptedUsername,
                    encryptedPin, encryptedSafetyCode, encryptedCardNumber, encryptedIban,
                    bic, swift, encryptedField1, encryptedField2,
                    encryptedField3, fieldName1, fieldName2, fieldName3);
        }
    }

    /**
     * Meaningful only after read has returned; before that it reports the initial 1.
     */
    public int getResultCode() {
        return resultCode;
    }
}
