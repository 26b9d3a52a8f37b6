package mypass;

import static mypass.LoginActivityTest.answer;
import static mypass.LoginActivityTest.assertStarted;
import static mypass.LoginActivityTest.assertToast;
import static mypass.LoginActivityTest.click;
import static mypass.LoginActivityTest.db;
import static mypass.LoginActivityTest.dialog;
import static mypass.LoginActivityTest.passwordAccount;
import static mypass.LoginActivityTest.text;
import static mypass.LoginActivityTest.title;
import static mypass.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.security.KeyStore;

import mypass.controller.AccountActivity;
import mypass.controller.LoginActivity;
import mypass.controller.R;
import mypass.controller.edit.EditAppAccountActivity;
import mypass.datasource.Database;
import mypass.utilities.crypt.Authentication;
import mypass.utilities.crypt.Crypt;

/** The app account screen, editing and deleting the app account. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void welcomeAndLogoutBothWays() {
        passwordAccount("anna", "pw1", null, null);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(context.getString(R.string.welcome) + " anna", text(activity, R.id.textView3));
        click(activity, R.id.button_home_Logout);
        assertLoggedOut(activity);

        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertLoggedOut(activity);
    }

    @Test
    public void editAsksThePasswordThenSavesNewDetails() {
        passwordAccount("anna", "pw1", "pet?", "rex");
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        click(account.get(), R.id.floatButton_home_edit);
        Intent intent = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(EditAppAccountActivity.class.getName(), intent.getComponent().getClassName());
        account.pause().stop();

        EditAppAccountActivity edit = Robolectric.buildActivity(EditAppAccountActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(context.getString(R.string.enter_password), title(dialog()));
        assertEquals(View.GONE, dialog().findViewById(R.id.keyboard).getVisibility());
        answer("pw2");
        assertEquals(context.getString(R.string.wrong_password), title(dialog()));
        assertEquals("", text(edit, R.id.editText_account_edit_password));
        answer("pw1");
        assertEquals("pw1", text(edit, R.id.editText_account_edit_password));
        assertEquals("pet?", text(edit, R.id.editAccount_question));

        type(edit, R.id.editText_account_user, "bob");
        type(edit, R.id.editText_account_edit_password, "pw3");
        type(edit, R.id.editAccount_question, "city?");
        type(edit, R.id.editAccount_answer, "rome");
        saveChanges(edit);

        assertTrue(Authentication.authenticate("pw3", context));
        assertFalse(Authentication.authenticate("pw1", context));
        assertEquals("city?", Crypt.decrypt(db().getAppAccount().getEncryptedQuestion()));
        assertEquals("rome", Crypt.decrypt(db().getAppAccount().getEncryptedAnswer()));
        account.restart().resume();
        assertEquals(context.getString(R.string.welcome) + " bob", text(account.get(), R.id.textView3));
        assertEquals(View.GONE, account.get().findViewById(R.id.hideView).getVisibility());
    }

    @Test
    public void switchToFingerprintAfterASuccessfulCheck() {
        passwordAccount("anna", "pw1", "pet?", "rex");
        ShadowFingerprintManager fingerprint = LoginActivityTest.fingerprint(true);
        EditAppAccountActivity edit = Robolectric.buildActivity(EditAppAccountActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        answer("pw1");

        click(edit, R.id.rbFingerprint);
        fingerprint.authenticationFails();
        assertTrue(((RadioButton) edit.findViewById(R.id.rbPwd)).isChecked());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.containerPwd).getVisibility());

        click(edit, R.id.rbFingerprint);
        fingerprint.authenticationSucceeds();
        assertTrue(((RadioButton) edit.findViewById(R.id.rbFingerprint)).isChecked());
        assertEquals(View.GONE, edit.findViewById(R.id.containerPwd).getVisibility());
        saveChanges(edit);

        assertEquals(LoginActivity.LOGIN_TYPE_FINGERPRINT, db().getLoginType());
        assertEquals("anna", db().getAppAccount().getUsername());
        assertNull(db().getAppAccount().getEncryptedQuestion());
    }

    @Test
    public void deleteAccountOnlyAfterYes() throws Exception {
        passwordAccount("anna", "pw1", null, null);
        db().insertNewDataAccounts("mail", null, null, null, null, "x", null, null, null, null, null, null);
        File image = File.createTempFile("img", ".jpg", context.getFilesDir());
        File video = File.createTempFile("vid", ".mp4", context.getFilesDir());
        db().insertImage("a.jpg", image.getPath());
        db().insertVideo("v.mp4", video.getPath());
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        click(activity, R.id.floatButton_home_Remove);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(db().getAppAccount());
        assertTrue(image.exists() && video.exists());
        assertEquals(1, rows(Database.TABLE_ACCOUNT));
        assertTrue(keyStore().containsAlias(Crypt.ALIAS));

        click(activity, R.id.floatButton_home_Remove);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertStarted(activity, LoginActivity.class);
        assertToast(R.string.account_deleted);
        assertNull(db().getAppAccount());
        assertFalse(image.exists() || video.exists());
        assertEquals(0, rows(Database.TABLE_ACCOUNT));
        assertNull(db().getImagesName());
        assertNull(db().getVideosName());
        assertFalse(keyStore().containsAlias(Crypt.ALIAS));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.editText_new_account_username));
    }

    private void assertLoggedOut(AccountActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(clear, intent.getFlags() & clear);
        assertTrue(activity.isFinishing());
        assertFalse(context.getSharedPreferences("logged", Context.MODE_PRIVATE).getBoolean("logged", true));
    }

    /** The save button, "yes", and the wait for the Task's "changes saved". */
    private static void saveChanges(EditAppAccountActivity edit) {
        click(edit, R.id.fab_edit_account_save);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = edit.getString(R.string.changes_saved);
        TestSupport.waitFor(() -> saved.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    private static int rows(String table) {
        try (Cursor cursor = db().getAccounts(table)) {
            return cursor.getCount();
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
