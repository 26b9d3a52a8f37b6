/*
 * Tests the spreadsheet export and import of the main list screen. Each test calls
 * onActivityResult directly with a file Uri, as a file picker would return it: request code 11
 * exports and request code 12 imports. The exported .xls file is read back with jxl to check its
 * sheets, headers and plain-text values. Imported rows are checked through DBController and Crypt,
 * and then through the list and a description screen. Each test resets shared state, makes a new
 * key and builds its own list screen with start().
 */
package mypass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Sheet;
import jxl.Workbook;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.description.DescriptionAccountActivity;
import mypass.controller.lists.ListAccountsFragment;
import mypass.datasource.DBController;
import mypass.datasource.Database;
import mypass.utilities.crypt.Crypt;

@RunWith(RobolectricTestRunner.class)
public class ExcelTest {

    /**
     * The five category tables. They are cleared between export and import, and checked as empty
     * after a failed import.
     */
    private static final String[] TABLES = {"accounts_table", "banking_table", "computer_table", "others_table", "notes_table"};

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Crypt.createNewKey(RuntimeEnvironment.getApplication());
    }

    /** An account and a banking entry, stored as the creation screens store them. */
    private static void storeTwoCategories() {
        DBController db = DBController.getInstance(RuntimeEnvironment.getApplication());
        db.insertNewDataAccounts("Mail", Crypt.encrypt("my mailbox"), Crypt.encrypt("me@mail.org"), "mail.org",
                Crypt.encrypt("me"), Crypt.encrypt("secret1"), null, null, null, null, null, null);
        db.insertNewDataBanking("Bank", Crypt.encrypt("main card"), Crypt.encrypt("bank@mail.org"), "bank.org",
                Crypt.encrypt("holder"), Crypt.encrypt("1234"), Crypt.encrypt("999"), Crypt.encrypt("4000123412341234"),
                Crypt.encrypt("IT60X054"), "BICXX", "SWIFTXX", null, null, null, null, null, null);
    }

    private static BaseListActivity start() {
        // A static flag, so it is already set when the second start() call in the import test
        // builds another screen.
        BaseListActivity.activeUser = true;
        BaseListActivity activity = Robolectric.buildActivity(BaseListActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Gives the picker's answer (the file) back to the screen and waits for its toast or dialog. */
    private static void pick(BaseListActivity activity, int requestCode, File file) {
        // The toast count taken before the call, and the cleared dialog list, make sure only a
        // toast or AlertDialog raised by this result ends the wait.
        int toasts = ShadowToast.shownToastCount();
        ShadowDialog.reset();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * Compares cells from column 0 rightwards in the given row. jxl's getCell takes the column
     * first, then the row.
     */
    private static void assertRow(Sheet sheet, int row, String... cells) {
        for (int column = 0; column < cells.length; column++)
            assertEquals(cells[column], sheet.getCell(column, row).getContents());
    }

    private static int rows(String table) {
        try (Cursor cursor = DBController.getInstance(RuntimeEnvironment.getApplication()).getAccounts(table)) {
            return cursor.getCount();
        }
    }

    @Test
    public void exportWritesASheetPerStoredCategoryInPlainText() throws Exception {
        // With no stored rows the export only shows "Nothing to export". The same file is written
        // on the second pick.
        BaseListActivity activity = start();
        File file = new File(activity.getCacheDir(), "export.xls");
        pick(activity, 11, file);
        assertEquals("Nothing to export", ShadowToast.getTextOfLatestToast());

        storeTwoCategories();
        pick(activity, 11, file);
        assertEquals("Entries exported", ShadowToast.getTextOfLatestToast());
        Workbook workbook = Workbook.getWorkbook(file);
        // Only categories that hold rows get a sheet, so the two stored entries give exactly the
        // Accounts and Banking sheets, in that order.
        assertArrayEquals(new String[]{"Accounts", "Banking"}, workbook.getSheetNames());
        Sheet accounts = workbook.getSheet(0);
        assertRow(accounts, 0, "Title", "Password", "Username", "Email", "Website", "Description", "Field 1");
        // Row 1 holds decrypted plain text. "Field 1" is empty because the account was stored with
        // a null first custom field.
        assertRow(accounts, 1, "Mail", "secret1", "me", "me@mail.org", "mail.org", "my mailbox", "");
        Sheet banking = workbook.getSheet(1);
        assertRow(banking, 0, "Title", "Username", "Card number", "PIN", "Security code", "IBAN", "SWIFT", "BIC",
                "Email", "Website", "Description");
        assertRow(banking, 1, "Bank", "holder", "4000123412341234", "1234", "999", "IT60X054", "SWIFTXX", "BICXX",
                "bank@mail.org", "bank.org", "main card");
        workbook.close();
    }

    @Test
    public void importBringsExportedEntriesBackEncrypted() {
        storeTwoCategories();
        BaseListActivity exporter = start();
        File file = new File(exporter.getCacheDir(), "export.xls");
        pick(exporter, 11, file);
        // Clears every table through the raw database, so anything found afterwards was written by
        // the import.
        for (String table : TABLES)
            Database.getInstance(exporter).getWritableDatabase().delete(table, null, null);

        // A second list screen does the import, so the result is read by a screen that did not
        // perform the export.
        BaseListActivity activity = start();
        pick(activity, 12, file);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        DBController db = DBController.getInstance(activity);
        try (Cursor account = db.getAccounts("accounts_table"); Cursor bank = db.getAccounts("banking_table")) {
            assertEquals(1, account.getCount());
            assertEquals("Mail", account.getString(account.getColumnIndex("title")));
            String password = account.getString(account.getColumnIndex("password"));
            // The imported password must not equal the plain value from the sheet, yet must
            // decrypt to it, so import encrypts again with the current key. SWIFT stays plain.
            assertNotEquals("secret1", password);
            assertEquals("secret1", Crypt.decrypt(password));
            assertEquals(1, bank.getCount());
            assertEquals("4000123412341234", Crypt.decrypt(bank.getString(bank.getColumnIndex("card_number"))));
            assertEquals("1234", Crypt.decrypt(bank.getString(bank.getColumnIndex("pin"))));
            assertEquals("SWIFTXX", bank.getString(bank.getColumnIndex("swift")));
        }

        // the list shows it again, and its description screen reads it
        RecyclerView list = accountsList(activity);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measures and lays out the list at a fixed 480 by 800 so its row views exist before child
        // 1 is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).findViewById(R.id.layer).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DescriptionAccountActivity.class.getName(), intent.getComponent().getClassName());
        DescriptionAccountActivity description = Robolectric.buildActivity(DescriptionAccountActivity.class, intent).setup().get();
        TextView shownPassword = description.findViewById(R.id.textView_description_password);
        // Polls until the description screen shows the decrypted password, because decryption
        // finishes after setup returns.
        TestSupport.waitFor(() -> "secret1".contentEquals(shownPassword.getText()));
    }

    /**
     * Finds the accounts page by fragment type rather than by pager tag. Fails with an
     * AssertionError if no such fragment is attached.
     */
    private static RecyclerView accountsList(BaseListActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ListAccountsFragment)
                return fragment.requireView().findViewById(R.id.listViewPass);
        throw new AssertionError("no accounts page");
    }

    @Test
    public void importOfANonWorkbookShowsTheErrorAndStoresNothing() throws Exception {
        BaseListActivity activity = start();
        File file = new File(activity.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "just some words, not a workbook".getBytes(StandardCharsets.UTF_8));
        pick(activity, 12, file);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.generic_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        for (String table : TABLES)
            assertEquals(0, rows(table));
    }
}
