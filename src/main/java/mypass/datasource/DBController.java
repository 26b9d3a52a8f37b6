/*
 * Single access point to the app's SQLite database. getInstance opens one shared writable
 * connection through the Database helper, and every other method runs its query or write on that
 * static connection, so getInstance must be called before any of them. Each entry kind is
 * inserted, updated and deleted by _id through its own table methods, which build ContentValues
 * with one of three private builders. The app-account table holds the login row: password blob,
 * salt, optional question and answer, and login type. deleteAppAccount also removes a Crypt key
 * alias and empties every table, and image and video rows hold a name and a path.
 */
package mypass.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import mypass.controller.LoginActivity;
import mypass.utilities.crypt.Crypt;

public class DBController {

    /**
     * Shared by every instance method; it stays null when opening fails, and that makes the next
     * getInstance call try the open again.
     */
    private static SQLiteDatabase db;
    private static DBController dbController = null;

    /**
     * Private so that instances come only from getInstance, which also opens db.
     */
    private DBController() {

    }

    /**
     * Synchronized so that two threads cannot create two controllers or open the database twice.
     * The connection opens on the first call, or again on a later one if it could not be opened.
     */
    public static synchronized DBController getInstance(Context context) {
        // A null db replaces the controller and retries the open, even when a controller already
        // exists; for example, if the first open and its retry both failed, the next call starts
        // again here.
        if (dbController == null || db == null) {
            dbController = new DBController();

            try {
                // getWritableDatabase creates the file, or runs Database.onCreate or onUpgrade, as
                // needed before returning the connection.
                db = Database.getInstance(context).getWritableDatabase();
            } catch (SQLException e) {
                try {
                    // On failure the helper is closed and the open is tried once more; an error on
                    // this second try is dropped, leaving db null until a later call.
                    Database.getInstance(context).close();
                    db = Database.getInstance(context).getWritableDatabase();
                } catch (Exception ignored) {}
            }
        }

        return dbController;
    }

    /**
     * Returns the password blob of the first app-account row, or null when no account has been
     * created yet.
     */
    public byte[] getAccountEncryptedPassword() {
        String query = "select password from " + Database.TABLE_APP_ACCOUNT;
        byte[] result;

        Cursor cursor = db.rawQuery(query, null);
        // Only the first row is read; any later rows are ignored.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getBlob(cursor.getColumnIndex(Database.PASSWORD));
        } else {
            cursor.close();
            return null;
        }

        cursor.close();

        return result;
    }

    /**
     * Reads the salt blob from the first app-account row; it is null when the table is empty, so
     * callers must treat null as no account.
     */
    public byte[] getSalt() {
        String query = "select salt from " + Database.TABLE_APP_ACCOUNT;
        byte[] salt;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            salt = cursor.getBlob(cursor.getColumnIndex(Database.SALT));
        } else {
            cursor.close();
            return null;
        }

        cursor.close();

        return salt;
    }

    /**
     * The table name and id are joined into the SQL text; a null id becomes the text null, and
     * "_id = null" matches no row, so the cursor is empty. When a row matches, the returned cursor
     * sits on it, and the caller owns the cursor and must close it.
     */
    public Cursor getAccountById(String table, Integer id) {
        String query = "select * from " + table + " where " + Database.ID + " = " + id;
        Cursor mCursor = db.rawQuery(query, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns all rows of the given table sorted by title, positioned on the first row if there is
     * one; the caller must close the cursor.
     */
    public Cursor getAccounts(String table) {
        String query = "select * from " + table + " order by " + Database.TITLE;
        Cursor mCursor = db.rawQuery(query, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // METHOD FOR GENERIC ACCOUNT TABLE

    public void updateDataAccounts(Integer id, String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Every generic column is written, so a null argument sets that column to NULL rather than
        // keeping its old value.
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        // The row is matched by _id through a bound argument; a null id throws
        // NullPointerException when Integer.toString unboxes it, and an unknown id changes
        // nothing.
        db.update(Database.TABLE_ACCOUNT, values, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public long insertNewDataAccounts(String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        // Returns the new row id, or -1 if SQLite rejected the insert.
        return db.insert(Database.TABLE_ACCOUNT, null, values);
    }

    public void deleteDataAccounts(Integer id) {
        // Deleting an id that does not exist removes nothing and raises no error.
        db.delete(Database.TABLE_ACCOUNT, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    // METHOD FOR BANKING CREDIT CARD TABLE

    public void updateDataBanking(Integer id, String title, String description, String email, String website, String username, String pin, String safetyCode, String cardNumber, String iban, String bic, String swift, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Banking rows have no password column; pin, safety code, card number, iban, bic and swift
        // take its place, all stored as text.
        ContentValues values = generateContentValuesBanking(title, description, email, website, username, pin, safetyCode, cardNumber, iban, bic, swift, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        db.update(Database.TABLE_BANKING_CREDIT_CARD, values, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public long insertNewDataBanking(String title, String description, String email, String website, String username, String pin, String safetyCode, String cardNumber, String iban, String bic, String swift, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = generateContentValuesBanking(title, description, email, website, username, pin, safetyCode, cardNumber, iban, bic, swift, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        // Returns the new banking row id, or -1 on failure.
        return db.insert(Database.TABLE_BANKING_CREDIT_CARD, null, values);
    }


    public void deleteDataBanking(Integer id) {
        db.delete(Database.TABLE_BANKING_CREDIT_CARD, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    // METHOD FOR OTHERS TABLE

    public void updateDataOthers(Integer id, String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Others rows share the accounts column set, so the generic builder is reused and only the
        // table changes.
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        db.update(Database.TABLE_OTHERS, values, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public long insertNewDataOthers(String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        return db.insert(Database.TABLE_OTHERS, null, values);
    }

    public void deleteDataOthers(Integer id) {
        db.delete(Database.TABLE_OTHERS, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    // METHODS FOR COMPUTER TABLE

    public void updateDataComputer(Integer id, String title, String description, String email, String website, String username, String password, String field1,
                                   String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Computer rows use the same generic builder and columns as accounts and others.
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        db.update(Database.TABLE_COMPUTER, values, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public long insertNewDataComputer(String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = generateContentValuesGenericPass(title, description, email, website, username, password, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        return db.insert(Database.TABLE_COMPUTER, null, values);
    }

    public void deleteDataComputer(Integer id) {
        db.delete(Database.TABLE_COMPUTER, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    // METHODS FOR NOTES TABLE

    public void updateDataNotes(Integer id, String title, String description, String email, String website, String username, String note, String field1,
                                String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Notes rows store the note text where the other generic tables store a password.
        ContentValues values = generateContentValuesNotes(title, description, email, website, username, note, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        db.update(Database.TABLE_NOTES, values, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    public long insertNewDataNotes(String title, String description, String email, String website, String username, String note, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = generateContentValuesNotes(title, description, email, website, username, note, field1, field2, field3, fieldName1, fieldName2, fieldName3);
        // Returns the new note row id, or -1 on failure.
        return db.insert(Database.TABLE_NOTES, null, values);
    }

    public void deleteDataNotes(Integer id) {
        db.delete(Database.TABLE_NOTES, Database.ID + " = ? ", new String[]{Integer.toString(id)});
    }

    /**
     * Creazione di un nuovo account
     */

    public void createAppAccount(String user, byte[] password, String question, String answer, byte[] salt, int loginType) {
        ContentValues values = new ContentValues();
        values.put(Database.USER, user);
        // The login password and salt are stored as blobs, unlike entry passwords, which go to
        // text columns.
        values.put(Database.PASSWORD, password);
        values.put(Database.SALT, salt);
        // Question and answer are written only when a question is given, so without one both
        // columns stay NULL; a non-null question with a null answer stores NULL for the answer.
        if (question != null) {
            values.put(Database.QUESTION, question);
            values.put(Database.ANSWER, answer);
        }
        values.put(Database.LOGIN_TYPE, loginType);

        // Each call adds a row, and every reader of this table in this class reads only the first
        // row the query returns.
        db.insert(Database.TABLE_APP_ACCOUNT, null, values);
    }

    /**
     * Builds an AppAccount from the first app-account row, or returns null when the table is
     * empty; the password and salt are not read here.
     */
    public AppAccount getAppAccount() {
        AppAccount appAccount = null;
        String query = String.format("select %s, %s, %s, %s from %s",
                Database.USER, Database.LOGIN_TYPE, Database.ANSWER, Database.QUESTION,
                Database.TABLE_APP_ACCOUNT
        );

        // try-with-resources closes the cursor on both the found and the empty path.
        try (Cursor cursor = DBController.db.rawQuery(query, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                appAccount = new AppAccount();
                // login_type is read as a string and parsed, so it must hold a non-null number;
                // createAppAccount always sets it, and the upgrade path fills old rows with 1.
                appAccount.setLoginType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Database.LOGIN_TYPE))));
                appAccount.setUsername(cursor.getString(cursor.getColumnIndex(Database.USER)));
                appAccount.setEncryptedAnswer(cursor.getString(cursor.getColumnIndex(Database.ANSWER)));
                appAccount.setEncryptedQuestion(cursor.getString(cursor.getColumnIndex(Database.QUESTION)));
            }

        }

        return appAccount;
    }

    /**
     * Returns the login type of the first row, falling back to the password type when no account
     * row exists.
     */
    public int getLoginType() {
        String query = String.format("select %s from %s",
                Database.LOGIN_TYPE,
                Database.TABLE_APP_ACCOUNT
        );

        try (Cursor cursor = DBController.db.rawQuery(query, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return Integer.parseInt(cursor.getString(cursor.getColumnIndex(Database.LOGIN_TYPE)));
            }
        }
        //di default il LoginType di AppAccount è 1
        return LoginActivity.LOGIN_TYPE_PWD;
    }

    /**
     * The row is found by username, the current user value, while user holds the value to store,
     * so the same call can rename the account.
     */
    public void updateAppAccount(String user, byte[] password, byte[] salt, String question, String answer, String username, int loginType) {
        ContentValues values = new ContentValues();
        values.put(Database.USER, user);
        values.put(Database.PASSWORD, password);
        values.put(Database.SALT, salt);
        // Unlike createAppAccount, question and answer are always written here, so passing null
        // clears them.
        values.put(Database.QUESTION, question);
        values.put(Database.ANSWER, answer);
        values.put(Database.LOGIN_TYPE, loginType);
        // Every row whose user matches is updated; with no match nothing changes.
        db.update(Database.TABLE_APP_ACCOUNT, values, Database.USER + " = ? ", new String[]{username});
    }

    /**
     * Elimina tutto: database più Chiave di decrittazione
     */
    public void deleteAppAccount() {
        // The key alias goes first, then every table is emptied. The tables themselves are kept,
        // so the schema and version stay as they are and a new account can be created without
        // onCreate.
        Crypt.deleteAliasKey();
        // DELETE ALL
        db.delete(Database.TABLE_APP_ACCOUNT, null, null);
        db.delete(Database.TABLE_ACCOUNT, null, null);
        db.delete(Database.TABLE_BANKING_CREDIT_CARD, null, null);
        db.delete(Database.TABLE_COMPUTER, null, null);
        db.delete(Database.TABLE_NOTES, null, null);
        db.delete(Database.TABLE_OTHERS, null, null);
        db.delete(Database.TABLE_IMAGES, null, null);
        db.delete(Database.TABLE_VIDEOS, null, null);
    }

    //metodi per la gestione delle immagini

    public void insertImage(String name, String path) {
        // The _id is assigned by AUTOINCREMENT in the images table.
        ContentValues values = new ContentValues();
        values.put(Database.NAME, name);
        values.put(Database.PATH, path);

        db.insert(Database.TABLE_IMAGES, null, values);
    }

    /**
     * Returns every image row with all columns, positioned on the first row if there is one; the
     * caller must close the cursor.
     */
    public Cursor getAllImages() {
        String query = "select * from " + Database.TABLE_IMAGES;
        Cursor mCursor = db.rawQuery(query, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Collects image names in the order the query returns them and keeps duplicate names; it
     * returns null, not an empty list, when there are no images.
     */
    public ArrayList<String> getImagesName() {
        String query = "select " + Database.NAME + " from " + Database.TABLE_IMAGES;
        ArrayList<String> array_list = null;

        Cursor mCursor = db.rawQuery(query, null);

        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            array_list = new ArrayList<>();

            // A do-while fits here because the count check has already placed the cursor on a
            // first row.
            do {
                array_list.add(mCursor.getString(mCursor.getColumnIndex(Database.NAME)));
            } while (mCursor.moveToNext());
        }

        mCursor.close();

        return array_list;
    }

    /**
     * Removes the image row with this _id; the file at its stored path is not touched here.
     */
    public void deleteImage(long id) {
        db.delete(Database.TABLE_IMAGES, Database.ID + " = ? ", new String[]{String.valueOf(id)});
    }

    //metodi per la gestione dei video

    public void deleteVideo(long id) {
        // Removes only the video row; nothing is done to the file at its path.
        db.delete(Database.TABLE_VIDEOS, Database.ID + " = ? ", new String[]{String.valueOf(id)});
    }

    /**
     * Same shape as getImagesName: null when the videos table is empty, otherwise every name,
     * duplicates included.
     */
    public ArrayList<String> getVideosName() {
        String query = "select " + Database.NAME + " from " + Database.TABLE_VIDEOS;
        ArrayList<String> array_list = null;

        Cursor mCursor = db.rawQuery(query, null);

        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            array_list = new ArrayList<>();

            do {
                array_list.add(mCursor.getString(mCursor.getColumnIndex(Database.NAME)));
            } while (mCursor.moveToNext());
        }

        mCursor.close();

        return array_list;
    }

    /**
     * Adds a video row with a name and a path; its _id comes from AUTOINCREMENT.
     */
    public void insertVideo(String name, String path) {
        ContentValues values = new ContentValues();
        values.put(Database.NAME, name);
        values.put(Database.PATH, path);

        db.insert(Database.TABLE_VIDEOS, null, values);
    }

    /**
     * The caller must close the returned cursor, which rests on the first video row when there is
     * one.
     */
    public Cursor getAllVideos() {
        String query = "select * from " + Database.TABLE_VIDEOS;
        Cursor mCursor = db.rawQuery(query, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Metodi privati per generare i ContentValues
     */

    private ContentValues generateContentValuesGenericPass(String title, String description, String email, String website, String username, String password, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Twelve columns that match the accounts, computer and others tables; the password is a
        // String and goes to a text column.
        ContentValues values = new ContentValues();
        values.put(Database.TITLE, title);
        values.put(Database.DESCRIPTION, description);
        values.put(Database.EMAIL, email);
        values.put(Database.WEBSITE, website);
        values.put(Database.USERNAME, username);
        values.put(Database.PASSWORD, password);
        values.put(Database.FIELD1, field1);
        values.put(Database.FIELD2, field2);
        values.put(Database.FIELD3, field3);
        values.put(Database.FIELD_NAME1, fieldName1);
        values.put(Database.FIELD_NAME2, fieldName2);
        values.put(Database.FIELD_NAME3, fieldName3);
        return values;
    }


    /**
     * Seventeen columns, matching the banking table.
     */
    private ContentValues generateContentValuesBanking(String title, String description, String email, String website, String username, String pin, String safetyCode, String cardNumber, String iban, String bic, String swift, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = new ContentValues();
        values.put(Database.TITLE, title);
        values.put(Database.DESCRIPTION, description);
        values.put(Database.EMAIL, email);
        values.put(Database.WEBSITE, website);
        values.put(Database.USERNAME, username);
        values.put(Database.PIN, pin);
        values.put(Database.SAFETY_CODE, safetyCode);
        values.put(Database.CARD_NUMBER, cardNumber);
        values.put(Database.IBAN, iban);
        values.put(Database.BIC, bic);
        values.put(Database.SWIFT, swift);
        values.put(Database.FIELD1, field1);
        values.put(Database.FIELD2, field2);
        values.put(Database.FIELD3, field3);
        values.put(Database.FIELD_NAME1, fieldName1);
        values.put(Database.FIELD_NAME2, fieldName2);
        values.put(Database.FIELD_NAME3, fieldName3);
        return values;
    }

    /**
     * Same as the generic builder with note in place of password, matching the notes table.
     */
    private ContentValues generateContentValuesNotes(String title, String description, String email, String website, String username, String note, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        ContentValues values = new ContentValues();
        values.put(Database.TITLE, title);
        values.put(Database.DESCRIPTION, description);
        values.put(Database.EMAIL, email);
        values.put(Database.WEBSITE, website);
        values.put(Database.USERNAME, username);
        values.put(Database.NOTE, note);
        values.put(Database.FIELD1, field1);
        values.put(Database.FIELD2, field2);
        values.put(Database.FIELD3, field3);
        values.put(Database.FIELD_NAME1, fieldName1);
        values.put(Database.FIELD_NAME2, fieldName2);
        values.put(Database.FIELD_NAME3, fieldName3);
        return values;
    }

}
