/*
 * Robolectric tests that drive the main list screen through its ViewPager pages into the creation,
 * description and edit screens, then check both what those screens show and the rows stored
 * through DBController, decrypting the secret columns with Crypt. Each test first resets shared
 * state and makes a new key. The list activity is built lazily in openList and kept in `list`.
 * follow pauses it whenever a screen is started from it, and backToList resumes it, so every add
 * or open must be followed by a resume before the list is used again. Background work is awaited
 * by polling with TestSupport.waitFor on progress bars, view visibility, dialogs or isFinishing.
 */
package mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mypass.controller.AbstractFragment;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.creation.NewElementAccountActivity;
import mypass.controller.creation.NewElementBankingActivity;
import mypass.controller.description.DescriptionAccountActivity;
import mypass.controller.description.DescriptionBankingActivity;
import mypass.controller.edit.EditAccountActivity;
import mypass.datasource.DBController;
import mypass.utilities.crypt.Crypt;

/** Entries: create, view, edit, delete, move and copy, driven from the main screen's lists. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * ViewPager positions passed to setCurrentItem and used in the fragment tag. In these tests
     * they go with accounts_table, banking_table, notes_table, computer_table and others_table in
     * that order.
     */
    private static final int ACCOUNTS = 0, BANKING = 1, NOTES = 2, COMPUTER = 3, OTHERS = 4;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null at the start of each test, because JUnit makes a new instance per test method. openList
     * builds it on first use, and it then stays shared by every helper for the rest of the test.
     */
    private ActivityController<BaseListActivity> list;

    @Before
    public void setUp() throws Exception {
        // Runs before the key is made, so the key created next is the one every Crypt.encrypt and
        // Crypt.decrypt call in the test uses.
        TestSupport.reset();
        Crypt.createNewKey(context);
    }

    @Test
    public void createAccountAndNoteStoredEncryptedAndListed() {
        // Typing "gmail" and "pin code" in lower case checks the capitalisation applied on save.
        NewElementAccountActivity screen = add(ACCOUNTS, NewElementAccountActivity.class);
        type(screen, R.id.editText_title, "gmail");
        type(screen, R.id.editText_description_password, "s3cret");
        type(screen, R.id.editText_Username, "me");
        type(screen, R.id.editText_Account, "me@mail.org");
        type(screen, R.id.editText_website, "mail.org");
        type(screen, R.id.editText_description, "main");
        addField(screen, "pin code");
        type(screen, R.id.editText_field1, "1234");
        save(screen, R.id.buttonSaveNewElement);

        // The toast repeats the title as typed, while the stored title below is capitalised
        // ("gmail" becomes "Gmail").
        assertEquals("gmail saved", ShadowToast.getTextOfLatestToast());
        // Title, website and custom field name are stored in plain text. Every other field must
        // differ from its input and decrypt back to it.
        Map<String, String> row = only("accounts_table");
        assertEquals("Gmail", row.get("title"));
        assertEquals("mail.org", row.get("website"));
        assertEquals("Pin code", row.get("fieldname1"));
        assertNotEquals("s3cret", row.get("password"));
        assertEquals("s3cret", Crypt.decrypt(row.get("password")));
        assertEquals("me", Crypt.decrypt(row.get("username")));
        assertEquals("me@mail.org", Crypt.decrypt(row.get("email")));
        assertEquals("main", Crypt.decrypt(row.get("description")));
        assertEquals("1234", Crypt.decrypt(row.get("field1")));
        backToList(ACCOUNTS, "Gmail");

        // The notes page opens the same creation screen class but hides the password block, so
        // only a title and a note are needed.
        NewElementAccountActivity note = add(NOTES, NewElementAccountActivity.class);
        assertEquals(View.GONE, note.findViewById(R.id.head_password).getVisibility());
        type(note, R.id.editText_title, "shopping");
        type(note, R.id.editText_note, "milk");
        save(note, R.id.buttonSaveNewElement);
        assertEquals("milk", Crypt.decrypt(only("notes_table").get("note")));
        backToList(NOTES, "Shopping");
    }

    /**
     * Each refused save shows a dialog with the reason, keeps the screen open and writes nothing.
     * The checks run in order: title, then password for accounts, and note for notes.
     */
    @Test
    public void emptyTitlePasswordOrNoteIsRefused() {
        NewElementAccountActivity screen = add(ACCOUNTS, NewElementAccountActivity.class);
        type(screen, R.id.editText_description_password, "s3cret");
        screen.findViewById(R.id.buttonSaveNewElement).performClick();
        assertEquals("Enter a title", message());
        type(screen, R.id.editText_title, "gmail");
        // Clearing the password after a title is given shows that the password check comes after
        // the title check.
        type(screen, R.id.editText_description_password, "");
        screen.findViewById(R.id.buttonSaveNewElement).performClick();
        assertEquals("Enter a password", message());

        // follow paused the list when the first screen started, so it must be resumed before its
        // add button starts another screen.
        list.resume();
        NewElementAccountActivity note = add(NOTES, NewElementAccountActivity.class);
        type(note, R.id.editText_title, "shopping");
        note.findViewById(R.id.buttonSaveNewElement).performClick();
        assertEquals("Enter a note", message());

        assertFalse(screen.isFinishing() || note.isFinishing());
        assertEquals(0, count("accounts_table") + count("notes_table"));
    }

    /**
     * Two presses of the generate button must give a 12-character password and then a different
     * one, so the value is freshly made on each press.
     */
    @Test
    public void generatePasswordFillsThePasswordField() {
        NewElementAccountActivity screen = add(ACCOUNTS, NewElementAccountActivity.class);
        EditText password = screen.findViewById(R.id.editText_description_password);
        screen.findViewById(R.id.generatePwd).performClick();
        String first = password.getText().toString();
        screen.findViewById(R.id.generatePwd).performClick();
        assertEquals(12, first.length());
        assertNotEquals(first, password.getText().toString());
    }

    @Test
    public void createBankingEntryRefusingAnEmptyPin() {
        NewElementBankingActivity screen = add(BANKING, NewElementBankingActivity.class);
        type(screen, R.id.editText_title, "visa");
        type(screen, R.id.editText_credit_card_number, "4111111111111111");
        type(screen, R.id.editText_credit_card_iban, "IT60X0542811101000000123456");
        type(screen, R.id.editText_credit_card_safety_code, "123");
        type(screen, R.id.editText_credit_card_bic, "BICXX");
        type(screen, R.id.editText_credit_card_swift, "SWIFTX");
        // Every field except the PIN is filled, so the refusal comes from the PIN alone.
        screen.findViewById(R.id.buttonSaveNewElement).performClick();
        assertEquals("Enter a PIN", message());
        assertEquals(0, count("banking_table"));

        type(screen, R.id.editText_description_password, "9876");
        save(screen, R.id.buttonSaveNewElement);
        Map<String, String> row = only("banking_table");
        assertEquals("Visa", row.get("title"));
        assertNotEquals("9876", row.get("pin"));
        assertEquals("9876", Crypt.decrypt(row.get("pin")));
        assertEquals("4111111111111111", Crypt.decrypt(row.get("card_number")));
        assertEquals("IT60X0542811101000000123456", Crypt.decrypt(row.get("iban")));
        assertEquals("123", Crypt.decrypt(row.get("safety_code")));
        // BIC and SWIFT are kept in plain text, while card number, IBAN, safety code and PIN are
        // encrypted.
        assertEquals("BICXX", row.get("bic"));
        assertEquals("SWIFTX", row.get("swift"));
        backToList(BANKING, "Visa");
    }

    @Test
    public void viewShowsDecryptedValuesAndCustomFields() {
        // Rows are inserted directly, without the creation screens, so this test covers only how
        // the description screens read and decrypt them.
        seedAccount();
        DBController.getInstance(context).insertNewDataBanking("Visa", null, null, null, null, Crypt.encrypt("9876"),
                Crypt.encrypt("123"), Crypt.encrypt("4111"), Crypt.encrypt("IT60X"), "BICXX", "SWIFTX",
                Crypt.encrypt("Rossi"), null, null, "Holder", null, null);

        DescriptionAccountActivity account = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        assertEquals("s3cret", text(account, R.id.textView_description_password));
        assertEquals("me", text(account, R.id.textView_Username));
        assertEquals("me@mail.org", text(account, R.id.textView_Account));
        assertEquals("Pin code", text(account, R.id.textView_fieldName1));
        assertEquals("1234", text(account, R.id.textView_field1));
        // Only one custom field is stored, so the block for the second one is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.head_field2).getVisibility());

        list.resume();
        DescriptionBankingActivity banking = open(BANKING, "Visa", DescriptionBankingActivity.class);
        assertEquals("9876", text(banking, R.id.textView_credit_card_pin));
        assertEquals("123", text(banking, R.id.textView_credit_card_safety_code));
        assertEquals("4111", text(banking, R.id.textView_credit_card_number));
        assertEquals("IT60X", text(banking, R.id.textView_iban));
        assertEquals("BICXX", text(banking, R.id.textView_bic));
        assertEquals("SWIFTX", text(banking, R.id.textView_swift));
        assertEquals("Holder", text(banking, R.id.textView_fieldName1));
        assertEquals("Rossi", text(banking, R.id.textView_field1));
        // The banking row was stored with a null description, so its description block is hidden.
        assertEquals(View.GONE, banking.findViewById(R.id.head_description).getVisibility());
    }

    @Test
    public void editAndSaveStoresEncryptedOnceAndRefusesAClearedTitle() {
        seedAccount();
        DescriptionAccountActivity description = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        description.findViewById(R.id.floatButton_desc_edit).performClick();
        EditAccountActivity edit = follow(description, EditAccountActivity.class);
        assertEquals("s3cret", text(edit, R.id.editText_description_password));

        type(edit, R.id.editText_title, "");
        confirm(edit, R.id.floatButton_desc_edit);
        assertEquals("Enter a title", message());
        // The title still reads "Gmail" because the refused save did not write anything.
        assertEquals("Gmail", only("accounts_table").get("title"));

        type(edit, R.id.editText_title, "gmail work");
        type(edit, R.id.editText_description_password, "n3w");
        type(edit, R.id.editText_field1, "4321");
        confirm(edit, R.id.floatButton_desc_edit);
        TestSupport.waitFor(edit::isFinishing);
        Map<String, String> row = only("accounts_table");
        assertEquals("Gmail work", row.get("title"));
        assertEquals("n3w", Crypt.decrypt(row.get("password")));
        // The untouched username still decrypts to "me" after the save, so values loaded into the
        // edit screen are not encrypted a second time.
        assertEquals("me", Crypt.decrypt(row.get("username")));
        assertEquals("4321", Crypt.decrypt(row.get("field1")));

        backToList(ACCOUNTS, "Gmail work");
        // Reopening the entry checks that the description screen reads the edited row back in
        // plain text.
        DescriptionAccountActivity again = open(ACCOUNTS, "Gmail work", DescriptionAccountActivity.class);
        assertEquals("n3w", text(again, R.id.textView_description_password));
        assertEquals("4321", text(again, R.id.textView_field1));
    }

    @Test
    public void deleteAfterConfirming() {
        seedAccount();
        DescriptionAccountActivity description = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        // Choosing delete only asks for confirmation. The row remains until OK is pressed.
        description.onOptionsItemSelected(new RoboMenuItem(R.id.deleteItem));
        assertEquals(1, count("accounts_table"));
        pressOk();

        assertTrue(description.isFinishing());
        assertEquals("Gmail deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("accounts_table"));
        backToList(ACCOUNTS, null);
    }

    @Test
    public void moveAccountToNotes() {
        seedAccount();
        DescriptionAccountActivity description = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        description.findViewById(R.id.floatButton_desc_move).performClick();
        chooseCategories(R.id.checkBoxNotes);
        TestSupport.waitFor(description::isFinishing);

        assertEquals(0, count("accounts_table"));
        Map<String, String> row = only("notes_table");
        assertEquals("s3cret", Crypt.decrypt(row.get("note")));
        assertEquals("1234", Crypt.decrypt(row.get("field1")));
        // The accounts page must now show its empty text, and the notes page must list the moved
        // title.
        backToList(ACCOUNTS, null);
        shows(NOTES, "Gmail");
    }

    @Test
    public void copyAccountToTwoCategories() {
        seedAccount();
        DescriptionAccountActivity description = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        description.findViewById(R.id.floatButton_desc_copy).performClick();
        chooseCategories(R.id.checkBoxComputer, R.id.checkBoxOthers);
        TestSupport.waitFor(description::isFinishing);

        assertEquals("Entry copied", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("accounts_table"));
        for (String table : new String[]{"computer_table", "others_table"}) {
            Map<String, String> row = only(table);
            assertEquals("Gmail", row.get("title"));
            assertEquals("s3cret", Crypt.decrypt(row.get("password")));
            assertEquals("me", Crypt.decrypt(row.get("username")));
        }
        backToList(COMPUTER, "Gmail");
        shows(OTHERS, "Gmail");
    }

    @Test
    public void copyOrMoveOfAnEntryGoneMeanwhileShowsTheErrorAndChangesNothing() {
        seedAccount();
        DescriptionAccountActivity description = open(ACCOUNTS, "Gmail", DescriptionAccountActivity.class);
        int id = Integer.parseInt(only("accounts_table").get("_id"));
        DBController.getInstance(context).deleteDataAccounts(id);

        description.findViewById(R.id.floatButton_desc_copy).performClick();
        chooseCategories(R.id.checkBoxNotes);
        waitForErrorDialog();
        description.findViewById(R.id.floatButton_desc_move).performClick();
        chooseCategories(R.id.checkBoxOthers);
        waitForErrorDialog();

        assertFalse(description.isFinishing());
        assertEquals(0, count("notes_table") + count("others_table"));
    }

    // --- helpers ---

    /** An account entry stored as the creation screen stores it. */
    private void seedAccount() {
        DBController.getInstance(context).insertNewDataAccounts("Gmail", null, Crypt.encrypt("me@mail.org"), "mail.org",
                Crypt.encrypt("me"), Crypt.encrypt("s3cret"), Crypt.encrypt("1234"), null, null, "Pin code", null, null);
    }

    /**
     * Switches the pager to the page and waits until that page's progress bar is no longer
     * visible, which marks its list as loaded. The list activity is built and set up only on the
     * first call.
     */
    private void openList(int page) {
        if (list == null)
            list = Robolectric.buildActivity(BaseListActivity.class).setup();
        ((ViewPager) list.get().findViewById(R.id.viewPager)).setCurrentItem(page);
        TestSupport.waitFor(() -> fragment(page).getView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** The add button on that page, then the creation screen it starts. */
    private <T extends Activity> T add(int page, Class<T> type) {
        openList(page);
        list.get().findViewById(R.id.floatButtonAdd).performClick();
        return follow(list.get(), type);
    }

    /** Taps the list row with that title, then the screen it starts, once its decryption is done. */
    private <T extends Activity> T open(int page, String title, Class<T> type) {
        openList(page);
        TestSupport.waitFor(() -> titles(page).contains(title));
        RecyclerView rows = fragment(page).getView().findViewById(R.id.listViewPass);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.textView1);
            if (text != null && title.contentEquals(text.getText()))
                rows.getChildAt(i).findViewById(R.id.layer).performClick();
        }
        T screen = follow(list.get(), type);
        // The description screen shows its elements container only after its decryption finishes.
        // Reading the text views earlier would give empty values.
        TestSupport.waitFor(() -> screen.findViewById(R.id.elementsContainer).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Reads the intent that Robolectric recorded as the latest started from `from` and asserts it
     * targets the expected class. It then builds and sets up that activity from the same intent.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing the list when leaving it lets the later resume in backToList act as a real
        // return to the list.
        if (from == list.get())
            list.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Back on the list (it reloads on the change flag), which must show the title on that page. */
    private void backToList(int page, String title) {
        list.resume();
        shows(page, title);
    }

    /** The page shows the title, or for null its empty text. */
    private void shows(int page, String title) {
        // For a null title the page must show its error view and have no rows at all.
        openList(page);
        if (title == null)
            TestSupport.waitFor(() -> errorView(page).getVisibility() == View.VISIBLE && titles(page).isEmpty());
        else
            TestSupport.waitFor(() -> titles(page).contains(title));
    }

    private AbstractFragment fragment(int page) {
        // This is the tag that a ViewPager fragment adapter gives each page's fragment, so the
        // page must have been created by openList first.
        return (AbstractFragment) list.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
    }

    private TextView errorView(int page) {
        return fragment(page).getView().findViewById(R.id.text_view_error);
    }

    /**
     * Collects titles only from the row views currently attached to the RecyclerView, not from the
     * whole adapter. Rows without a textView1 are skipped.
     */
    private List<String> titles(int page) {
        RecyclerView rows = fragment(page).getView().findViewById(R.id.listViewPass);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.textView1);
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    /**
     * The creation screens finish after a successful save, so waiting for isFinishing also waits
     * until the row is stored.
     */
    private void save(Activity screen, int button) {
        screen.findViewById(button).performClick();
        TestSupport.waitFor(screen::isFinishing);
    }

    /** Taps the button and confirms the "are you sure" dialog. */
    private void confirm(Activity screen, int button) {
        screen.findViewById(button).performClick();
        pressOk();
    }

    /**
     * Types the name into the first EditText found in the add-field dialog's view tree, then
     * confirms with OK.
     */
    private void addField(Activity screen, String name) {
        screen.findViewById(R.id.add_field).performClick();
        AlertDialog dialog = lastDialog();
        firstEditText(dialog.getWindow().getDecorView()).setText(name);
        pressOk();
    }

    /** Ticks the boxes in the move/copy dialog and presses OK. */
    private void chooseCategories(int... boxes) {
        AlertDialog dialog = lastDialog();
        for (int box : boxes)
            dialog.findViewById(box).performClick();
        pressOk();
    }

    /** The dialog's listener runs from a message on the main looper. */
    private static void pressOk() {
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handler that the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search through the view tree. Returns null if the tree holds no EditText.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The task's progress dialog is the latest until the error dialog replaces it. */
    private static void waitForErrorDialog() {
        // Matching on the "Error" title keeps the wait going while a different AlertDialog is the
        // latest.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Error".equals(text(lastDialog().findViewById(androidx.appcompat.R.id.alertTitle))));
    }

    private static AlertDialog lastDialog() {
        // The cast throws ClassCastException when the latest dialog is not an AlertDialog, such as
        // the progress dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the message text of the latest dialog, which the validation and error checks compare
     * against.
     */
    private static String message() {
        return text(lastDialog().findViewById(android.R.id.message));
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    /**
     * Returns null for a missing view, so a check on an absent view fails with a mismatch rather
     * than a NullPointerException.
     */
    private static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private int count(String table) {
        // The cursor is closed by try-with-resources whether the count succeeds or not.
        try (Cursor cursor = DBController.getInstance(context).getAccounts(table)) {
            return cursor.getCount();
        }
    }

    /** The table's single row, column name to value. */
    private Map<String, String> only(String table) {
        // Fails unless the table holds exactly one row. Every column is read as a string, so _id
        // must be parsed back to an int by its callers.
        try (Cursor cursor = DBController.getInstance(context).getAccounts(table)) {
            assertEquals(1, cursor.getCount());
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.put(cursor.getColumnName(i), cursor.getString(i));
            return row;
        }
    }
}
