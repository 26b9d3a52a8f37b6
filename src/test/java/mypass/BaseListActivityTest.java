/*
 * Robolectric tests that drive the list screen activity the way a user would and check what it
 * shows and which screens it starts. Each test seeds rows through DBController, starts the
 * activity, and flushes the main looper. It then lays out a page's RecyclerView and compares the
 * header and title texts it draws with an expected list, polling until they match because loading
 * finishes later. The other tests cover the spinner and pager, search, reload, the add button, the
 * timeout dialog, logout, back navigation and the rate prompt kept in the "apprater" preferences.
 */
package mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mypass.controller.BaseListActivity;
import mypass.controller.LoginActivity;
import mypass.controller.R;
import mypass.controller.creation.NewElementAccountActivity;
import mypass.controller.creation.NewElementBankingActivity;
import mypass.controller.lists.ListAccountsFragment;
import mypass.controller.lists.ListBankingFragment;
import mypass.controller.lists.ListNotesFragment;
import mypass.controller.media.SelectAlbumActivity;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;

/**
 * The Robolectric runner gives the tests Android framework classes, a main looper they idle by
 * hand, and shadows that record started activities, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseListActivityTest {

    /**
     * Runs TestSupport.reset before each test: it drops the DBController and Database singletons
     * so each test gets an empty database, and sets activeUser to true.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Any table name other than "banking_table" inserts an account; only the title is filled and
     * every other column is null. The table name must not be null.
     */
    private static void addAccount(String table, String title) {
        DBController db = DBController.getInstance(RuntimeEnvironment.getApplication());
        if (table.equals("banking_table"))
            db.insertNewDataBanking(title, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        else
            db.insertNewDataAccounts(title, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then runs work posted to
     * the main looper. Lists may still be loading, so callers wait with waitShown.
     */
    private static BaseListActivity start() {
        BaseListActivity activity = Robolectric.buildActivity(BaseListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index 0 maps to the accounts fragment, 1 to banking and any other index to notes. Only
     * fragments attached to the fragment manager are searched.
     */
    private static View page(BaseListActivity activity, int page) {
        Class<?> type = page == 0 ? ListAccountsFragment.class : page == 1 ? ListBankingFragment.class : ListNotesFragment.class;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getClass() == type)
                return fragment.requireView();
        // Inside waitFor this error is not retried, so a page that is not attached fails the test
        // at once.
        throw new AssertionError("no page " + page);
    }

    /** The texts the given list page (0 to 2) draws, headers and titles in order. */
    private static List<String> shown(BaseListActivity activity, int page) {
        // Without a window the RecyclerView creates no rows. Measuring and laying it out at a
        // fixed 480 by 2000 px makes it bind rows, and only rows that fit in that height are read.
        RecyclerView list = page(activity, page).findViewById(R.id.listViewPass);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textView1);
            // Rows without textView1 are letter headers, read from index_list. A row with neither
            // view fails with a NullPointerException.
            if (text == null)
                text = list.getChildAt(i).findViewById(R.id.index_list);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Matches only when the drawn texts equal the expected ones exactly and in order. It fails
     * after the 10 s limit in TestSupport.waitFor.
     */
    private static void waitShown(BaseListActivity activity, int page, String... expected) {
        TestSupport.waitFor(() -> shown(activity, page).equals(Arrays.asList(expected)));
    }

    @Test
    public void browsePagesKeepSpinnerAndPagerInStep() {
        addAccount("accounts_table", "Beta");
        addAccount("accounts_table", "Alpha");
        addAccount("accounts_table", "Avocado");
        addAccount("banking_table", "Card");
        BaseListActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinnerText);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // Beta was inserted first but is drawn last: titles are sorted and grouped under their
        // first letter, giving A, Alpha, Avocado, B, Beta.
        waitShown(activity, 0, "A", "Alpha", "Avocado", "B", "Beta");
        waitShown(activity, 1, "C", "Card");
        // Selecting spinner entry 2 moves the pager to page 2, and moving the pager to 1 moves the
        // spinner back, whose entry 1 reads "BANKING".
        spinner.setSelection(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("BANKING", spinner.getSelectedItem());

        // No notes were added, so page 2 shows its error view with the list_empty text instead of
        // rows.
        View empty = page(activity, 2).findViewById(R.id.text_view_error);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.list_empty), ((TextView) empty).getText().toString());
    }

    @Test
    public void searchFiltersCurrentListAndClosesWithDoneOrBack() {
        addAccount("accounts_table", "Alpha");
        addAccount("accounts_table", "Avocado");
        addAccount("accounts_table", "Beta");
        BaseListActivity activity = start();
        waitShown(activity, 0, "A", "Alpha", "Avocado", "B", "Beta");
        View bar = activity.findViewById(R.id.searchItemsView);
        EditText search = activity.findViewById(R.id.editTextSearchItem);
        // The search bar starts hidden and is checked again after each close.
        assertEquals(View.GONE, bar.getVisibility());

        // Pass 0 closes search with the keyboard's done action and pass 1 with the back icon; both
        // must hide the bar, clear the text and restore the full list.
        for (int close = 0; close < 2; close++) {
            searchIcon(activity).performClick();
            idle();
            assertEquals(View.VISIBLE, bar.getVisibility());
            search.setText("av");
            // Matching ignores case: "av" keeps Avocado but not Alpha or Beta, and only the A
            // header remains because only it still has a row.
            waitShown(activity, 0, "A", "Avocado");
            if (close == 0)
                search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            else
                activity.findViewById(R.id.backIcon).performClick();
            // Advances the looper clock by one second so that runnables posted with a delay also
            // run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals("", search.getText().toString());
            waitShown(activity, 0, "A", "Alpha", "Avocado", "B", "Beta");
        }
    }

    /**
     * Takes the first ImageButton child of the toolbar as the search icon.
     */
    private static View searchIcon(BaseListActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("no search icon");
    }

    @Test
    public void reloadMenuReadsCurrentPageAgain() {
        addAccount("accounts_table", "Alpha");
        BaseListActivity activity = start();
        waitShown(activity, 0, "A", "Alpha");
        // A row added after loading does not reach the list by itself: after idling, the page
        // still shows only Alpha.
        addAccount("accounts_table", "Beta");
        idle();
        assertEquals(Arrays.asList("A", "Alpha"), shown(activity, 0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        waitShown(activity, 0, "A", "Alpha", "B", "Beta");
    }

    @Test
    public void addOpensTheCreationScreenOfThePage() {
        BaseListActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View add = activity.findViewById(R.id.floatButtonAdd);
        // Indexed by page: page 0 expects accounttype 0, pages 2, 3 and 4 expect 1, 2 and 3, and
        // the -1 at index 1 is never read because page 1 is checked as banking.
        int[] accountTypes = {0, -1, 1, 2, 3};
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page);
            add.performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against only its own intent.
            Intent intent = shadow.getNextStartedActivity();
            if (page == 1) {
                assertEquals(NewElementBankingActivity.class.getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(NewElementAccountActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(accountTypes[page], intent.getIntExtra("accounttype", -1));
            }
        }
        // Pages 5 and 6 start SelectAlbumActivity for a result instead: page 5 with type 1 and
        // request code 2000, page 6 with type 2 and request code 2001.
        for (int page = 5; page < 7; page++) {
            pager.setCurrentItem(page);
            add.performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(SelectAlbumActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(page - 4, started.intent.getIntExtra("type", 0));
            assertEquals(page == 5 ? 2000 : 2001, started.requestCode);
        }
    }

    @Test
    public void lockTimeoutMenuStoresMilliseconds() {
        BaseListActivity activity = start();
        // The stored value before any input is the baseline that empty input must leave unchanged.
        long before = Utilities.getTimeoutScreen(activity);

        enterTimeout(activity, "");
        assertEquals(before, Utilities.getTimeoutScreen(activity));
        // Input is in seconds and stored in milliseconds: "30" gives 30000.
        enterTimeout(activity, "30");
        assertEquals(30000, Utilities.getTimeoutScreen(activity));
        // Non-numeric input shows a toast and stores 1000 ms, and a later empty input keeps that
        // 1000.
        enterTimeout(activity, "abc");
        assertEquals("Not a number", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, Utilities.getTimeoutScreen(activity));
        enterTimeout(activity, "");
        assertEquals(1000, Utilities.getTimeoutScreen(activity));
    }

    /**
     * Opens the timeout dialog from the menu, types the seconds and presses accept. Every input,
     * including empty or invalid text, must close the dialog.
     */
    private static void enterTimeout(BaseListActivity activity, String seconds) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.timeoutScreen));
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.inputSeconds)).setText(seconds);
        dialog.findViewById(R.id.accept).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutMenuOpensLoginWithClearedBackStack() {
        BaseListActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks only that both flags are set, so any other flags on the intent are
        // allowed.
        assertEquals(flags, intent.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsThroughVisitedPagesLatestFirst() {
        BaseListActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinnerText);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        spinner.setSelection(2);
        idle();
        pager.setCurrentItem(4);
        idle();
        spinner.setSelection(1);
        idle();
        pager.setCurrentItem(2);
        idle();

        // Visits go 0, 2, 4, 1, 2. Page 2 is kept only at its latest visit, so back goes 1, then
        // 4, then 0. A further back stays on 0 without finishing the activity, and the spinner
        // follows at each step.
        int[] expected = {1, 4, 0, 0};
        for (int page : expected) {
            activity.onBackPressed();
            idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, spinner.getSelectedItemPosition());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ratePromptShowsWhenDueUntilNoThanks() {
        // launches 1 to 4 in the first three days: not due
        for (int launch = 1; launch <= 4; launch++)
            assertNull(launchRatePrompt());
        // After three days the fifth launch is due and shows the prompt.
        daysPass(3);
        AlertDialog dialog = launchRatePrompt(); // fifth launch, after three days
        assertNotNull(dialog);
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no thanks
        idle();
        // Once the user declines, the prompt stays hidden, even after another 30 days.
        assertNull(launchRatePrompt());
        daysPass(30);
        assertNull(launchRatePrompt());
    }

    /** Moves the rate prompt's stored first-launch date back by that many days. */
    private static void daysPass(int days) {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Reads 0 when no first launch has been stored.
        long firstLaunch = preferences.getLong("date_firstlaunch", 0);
        // commit() writes synchronously, so the next launch reads the moved date.
        preferences.edit().putLong("date_firstlaunch", firstLaunch - Duration.ofDays(days).toMillis()).commit();
    }

    /** Opens the screen once more; returns the rate popup it shows, or null. */
    private static AlertDialog launchRatePrompt() {
        // Clears dialogs from earlier launches, so the latest dialog can only come from this one.
        ShadowDialog.reset();
        BaseListActivity.activeUser = true;
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was created but is not showing counts as no prompt.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
