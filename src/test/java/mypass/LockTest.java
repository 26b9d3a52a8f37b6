/*
 * Robolectric tests that the main, description and account screens hide their content and raise
 * the password dialog once stopped for longer than the screen timeout, and that the dialog unlocks
 * them again. setUp resets shared state, creates a password account for anna/pw1 and stores a 1000
 * ms timeout. leaveForLongerThanTheTimeout outlasts that timeout by sleeping 1100 ms between stop
 * and restart. unlock first enters a wrong password and then the right one, and it checks
 * Utilities.viewLoginUp, which is true while the login dialog is up. Every test calls unlock, so
 * each must reach the locked state first.
 */
package mypass;

import static mypass.LoginActivityTest.answer;
import static mypass.LoginActivityTest.dialog;
import static mypass.LoginActivityTest.passwordAccount;
import static mypass.LoginActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import mypass.controller.AccountActivity;
import mypass.controller.BaseListActivity;
import mypass.controller.R;
import mypass.controller.description.DescriptionAccountActivity;
import mypass.datasource.AccountBean;
import mypass.utilities.Utilities;

/** The lock after the timeout, with a timeout of 1 second. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The reset comes first, so the account and the timeout below are written into the reset
        // state.
        TestSupport.reset();
        // pw1 is the password unlock finally enters; the account has no security question.
        passwordAccount("anna", "pw1", null, null);
        // The timeout is in milliseconds, under a key with the same name as its preferences file.
        // 1000 ms is the class's 1 second and is the value the 1100 ms sleep must exceed.
        context.getSharedPreferences("timeoutscreen", Context.MODE_PRIVATE).edit().putLong("timeoutscreen", 1000).commit();
    }

    @Test
    public void mainScreenLocksAfterTheTimeout() throws Exception {
        ActivityController<BaseListActivity> controller = Robolectric.buildActivity(BaseListActivity.class).setup();
        View toolbar = controller.get().findViewById(R.id.appBarLayout);
        View pager = controller.get().findViewById(R.id.viewPager);
        // A pause and resume with no wait stays inside the timeout, so the screen must still be
        // unlocked and no login dialog up.
        controller.pause().resume();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(Utilities.viewLoginUp);

        leaveForLongerThanTheTimeout(controller);
        // Both the toolbar and the pager are gone while locked, so nothing of the list shows
        // behind the dialog.
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        unlock();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void menuActionsDoNotSkipTheNextLock() throws Exception {
        ActivityController<BaseListActivity> controller = Robolectric.buildActivity(BaseListActivity.class).setup();
        // 3000000 seconds becomes 3000000 × 1000 = 3000000000 ms, which is past Integer.MAX_VALUE
        // (2147483647). The assertion checks the value is kept as a long without overflow.
        setTimeoutFromTheMenu(controller.get(), "3000000");
        assertEquals(3000000000L, context.getSharedPreferences("timeoutscreen", Context.MODE_PRIVATE).getLong("timeoutscreen", 0));
        // Back to 1 second, that is 1000 ms, so the 1100 ms sleep triggers the lock again.
        setTimeoutFromTheMenu(controller.get(), "1");

        leaveForLongerThanTheTimeout(controller);
        assertEquals(View.GONE, controller.get().findViewById(R.id.appBarLayout).getVisibility());
        unlock();

        // After unlocking, the test logs out from the menu and stops the screen. A freshly built
        // main screen must then open unlocked, with no login dialog up.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        controller.pause().stop();
        BaseListActivity next = Robolectric.buildActivity(BaseListActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.appBarLayout).getVisibility());
        assertFalse(Utilities.viewLoginUp);
    }

    /**
     * Opens the timeout dialog from the menu, types the value in seconds and accepts it. The
     * latest dialog is cast to the androidx AlertDialog that holds inputSeconds and accept.
     */
    private static void setTimeoutFromTheMenu(BaseListActivity activity, String seconds) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.timeoutScreen));
        androidx.appcompat.app.AlertDialog popup = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.inputSeconds)).setText(seconds);
        popup.findViewById(R.id.accept).performClick();
    }

    @Test
    public void descriptionScreenLocksAfterTheTimeout() throws Exception {
        AccountBean bean = new AccountBean();
        bean.setTitle("mail");
        Bundle bundle = new Bundle();
        bundle.putParcelable("bean", bean);
        // The bean goes into a Bundle under "bean", and that Bundle is itself the "bean" extra, so
        // the screen reads it two levels deep.
        Intent intent = new Intent(context, DescriptionAccountActivity.class).putExtra("bean", bundle);
        ActivityController<DescriptionAccountActivity> controller =
                Robolectric.buildActivity(DescriptionAccountActivity.class, intent).setup();
        // The same quick round trip as on the main screen: no lock yet.
        controller.pause().resume();
        assertLocked(controller.get(), false);

        leaveForLongerThanTheTimeout(controller);
        assertLocked(controller.get(), true);
        unlock();
        assertLocked(controller.get(), false);
    }

    @Test
    public void accountScreenLocksOnReturn() throws Exception {
        // Checked straight after setup, without a pause, the account screen starts unlocked.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        assertLocked(controller.get(), false);

        leaveForLongerThanTheTimeout(controller);
        assertLocked(controller.get(), true);
        assertEquals(View.GONE, controller.get().findViewById(R.id.appBarLayout).getVisibility());
        unlock();
        assertLocked(controller.get(), false);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.appBarLayout).getVisibility());
    }

    /**
     * Stops the screen, sleeps 1100 ms of real time (100 ms past the 1000 ms timeout), then
     * restarts and resumes it. TestSupport.waitFor with a condition that is already true follows,
     * before the caller's checks.
     */
    private static void leaveForLongerThanTheTimeout(ActivityController<? extends Activity> controller) throws Exception {
        controller.pause().stop();
        Thread.sleep(1100);
        controller.restart().resume();
        TestSupport.waitFor(() -> true);
    }

    /** The password dialog asks: a wrong password asks again, the right one unlocks. */
    private void unlock() {
        // The locked state must already be reached: the flag is up and the dialog asks for the
        // password.
        assertTrue(Utilities.viewLoginUp);
        assertEquals(context.getString(R.string.enter_password), title(dialog()));
        // A wrong password keeps the dialog open with the wrong-password title and the flag still
        // up.
        answer("pw2");
        assertEquals(context.getString(R.string.wrong_password), title(dialog()));
        assertTrue(Utilities.viewLoginUp);
        answer("pw1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Utilities.viewLoginUp);
    }

    /**
     * Locked means hideView visible and scrollViewElements gone; unlocked is the reverse.
     */
    private static void assertLocked(Activity activity, boolean locked) {
        assertEquals(locked ? View.VISIBLE : View.GONE, activity.findViewById(R.id.hideView).getVisibility());
        assertEquals(locked ? View.GONE : View.VISIBLE, activity.findViewById(R.id.scrollViewElements).getVisibility());
    }
}
