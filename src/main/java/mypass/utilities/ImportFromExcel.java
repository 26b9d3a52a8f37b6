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
     * Starts at 1 and only changes to 3 when the import throws.
     */
    private int resultCode = 1;
    private final Activity activity;
    private final String
            lblAccount,
            lblBank,
            lblComputer,
            lblOthers,
            lblNotes;

    /**
     * The sheet names are read from string resources, so they follow the device language and a
     * workbook exported under another language is matched only by name failures, never by
     * position.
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
     * Reads an XLS workbook and inserts each recognised sheet into the database. The stream is
     * always closed here, so callers must not reuse it.
     */
    public void read(InputStream ip) {
        Workbook wb0 = null;
        try {
            // Get the workbook object for XLS file
            wb0 = Workbook.getWorkbook(ip);
            Sheet[] sheets = wb0.getSheets();
            String sheetName;

            // Sheets after the fifth are never read.
            for (int i = 0; i < sheets.length; i++) {
                sheetName = sheets[i].getName();

                // Each position expects one category: 0 accounts, 1 banking, 2 computer, 3 others,
                // 4 notes. When the name does not fit the position, dumpData picks the parser by
                // name alone, so sheets keep working after being reordered.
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
     * Names that match no label are skipped, so extra or renamed sheets are ignored.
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
     * True only when the sheet name is the label expected at that position.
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

        // Row 0 is taken as a header and skipped; every later row becomes one banking record.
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
            // The arguments are reordered by column: column 0 is the account type, 10 the row
            // data, 8 the notes, 9 the URL, and so on, so the sheet layout and this call must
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

        for (int i = 1; i < rows; i++) {
            String[] temp = new String[12];
            // Columns missing from the sheet read as empty cells.
            Arrays.fill(temp, "");

            for (int j = 0; j < cols && j < temp.length; j++) {
                temp[j] = sheet.getCell(j, i).getContents();
            }

            // Column 0 is the type, 5 the row data, 3 the notes, 4 the URL, 2 the email and 1 the
            // username; the rest pass through in order.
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
     * The type must be 0, 2 or 3; any other value matches no case in saveAccountToStorage and the
     * rows are dropped without notice.
     */
    private void parseAccounts(Sheet sheet, int type) {
        int rows = sheet.getRows();
        int cols = sheet.getColumns();

        for (int i = 1; i < rows; i++) {
            String[] temp = new String[12];
            // Columns missing from the sheet read as empty cells.
            Arrays.fill(temp, "");

            for (int j = 0; j < cols && j < temp.length; j++) {
                temp[j] = sheet.getCell(j, i).getContents();
            }

            // The same column mapping serves accounts, computer and others; only the type code
            // picks the table.
            saveAccountToStorage(
                    type, temp[0],
                    temp[5], temp[3],
                    temp[4], temp[2],
                    temp[1], temp[6],
                    temp[7], temp[8],
                    temp[9], temp[10], temp[11]);
        }
    }

    private void saveAccountToStorage(int type, String accountType, String rowData, String accountNotes, String urls,
                                      String loginEmail, String loginUsername, String loginPassword, String pinCode, String commNo,
                                      String referenceNo, String categoryId, String tagId) {
        // Rows without a type or a username are skipped, so blank trailing rows add nothing.
        if (!accountType.isEmpty() && !loginUsername.isEmpty()) {
            // A URL cell that holds only a scheme prefix is stored as empty.
            if (urls.equals("https://") || urls.equals("http://")) {
                urls = "";
            }

            String encryptedUsername = Crypt.encrypt(loginUsername);
            String encryptedPassword = Crypt.encrypt(loginPassword);
            String encryptedPinCode = Crypt.encrypt(pinCode);
            String encryptedCommNo = Crypt.encrypt(commNo);
            String encryptedRowData = Crypt.encrypt(rowData);
            String encryptedNotes = Crypt.encrypt(accountNotes);
            String encryptedEmail = Crypt.encrypt(loginEmail);
            DBController dbController = DBController.getInstance(activity);

            switch (type) {
                case 0:
                    // The type is stored with its first letter upper-cased, for example "email"
                    // becomes "Email".
                    dbController.insertNewDataAccounts(
                            accountType.substring(0, 1).toUpperCase() + accountType.substring(1),
                            encryptedRowData, encryptedNotes, urls,
                            encryptedEmail, encryptedUsername, encryptedPassword,
                            encryptedPinCode, encryptedCommNo, referenceNo,
                            categoryId, tagId);
                    break;
                case 2:
                    dbController.insertNewDataComputer(
                            accountType.substring(0, 1).toUpperCase() + accountType.substring(1),
                            encryptedRowData, encryptedNotes, urls,
                            encryptedEmail, encryptedUsername, encryptedPassword,
                            encryptedPinCode, encryptedCommNo, referenceNo,
                            categoryId, tagId);
                    break;
                case 3:
                    dbController.insertNewDataOthers(
                            accountType.substring(0, 1).toUpperCase() + accountType.substring(1),
                            encryptedRowData, encryptedNotes, urls,
                            encryptedEmail, encryptedUsername, encryptedPassword,
                            encryptedPinCode, encryptedCommNo, referenceNo,
                            categoryId, tagId);
                    break;
            }
        }
    }

    private void saveNoteToStorage(String accountType, String rowData, String accountNotes, String urls,
                                   String loginEmail, String loginUsername, String loginPassword, String pinCode, String commNo,
                                   String referenceNo, String categoryId, String tagId) {
        // Notes use the same skip rule as accounts: both a type and a username are required.
        if (!accountType.isEmpty() && !loginUsername.isEmpty()) {
            if (urls.equals("https://") || urls.equals("http://")) {
                urls = "";
            }
            String encryptedUsername = Crypt.encrypt(loginUsername);
            String encryptedPassword = Crypt.encrypt(loginPassword);
            String encryptedPinCode = Crypt.encrypt(pinCode);
            String encryptedCommNo = Crypt.encrypt(commNo);
            String encryptedRowData = Crypt.encrypt(rowData);
            String encryptedNotes = Crypt.encrypt(accountNotes);
            String encryptedEmail = Crypt.encrypt(loginEmail);
            DBController dbController = DBController.getInstance(activity);

            dbController.insertNewDataNotes(
                    accountType.substring(0, 1).toUpperCase() + accountType.substring(1),
                    encryptedRowData, encryptedNotes, urls,
                    encryptedEmail, encryptedUsername, encryptedPassword,
                    encryptedPinCode, encryptedCommNo, referenceNo,
                    categoryId, tagId);
        }
    }

    private void saveBankAccountToStorage(String accountType, String rowData, String accountNotes, String urls,
                                          String loginUsername, String accountNo, String loginPassword, String transferLimit,
                                          String pinCode, String pinCodeAtm, String pinCodeCc, String commNo, String referenceNo,
                                          String financeGroup, String categoryId, String tagId, String isFavourite) {
        // Bank rows are keyed on the account number rather than the username.
        if (!accountType.isEmpty() && !accountNo.isEmpty()) {
            if (urls.equals("https://") || urls.equals("http://")) {
                urls = "";
            }

            String encryptedTransferLimit = Crypt.encrypt(transferLimit);
            String encryptedAccountNo = Crypt.encrypt(accountNo);
            String encryptedPassword = Crypt.encrypt(loginPassword);
            String encryptedPinCode = Crypt.encrypt(pinCode);
            String encryptedCommNo = Crypt.encrypt(commNo);
            String encryptedReferenceNo = Crypt.encrypt(referenceNo);
            String encryptedFinanceGroup = Crypt.encrypt(financeGroup);
            String encryptedRowData = Crypt.encrypt(rowData);
            String encryptedNotes = Crypt.encrypt(accountNotes);
            String encryptedUsername = Crypt.encrypt(loginUsername);
            DBController dbController = DBController.getInstance(activity);

            // Category, tag and favourite values are stored as read, without encryption.
            dbController.insertNewDataBanking(
                    accountType.substring(0, 1).toUpperCase() + accountType.substring(1),
                    encryptedRowData, encryptedNotes, urls, encryptedUsername,
                    encryptedAccountNo, encryptedPassword, encryptedTransferLimit, encryptedPinCode,
                    pinCodeCc, pinCodeAtm, encryptedCommNo, encryptedReferenceNo,
                    encryptedFinanceGroup, categoryId, tagId, isFavourite);
        }
    }

    public int getResultCode() {
        return resultCode;
    }
}
