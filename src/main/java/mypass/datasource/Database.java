/*
 * SQLiteOpenHelper, kept as a single instance, that names every table and column DBController uses
 * and builds or migrates the pass_db schema at version 5. A new file runs onCreate, which creates
 * eight tables. An older file runs onUpgrade, which, depending on its old version, rebuilds the
 * app-account table, adds the image and video tables, or adds the login type column. Column
 * constants are shared, so a name such as title or password is the same column in every table that
 * has it.
 */
package mypass.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

    //Tabella database per l'account dell'app

    public static final String TABLE_APP_ACCOUNT = "app_account_table";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String QUESTION = "question";
    public static final String ANSWER = "answer";
    public static final String SALT = "salt";
    /**
     * Present from the start in new databases and added to older ones by
     * ALTER_TABLE_ADD_LOGIN_TYPE.
     */
    public static final String LOGIN_TYPE = "logintype";
    /**
     * Name of the scratch table that onUpgrade fills and drops while it rebuilds the app-account
     * table.
     */
    private static final String TEMP = "tempt";

    //Tabella database per le classi

    public static final String TABLE_ACCOUNT = "accounts_table";
    public static final String TABLE_BANKING_CREDIT_CARD = "banking_table";
    public static final String TABLE_COMPUTER = "computer_table";
    public static final String TABLE_OTHERS = "others_table";
    public static final String TABLE_NOTES = "notes_table";
    /**
     * The image and video tables are created by onCreate and, for databases below version 4, by
     * onUpgrade.
     */
    public static final String TABLE_IMAGES = "table_images";
    public static final String TABLE_VIDEOS = "table_video";

    // Campi Generici CRUD

    public static final String ID = "_id";
    /**
     * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
     */
    private static final String DB_NAME = "pass_db";

    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String DESCRIPTION = "description";
    public static final String EMAIL = "email";
    public static final String WEBSITE = "website";
    public static final String USERNAME = "username";
    /**
     * FIELD1 to FIELD3 and FIELD_NAME1 to FIELD_NAME3 are paired by number in every entry table.
     */
    public static final String FIELD1 = "field1";
    public static final String FIELD2 = "field2";
    public static final String FIELD3 = "field3";
    public static final String FIELD_NAME1 = "fieldname1";
    public static final String FIELD_NAME2 = "fieldname2";
    public static final String FIELD_NAME3 = "fieldname3";

    // Campi Notes

    public static final String NOTE = "note";

    // Campi Banking

    public static final String CARD_NUMBER = "card_number";
    public static final String IBAN = "iban";
    public static final String PIN = "pin";
    public static final String SAFETY_CODE = "safety_code";
    public static final String BIC = "bic";
    public static final String SWIFT = "swift";

    /**
     * Set once by getInstance and never cleared afterwards.
     */
    private static Database instance = null;

    // query crezione tabelle:

    private static final String createTableAppAccount =
            "create table " + TABLE_APP_ACCOUNT + "(" +
                    ID + " integer primary key, " +
                    USER + " text, " +
                    PASSWORD + " blob, " +
                    QUESTION + " text, " +
                    ANSWER + " text, " +
                    SALT + " blob, " +
                    LOGIN_TYPE + " integer)";

    /**
     * Entry passwords here are text, while the app-account password is a blob.
     */
    private static final String createTableAccounts =
            "create table " + TABLE_ACCOUNT + "(" +
                    ID + " integer primary key, " +
                    DESCRIPTION + " text, " +
                    TITLE + " text, " +
                    EMAIL + " text, " +
                    WEBSITE + " text, " +
                    USERNAME + " text, " +
                    PASSWORD + " text, " +
                    FIELD1 + " text, " +
                    FIELD_NAME1 + " text, " +
                    FIELD2 + " text, " +
                    FIELD_NAME2 + " text, " +
                    FIELD3 + " text, " +
                    FIELD_NAME3 + " text)";

    /**
     * Banking columns hold card data instead of a password.
     */
    private static final String createTableBanking =
            "create table " + TABLE_BANKING_CREDIT_CARD + "(" +
                    ID + " integer primary key, " +
                    DESCRIPTION + " text, " +
                    TITLE + " text, " +
                    USERNAME + " text, " +
                    EMAIL + " text, " +
                    WEBSITE + " text, " +
                    CARD_NUMBER + " text, " +
                    IBAN + " text, " +
                    PIN + " text, " +
                    SAFETY_CODE + " text, " +
                    BIC + " text, " +
                    SWIFT + " text, " +
                    FIELD1 + " text, " +
                    FIELD_NAME1 + " text, " +
                    FIELD2 + " text, " +
                    FIELD_NAME2 + " text, " +
                    FIELD3 + " text, " +
                    FIELD_NAME3 + " text)";


    private static final String createTableComputer =
            "create table " + TABLE_COMPUTER + "(" +
                    ID + " integer primary key, " +
                    DESCRIPTION + " text, " +
                    TITLE + " text, " +
                    EMAIL + " text, " +
                    WEBSITE + " text, " +
                    USERNAME + " text, " +
                    PASSWORD + " text, " +
                    FIELD1 + " text, " +
                    FIELD_NAME1 + " text, " +
                    FIELD2 + " text, " +
                    FIELD_NAME2 + " text, " +
                    FIELD3 + " text, " +
                    FIELD_NAME3 + " text)";


    private static final String createTableOthers =
            "create table " + TABLE_OTHERS + "(" +
                    ID + " integer primary key, " +
                    DESCRIPTION + " text, " +
                    TITLE + " text, " +
                    EMAIL + " text, " +
                    WEBSITE + " text, " +
                    USERNAME + " text, " +
                    PASSWORD + " text, " +
                    FIELD1 + " text, " +
                    FIELD_NAME1 + " text, " +
                    FIELD2 + " text, " +
                    FIELD_NAME2 + " text, " +
                    FIELD3 + " text, " +
                    FIELD_NAME3 + " text)";


    /**
     * Notes have a note column where the other entry tables have password.
     */
    private static final String createTableNotes =
            "create table " + TABLE_NOTES + "(" +
                    ID + " integer primary key, " +
                    DESCRIPTION + " text, " +
                    TITLE + " text, " +
                    EMAIL + " text, " +
                    WEBSITE + " text, " +
                    USERNAME + " text, " +
                    NOTE + " text, " +
                    FIELD1 + " text, " +
                    FIELD_NAME1 + " text, " +
                    FIELD2 + " text, " +
                    FIELD_NAME2 + " text, " +
                    FIELD3 + " text, " +
                    FIELD_NAME3 + " text)";



    /**
     * AUTOINCREMENT keeps deleted ids from being reused, unlike the plain integer primary keys of
     * the entry tables.
     */
    private static final String createTableImages =
            "create table " + TABLE_IMAGES + "(" +
                    ID + " integer primary key autoincrement, " +
                    PATH + " text, " +
                    NAME + " text)";



    private static final String createTableVideos =
            "create table " + TABLE_VIDEOS + "(" +
                    ID + " integer primary key autoincrement, " +
                    PATH + " text, " +
                    NAME + " text)";

    // query modifica tabelle:

    private static final String ALTER_TABLE_ADD_LOGIN_TYPE =
            "ALTER TABLE " + TABLE_APP_ACCOUNT + " ADD COLUMN " + LOGIN_TYPE + " integer default 1;";


    private Database(Context context) {
        // Raising this version above 5 makes SQLiteOpenHelper call onUpgrade with the old number
        // on the next open; onUpgrade changes nothing for old versions of 5 and above.
        super(context, DB_NAME, null, 5);
    }

    /**
     * Synchronized so that concurrent first calls still create just one helper.
     */
    public static synchronized Database getInstance(Context context) {

        // Check if instance is already created
        if (instance == null) {
            // The application context is kept so that the long-lived singleton does not hold on to
            // an activity passed in.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new file; the tables get the current version 5 layout, so no upgrade
        // step applies.
        db.execSQL(createTableAppAccount); //TABLE con le informazioni per la scelta del login
        db.execSQL(createTableAccounts); //TABLE per conservare gli account
        db.execSQL(createTableBanking); //TABLE per conservare i dati di una carta di credito
        db.execSQL(createTableComputer); //TABLE per conservare le password del computer
        db.execSQL(createTableOthers); //TABLE per conservare altre password
        db.execSQL(createTableNotes); //TABLE per conservare le note
        db.execSQL(createTableImages); //TABLE per conservare immagini
        db.execSQL(createTableVideos); //TABLE per conservare video
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases 1 and 2 share one path that rebuilds and returns; 3 creates the media tables and
        // then adds login_type; 4 only adds login_type. For example, upgrading from 3 runs both
        // media creates and then the ALTER.
        switch (oldVersion){
            case 1:
            case 2:
                //ricrea la tabella dell'account con le colonne per domanda e risposta, mantenendo i dati esistenti
                db.execSQL("create table " + TEMP + "(" + ID +
                        " integer primary key, " + USER + " text, " +  PASSWORD + " blob, " + SALT + " blob)");
                // Only id, user, password and salt are carried over, so these four columns must
                // exist in the old table.
                db.execSQL("INSERT INTO " + TEMP + " SELECT " + ID + ", " + USER + ", " +  PASSWORD + ", " + SALT + " FROM " + TABLE_APP_ACCOUNT);
                db.execSQL("DROP TABLE " + TABLE_APP_ACCOUNT);
                // The recreated table already has question, answer and login_type. The next insert
                // fills its seven columns by position: id, user, password, NULL, NULL, salt, 1,
                // where Java's null concatenates to the text null, which SQLite reads as NULL.
                db.execSQL(createTableAppAccount);
                //la nuova tabella ha già la colonna del login type: si usa il valore di default 1
                db.execSQL("INSERT INTO " + TABLE_APP_ACCOUNT + " SELECT " + ID + ", " + USER + ", " +  PASSWORD + ", " + null + ", " + null + ", " + SALT + ", 1 FROM " + TEMP);
                db.execSQL("DROP TABLE " + TEMP);
                // The early return below skips case 3, so the media tables are created on this
                // path too.
                db.execSQL(createTableImages);
                db.execSQL(createTableVideos);
                // Returning here skips the ALTER, which would fail on the login_type column the
                // recreated table already has.
                return;
            case 3:
                //le tabelle per immagini e video non esistono ancora, quindi le creiamo
                db.execSQL(createTableImages);
                db.execSQL(createTableVideos);
                // Breaks rather than returns, so the login_type column is added next.
                break;
            case 4:
                break;
            default:
                // Version 5 and any other value need no change.
                return;
        }
        // Existing rows get login_type 1 through the column default.
        db.execSQL(ALTER_TABLE_ADD_LOGIN_TYPE);
    }
}
