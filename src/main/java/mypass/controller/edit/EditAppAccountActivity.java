/*
 * Lets the user edit the app's own login account: its username, and whether it unlocks with a
 * password plus security question and answer (login type 1) or with biometrics (login type 2).
 * onCreate binds the views and calls setData, which loads the stored AppAccount through the shared
 * Task and decrypts the question and answer for type 1. It then fills the form, and for type 1
 * keeps asking for the current password until Authentication accepts it. The radio buttons switch
 * modes, and the fingerprint choice is confirmed by a biometric prompt. Saving, from the button or
 * when leaving with a changed login type, writes the account through DBController on the same Task
 * and records the new type in currentLoginType.
 */
package mypass.controller.edit;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import mypass.controller.BaseActivity;
import mypass.controller.R;
import mypass.datasource.AppAccount;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.biometric.BiometricCallback;
import mypass.utilities.biometric.BiometricManager;
import mypass.utilities.crypt.Authentication;
import mypass.utilities.crypt.Crypt;

public class EditAppAccountActivity extends BaseActivity implements View.OnClickListener {

    private EditText username, password, question, answer;
    /**
     * Username as last loaded or saved; it is passed to updateAppAccount next to the new username
     * and replaced by it after each write.
     */
    private String user_temp;
    private MaterialRadioButton switchFingerprint, switchPwd;
    private ProgressBar progressBar;
    private RelativeLayout overlay;
    private NestedScrollView scrollView;
    private AppBarLayout toolbar;
    private RelativeLayout hideView;

    /**
     * One Task instance runs both the initial load and every save, and is closed in onDestroy.
     */
    private final Task task = new Task(true);

    /**
     * Login type as loaded or last saved; -1 until setData has read the account, which makes
     * isLoginTypeChanged report no change.
     */
    private int currentLoginType = -1;

    /**
     * Null until loadData reads it; stays null if DBController throws, which the UI step turns
     * into an error toast.
     */
    private AppAccount appAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account);

        switchFingerprint = findViewById(R.id.rbFingerprint);

        switchPwd = findViewById(R.id.rbPwd);

        progressBar = findViewById(R.id.progressBar);
        // Raised to the front of their parents so the spinner and overlay draw over the form while
        // a task runs.
        progressBar.bringToFront();

        overlay = findViewById(R.id.overlay);
        overlay.bringToFront();

        scrollView = findViewById(R.id.scrollViewElements);

        toolbar = findViewById(R.id.appBar);

        hideView = findViewById(R.id.hideView);

        final Toolbar editToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(editToolbar);

        setTitle(R.string.edit_account);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Up navigation goes through onBackPressed, so the unsaved-login-type check also covers
        // the toolbar arrow.
        editToolbar.setNavigationOnClickListener(v -> onBackPressed());

        username = findViewById(R.id.editText_account_user);

        password = findViewById(R.id.editText_account_edit_password);

        question = findViewById(R.id.editAccount_question);

        answer = findViewById(R.id.editAccount_answer);

        FloatingActionButton save = findViewById(R.id.fab_edit_account_save);
        RelativeLayout containerTogglePwd = findViewById(R.id.container_toggle);
        save.setOnClickListener(this);
        containerTogglePwd.setOnClickListener(this);

        // Fill all editText
        setData();
    }

    /**
     * Reacts only to a button that is now checked: rbPwd reveals the password container,
     * rbFingerprint starts the biometric prompt, whose failure paths switch the choice back to
     * rbPwd.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((MaterialRadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.rbPwd:
                if (checked) {
                    findViewById(R.id.containerPwd).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rbFingerprint:
                if (checked)
                    doBiometricAuthentication();
                break;
        }
    }

    // Dialog di controllo password
    private void askPassword(int status) {
        // status 0 gives the first-prompt title and any other value the wrong-password title; the
        // dialog cannot be cancelled and has only OK, so it closes only by passing its text to
        // setDecryptedPassword.
        View v = getLayoutInflater().inflate(R.layout.login_from_stop, null);
        final EditText editText = v.findViewById(R.id.login_from_stop);
        final RelativeLayout toggle = v.findViewById(R.id.container_toggle);
        // Only LoginActivity joins the layout's keyboard control; here it is hidden, as in Utilities.login.
        v.findViewById(R.id.keyboard).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(EditAppAccountActivity.this, R.style.MyAlertDialogStyle);
        builder.setView(v);
        builder.setCancelable(false);
        // Flips between visible and masked input; any type other than exactly the visible-password
        // variation counts as masked.
        toggle.setOnClickListener(v1 -> {
            if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            // Puts the cursor back at the end of the text after the input type change.
            editText.setSelection(editText.getText().length());
        });
        if (status == 0)
            builder.setTitle(R.string.enter_password);
        else builder.setTitle(R.string.wrong_password);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            setDecryptedPassword(editText.getText().toString());
            dialog.dismiss();
        });
        builder.show();
    }

    private void setDecryptedPassword(final String text_password) {
        // An empty entry, or one Authentication.authenticate rejects, reopens the dialog with the
        // wrong-password title; only an accepted password is copied into the password field, so a
        // later save re-hashes that same text unless it is edited.
        if (!text_password.isEmpty()) {
            if (Authentication.authenticate(text_password, getApplicationContext())) {
                password.setText(text_password);
            } else
                askPassword(1);
        } else
            askPassword(1);
    }

    private void setData() {

        // Runs through the task; the UI work is posted with runOnUiThread because the views are
        // touched from inside this runnable.
        final Runnable loadData = () -> {
            final String[] tmp_str = new String[3]; // question/answer
            try {
                appAccount = DBController.getInstance(this).getAppAccount();
                currentLoginType = appAccount.getLoginType();

                // The question and answer are stored encrypted only for type 1, so type 2 leaves
                // tmp_str empty.
                if (appAccount.getLoginType() == 1) {
                    tmp_str[0] = Crypt.decrypt(appAccount.getEncryptedQuestion());
                    tmp_str[1] = Crypt.decrypt(appAccount.getEncryptedAnswer());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block updates the screen whether or not loading threw. If appAccount
                // was read but decrypt failed, tmp_str holds nulls and the fields are set to ""
                // instead.
                runOnUiThread(() -> {
                    dismissProgressBar();
                    if (appAccount != null) {
                        // Set Email or username
                        findViewById(R.id.containerViews).setVisibility(View.VISIBLE);
                        user_temp = appAccount.getUsername();
                        username.setText(user_temp);
                        if (appAccount.getLoginType() == 1) {
                            question.setText(tmp_str[0] == null ? "" : tmp_str[0]);
                            answer.setText(tmp_str[1] == null ? "" : tmp_str[1]);
                            switchPwd.setChecked(true);
                            // Type 1 asks for the current password at once, so the password field
                            // holds a verified value before any save.
                            askPassword(0);
                        } else {
                            switchFingerprint.setChecked(true);
                            findViewById(R.id.containerPwd).setVisibility(View.GONE);
                        }
                    } else
                        Toast.makeText(getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                });
            }
        };

        // The first runnable shows the progress bar, and loadData later hides it in its finally
        // step.
        task.execute(() -> runOnUiThread(this::showProgressBar), loadData);
    }

    private boolean isLoginTypeChanged() {
        // Compares the checked radio button with the stored type, e.g. stored 1 with fingerprint
        // checked gives true; -1 (nothing loaded) always gives false.
        if (currentLoginType != -1) {
            if (switchPwd.isChecked() && currentLoginType == 2)
                return true;
            if (switchFingerprint.isChecked() && currentLoginType == 1)
                return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        task.close();
    }

    @Override
    public void onBackPressed() {
        // Only a changed login type triggers the prompt; an edited username alone leaves without
        // asking.
        if (isLoginTypeChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditAppAccountActivity.this, R.style.MyAlertDialogStyle2);
            builder.setTitle(R.string.save_changes);
            builder.setMessage(R.string.save_changes_exit);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                String password_str = password.getText().toString();
                String username_str = username.getText().toString();
                String question_str = question.getText().toString();
                String answer_str = answer.getText().toString();
                // Password mode needs both a password and a username; fingerprint mode saves even
                // with both empty.
                if (!switchPwd.isChecked() || (!password_str.isEmpty() && !username_str.isEmpty())) {
                    saveChangesTask(password_str, username_str, question_str, answer_str, switchFingerprint.isChecked(), true);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.enter_username_password, Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                dialog.dismiss();
                // Calls the superclass directly so this override's check is not run again.
                EditAppAccountActivity.super.onBackPressed();
                overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
            });
            builder.show();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
        }
    }

    /**
     * Shows the form and toolbar and hides the hideView cover; hideViews below does the reverse.
     */
    public void showViews() {
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    @Override
    public void hideViews() {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_toggle:
                // Same visible/masked toggle as in the password dialog, applied to the form's
                // password field.
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                password.setSelection(password.getText().length());
                break;
            case R.id.fab_edit_account_save:
                saveChange();
                break;
        }
    }

    /**
     * Asks for confirmation, then runs the same input check as onBackPressed before handing the
     * values to saveChangesTask without leaving the screen.
     */
    private void saveChange() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditAppAccountActivity.this, R.style.MyAlertDialogStyle2);
        builder.setTitle(R.string.save_changes);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            String password_str = password.getText().toString();
            String username_str = username.getText().toString();
            String question_str = question.getText().toString();
            String answer_str = answer.getText().toString();

            if (!switchPwd.isChecked() || (!password_str.isEmpty() && !username_str.isEmpty())) {
                saveChangesTask(password_str, username_str, question_str, answer_str, switchFingerprint.isChecked(), false);
                dialog.dismiss();
            } else {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.enter_username_password, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * isBiometric_active picks the stored login type; onBackPressed says whether to leave the
     * screen after a successful save.
     */
    private void saveChangesTask(final String password_str, final String username_str, final String question_str, final String answer_str, final boolean isBiometric_active, final boolean onBackPressed) {
        final Runnable action = () -> {
            byte[] salt, encryptedPassword;
            String eQuestion, eAnswer;
            DBController dbController = DBController.getInstance(this);
            if (!isBiometric_active) {
                // A new salt is made on every password save, so saving the same password twice
                // stores different encryptedPassword bytes.
                salt = Authentication.generateSalt();
                encryptedPassword = Authentication.getEncryptedText(password_str, salt);
                eQuestion = Crypt.encrypt(question_str);
                eAnswer = Crypt.encrypt(answer_str);

                // Save changes in db
                dbController.updateAppAccount(username_str, encryptedPassword, salt, eQuestion, eAnswer, user_temp, 1);
                // Set only after the write, so a failed save still counts as an unsaved change.
                currentLoginType = 1;
            } else {
                // Biometric mode stores no password, salt, question or answer.
                dbController.updateAppAccount(username_str, null, null, null, null, user_temp, 2);
                currentLoginType = 2;
            }
            // Later saves in the same session then pass the username just written.
            user_temp = username_str;
        };

        final Runnable onSuccess = () -> runOnUiThread(() -> {
            dismissProgressBar();
            Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
            if (onBackPressed) {
                // Leaves through the superclass directly, skipping the save-changes prompt, when
                // the save came from onBackPressed.
                EditAppAccountActivity.super.onBackPressed();
                overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
            }
        });

        final Runnable onError = () -> runOnUiThread(() -> {
            dismissProgressBar();
            Toast.makeText(getApplicationContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
        });
        // Same progress-bar start as setData; onSuccess and onError hide it and report the outcome
        // with a toast.
        task.execute(() -> runOnUiThread(this::showProgressBar), action, onSuccess, onError);
    }

    private void showProgressBar() {
        overlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgressBar() {
        overlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }


    // Fingerprint authentication
    private void doBiometricAuthentication() {
        // Every outcome except success puts the radio choice back on password, so the form never
        // stays in fingerprint mode without a passed prompt.
        new BiometricManager.BiometricBuilder(this)
                .setTitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.cancel))
                .build()
                .authenticate(new BiometricCallback() {
                    @Override
                    public void onBiometricAuthenticationNotAvailable() {
                        switchFingerprint.setChecked(false);
                        switchPwd.setChecked(true);

                        Utilities.showInfoDialog(EditAppAccountActivity.this, getString(R.string.biometric), getString(R.string.biometric_error_fingerprint_not_available));
                    }

                    @Override
                    public void onBiometricAuthenticationPermissionNotGranted() {
                        switchFingerprint.setChecked(false);
                        switchPwd.setChecked(true);

                        Utilities.showInfoDialog(EditAppAccountActivity.this, getString(R.string.login), getString(R.string.biometric_error_permission_not_granted));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        switchFingerprint.setChecked(false);
                        switchPwd.setChecked(true);
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        switchFingerprint.setChecked(false);
                        switchPwd.setChecked(true);
                    }

                    @Override
                    public void onAuthenticationSuccessful() {
                        // Success only hides the password container; the fingerprint button stays
                        // checked and the type is written when the user saves.
                        findViewById(R.id.containerPwd).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAuthenticationError() {
                        switchFingerprint.setChecked(false);
                        switchPwd.setChecked(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.biometric_failure), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
