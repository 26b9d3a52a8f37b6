/*
 * Robolectric tests of LoginActivity: creating an account with a password or a fingerprint,
 * logging in, recovering a forgotten password through the security question, and keeping the
 * chosen keyboard type across starts. Most checks go through the static helpers at the end, which
 * the lock tests import as well. passwordAccount seeds the database, fingerprint prepares the
 * shadowed FingerprintManager, click and answer call TestSupport.waitFor after acting, and
 * assertStarted waits for the next started activity before reading it. Popups are read from the
 * application's latest PopupWindow and dialogs from ShadowDialog's latest dialog, so each check
 * refers to whichever one was opened last.
 */
package mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import mypass.controller.BaseListActivity;
import mypass.controller.LoginActivity;
import mypass.controller.R;
import mypass.datasource.AppAccount;
import mypass.datasource.DBController;
import mypass.utilities.crypt.Authentication;
import mypass.utilities.crypt.Crypt;

/** Sign-up and login through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * These are the input types the password field is expected to have: text-password for the
     * alphanumeric keyboard and number-password for the numeric one.
     */
    private static final int TEXT_PWD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int NUMBER_PWD = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void createPasswordAccountWithQuestion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Create is pressed with both fields empty, then with only the username. Each attempt is
        // refused with the same toast, and no account is written.
        click(activity, R.id.button_new_account_create);
        assertToast(R.string.enter_username_password);
        type(activity, R.id.editText_new_account_username, "anna");
        click(activity, R.id.button_new_account_create);
        assertToast(R.string.enter_username_password);
        assertNull(db().getAppAccount());

        // With a password as well, create opens the security-question popup instead of finishing
        // at once. The next test shows no account exists while that popup is still unanswered.
        type(activity, R.id.editText_new_account_password, "pw1");
        click(activity, R.id.button_new_account_create);
        View popup = popup();
        type(popup, R.id.editText_forgot_passwd_question, "pet?");
        type(popup, R.id.editText_forgot_passwd_answer, "rex");
        click(popup, R.id.accept);

        assertStarted(activity, BaseListActivity.class);
        assertToast(R.string.account_created);
        AppAccount account = db().getAppAccount();
        assertEquals("anna", account.getUsername());
        assertEquals(LoginActivity.LOGIN_TYPE_PWD, account.getLoginType());
        // The question and answer are stored encrypted and decrypt back to what was typed.
        assertEquals("pet?", Crypt.decrypt(account.getEncryptedQuestion()));
        assertEquals("rex", Crypt.decrypt(account.getEncryptedAnswer()));
        // Authentication.authenticate accepts pw1 against what was stored, and the stored salt is
        // 16 bytes long.
        assertTrue(Authentication.authenticate("pw1", context));
        assertEquals(16, db().getSalt().length);
        // Sign-up also sets the flag in the "logged" preferences.
        assertTrue(context.getSharedPreferences("logged", Context.MODE_PRIVATE).getBoolean("logged", false));
    }

    @Test
    public void securityPopupNeedsBothFieldsOrDismiss() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.editText_new_account_username, "anna");
        type(activity, R.id.editText_new_account_password, "pw1");
        click(activity, R.id.button_new_account_create);
        type(popup(), R.id.editText_forgot_passwd_question, "pet?");
        // Accept with only the question filled is refused with the enterQA toast, and there is
        // still no account.
        click(popup(), R.id.accept);
        assertToast(R.string.enterQA);
        assertNull(db().getAppAccount());

        // Pressing create again opens a fresh popup. Dismissing it creates the account with
        // neither question nor answer, while the password still works.
        click(activity, R.id.button_new_account_create);
        click(popup(), R.id.dismiss);
        assertStarted(activity, BaseListActivity.class);
        AppAccount account = db().getAppAccount();
        assertNull(account.getEncryptedQuestion());
        assertNull(account.getEncryptedAnswer());
        assertTrue(Authentication.authenticate("pw1", context));
    }

    @Test
    public void loginWithPassword() {
        passwordAccount("anna", "pw1", null, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The username label ends with a space followed by the stored name.
        assertTrue(text(activity, R.id.textViewUserName).endsWith(" anna"));

        // An empty password and then a wrong one both give the wrong-password toast, start nothing
        // and keep the screen open.
        click(activity, R.id.buttonLogin);
        assertToast(R.string.wrong_password);
        type(activity, R.id.editTextPassword, "pw2");
        click(activity, R.id.buttonLogin);
        assertToast(R.string.wrong_password);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        type(activity, R.id.editTextPassword, "pw1");
        click(activity, R.id.buttonLogin);
        assertStarted(activity, BaseListActivity.class);
    }

    @Test
    public void forgotPasswordGivesANewOne() {
        passwordAccount("anna", "pw1", "pet?", "rex");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.forgot_passwd);
        // The popup shows the stored question decrypted, and a wrong answer gets the wrong-answer
        // toast.
        assertEquals("pet?", text(popup(), R.id.labelFirstOption));
        type(popup(), R.id.editText_forgot_passwd_answer, "max");
        click(popup(), R.id.accept);
        assertToast(R.string.wrong_answer);

        // With the right answer, the latest popup shows a newly generated password in
        // labelFirstOption under the yourpswis message.
        click(activity, R.id.forgot_passwd);
        type(popup(), R.id.editText_forgot_passwd_answer, "rex");
        click(popup(), R.id.accept);
        String newPassword = text(popup(), R.id.labelFirstOption);
        assertEquals(context.getString(R.string.yourpswis), text(popup(), R.id.textMsgOption));

        // The old pw1 no longer works and the new password logs in. The security question survives
        // the reset.
        type(activity, R.id.editTextPassword, "pw1");
        click(activity, R.id.buttonLogin);
        assertToast(R.string.wrong_password);
        type(activity, R.id.editTextPassword, newPassword);
        click(activity, R.id.buttonLogin);
        assertStarted(activity, BaseListActivity.class);
        assertEquals("pet?", Crypt.decrypt(db().getAppAccount().getEncryptedQuestion()));
    }

    @Test
    public void forgotPasswordWithoutQuestionShowsTheNotice() {
        passwordAccount("anna", "pw1", null, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.forgot_passwd);
        // Without a stored question, the popup shows the securityquestion notice and the setup
        // label. Accept just closes it, and pw1 still authenticates.
        assertEquals(context.getString(R.string.securityquestion), text(popup(), R.id.textMsgOption));
        assertEquals(context.getString(R.string.setup), text(popup(), R.id.labelFirstOption));
        click(popup(), R.id.accept);
        assertFalse(popupWindow().isShowing());
        assertTrue(Authentication.authenticate("pw1", context));
    }

    @Test
    public void fingerprintAccountCreateAndLogin() {
        // With hardware, permission and one enrolled finger, the sign-up screen shows only the
        // biometric container: the password container and the create button are gone.
        ShadowFingerprintManager fingerprint = fingerprint(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.container_pwd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_new_account_create).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerBiometricLogin).getVisibility());
        type(activity, R.id.editText_new_account_username, "anna");
        // The fingerprint button opens a dialog. The shadow's success callback then creates the
        // account with LOGIN_TYPE_FINGERPRINT and closes the dialog.
        click(activity, R.id.biometric_fingerprint);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        fingerprint.authenticationSucceeds();
        assertStarted(activity, BaseListActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LoginActivity.LOGIN_TYPE_FINGERPRINT, db().getAppAccount().getLoginType());
        assertEquals("anna", db().getAppAccount().getUsername());

        // A second start finds the fingerprint account. The login screen then hides the password
        // field, the login button and the forgot link, and has no showKeyboard view.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.containerLoginPwd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.forgot_passwd).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.biometric_containerLogin).getVisibility());
        assertNull(activity.findViewById(R.id.showKeyboard));
        click(activity, R.id.biometric_fingerprintLogin);
        // A failed scan gives the biometric_failure toast and starts nothing; a second try that
        // succeeds logs in.
        fingerprint.authenticationFails();
        assertToast(R.string.biometric_failure);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.biometric_fingerprintLogin);
        fingerprint.authenticationSucceeds();
        assertStarted(activity, BaseListActivity.class);
    }

    @Test
    public void fingerprintPromptRefusals() {
        // Hardware is present but no finger is enrolled, so the fingerprint button only shows the
        // not-available toast.
        ShadowFingerprintManager fingerprint = fingerprint(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.editText_new_account_username, "anna");
        click(activity, R.id.biometric_fingerprint);
        assertToast(R.string.biometric_error_fingerprint_not_available);

        // With a finger enrolled but the permission denied, the permission toast appears instead.
        fingerprint.setDefaultFingerprints(1);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        click(activity, R.id.biometric_fingerprint);
        assertToast(R.string.biometric_error_permission_not_granted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // With the permission back, the prompt opens. Its negative button closes it without a new
        // toast, without starting a screen and without creating an account. The toast count taken
        // before the click shows that no toast was added.
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.biometric_fingerprint);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(prompt.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(db().getAppAccount());
    }

    @Test
    public void keyboardTypeIsKeptForTheNextStart() {
        passwordAccount("anna", "pw1", null, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new password account starts with the text-password input type.
        assertEquals(TEXT_PWD, ((EditText) activity.findViewById(R.id.editTextPassword)).getInputType());
        chooseKeyboard(activity, R.id.numericKeyboard);
        assertEquals(NUMBER_PWD, ((EditText) activity.findViewById(R.id.editTextPassword)).getInputType());

        // A fresh activity still has the numeric type, so the choice is kept across starts.
        // Switching back to alphanumeric is kept the same way.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(NUMBER_PWD, ((EditText) activity.findViewById(R.id.editTextPassword)).getInputType());
        chooseKeyboard(activity, R.id.alphanumericKeyboard);
        assertEquals(TEXT_PWD, ((EditText) activity.findViewById(R.id.editTextPassword)).getInputType());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(TEXT_PWD, ((EditText) activity.findViewById(R.id.editTextPassword)).getInputType());
    }

    /** A password account as LoginActivity creates it (key, salted hash, encrypted question/answer). */
    static void passwordAccount(String user, String password, String question, String answer) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The key is created before Crypt.encrypt runs on the question and answer. Its checked
            // exception is rethrown as AssertionError, so callers need no throws clause.
            Crypt.createNewKey(context);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One fresh salt goes both into the password hash and into the stored row. A null question
        // or answer is passed to Crypt.encrypt as it is.
        byte[] salt = Authentication.generateSalt();
        DBController.getInstance(context).createAppAccount(user, Authentication.getEncryptedText(password, salt),
                Crypt.encrypt(question), Crypt.encrypt(answer), salt, LoginActivity.LOGIN_TYPE_PWD);
    }

    /** Fingerprint hardware with (or without) one enrolled finger, and the permission granted. */
    static ShadowFingerprintManager fingerprint(boolean enrolled) {
        Context context = RuntimeEnvironment.getApplication();
        // Permission is granted here, so callers only need to deny it when testing the refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprint = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        // enrolled sets one default fingerprint or none. The returned shadow lets the test fire
        // success or failure.
        fingerprint.setDefaultFingerprints(enrolled ? 1 : 0);
        return fingerprint;
    }

    /** Opens the toolbar's keyboard item and picks an entry of the popup menu it anchors. */
    private static void chooseKeyboard(Activity activity, int item) {
        // The keyboard toolbar item anchors a popup menu. Its entries sit in the first ListView
        // inside the latest PopupWindow's content, and the entry whose MenuItem id matches item is
        // clicked by position.
        activity.findViewById(R.id.showKeyboard).performClick();
        TestSupport.waitFor(() -> true);
        ListView list = findList(popupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item)
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
        }
    }

    /**
     * Depth-first search for the first ListView under view; it returns null if there is none. The
     * root must be a ListView or a ViewGroup, or the cast fails. ListView is itself a ViewGroup,
     * so the child check also lets a nested list be returned.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView list = findList(group.getChildAt(i));
                if (list != null)
                    return list;
            }
        }
        return null;
    }

    /** The latest dialog, which must be showing (the app's dialogs are androidx AlertDialogs). */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String title(AlertDialog dialog) {
        // The title is read from appcompat's alertTitle view, where androidx AlertDialog shows its
        // title.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Types the password into the shown password dialog (login_from_stop) and presses OK. */
    static void answer(String password) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.login_from_stop)).setText(password);
        // The positive button submits the password, and a waitFor with a condition that is already
        // true follows, as in click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    static DBController db() {
        return DBController.getInstance(RuntimeEnvironment.getApplication());
    }

    static PopupWindow popupWindow() {
        // This is the most recent PopupWindow shown anywhere in the application, not one tied to a
        // given activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View popup() {
        return popupWindow().getContentView();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so the assertion also fails
        // for a view with no listener. After the click, TestSupport.waitFor runs with a condition
        // that is already true.
        assertTrue(root.findViewById(id).performClick());
        TestSupport.waitFor(() -> true);
    }

    static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void assertToast(int id) {
        // Only the latest toast's text is compared with the string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the Task work, then checks the screen started cls and closed itself. */
    static void assertStarted(Activity activity, Class<?> cls) {
        // peek leaves the intent in place so the wait can poll for it. getNextStartedActivity then
        // removes it, so later checks see only newer starts.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The login screen must also finish itself after starting the next one.
        assertTrue(activity.isFinishing());
    }
}
