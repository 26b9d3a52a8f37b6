/*
 * Decides at startup whether an app account exists and shows either a login screen or an
 * account-creation screen, then moves to BaseListActivity once the user is in. Login takes either
 * a password checked by Authentication or a fingerprint prompt from BiometricManager. Creation
 * takes a username plus either a password with an optional security question or a fingerprint, and
 * writes the account through createAccount on a Task. onCreate fills the activity fields, and
 * which of them are non-null tells later handlers which layout is active. Every successful path
 * stores "logged" as true in the "logged" preferences before starting the list screen and
 * finishing this one.
 */
package mypass.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import mypass.datasource.AppAccount;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.biometric.BiometricCallback;
import mypass.utilities.biometric.BiometricManager;
import mypass.utilities.biometric.BiometricUtils;
import mypass.utilities.crypt.Authentication;
import mypass.utilities.crypt.Crypt;

/**
 * Both layouts share the toolbar menu, so onCreateOptionsMenu and showKeyboardOptions act on
 * whichever password field the current layout assigned.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Login type codes are stored with the account by createAccount and read back in onCreate and
     * onCreateOptionsMenu to choose between the password form and the fingerprint prompt.
     */
    public static final int LOGIN_TYPE_PWD = 1;
    public static final int LOGIN_TYPE_FINGERPRINT = 2;
    /**
     * username and password_new_account are assigned only on the new-account layout and password
     * only on the login layout, so the others stay null; showKeyboardOptions relies on
     * password_new_account being null to know the login layout is shown.
     */
    private EditText username, password, password_new_account;
    /**
     * Assigned only on the new-account layout; it anchors the security-details popup opened from
     * the password dialog.
     */
    private RelativeLayout parent;
    /**
     * Null when no account is stored; otherwise the login handlers read the username, login type
     * and encrypted recovery data from it.
     */
    private AppAccount appAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored account alone decides which layout is inflated, so a null result always leads
        // to the creation screen.
        DBController dbController = DBController.getInstance(this);
        appAccount = dbController.getAppAccount();

        if (appAccount != null) {
            setContentView(R.layout.login);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setTitle(R.string.app_name);

            TextView textViewUserName = findViewById(R.id.textViewUserName);
            // append keeps the label text from the layout and adds the stored username after a
            // space.
            textViewUserName.append(" "+appAccount.getUsername());

            password = findViewById(R.id.editTextPassword);
            Button login = findViewById(R.id.buttonLogin);
            RelativeLayout toggleBtn = findViewById(R.id.container_toggle);
            TextView forgotPwd = findViewById(R.id.forgot_passwd);

            // The saved keyboard preference is applied as the input type, so the login field opens
            // with the keyboard the user last picked from the menu.
            int keyboardType = Utilities.getLoginKeyboardType(this);
            password.setInputType(keyboardType);

            forgotPwd.setOnClickListener(view -> showPopupForgotPassword(login));

            toggleBtn.setOnClickListener(e -> Utilities.setPasswordInputType(password));
            login.setOnClickListener(view -> {
                // An empty field is rejected here with the wrong-password toast, without calling
                // Authentication.
                if(!password.getText().toString().isEmpty())
                    login(this, password.getText().toString(), LOGIN_TYPE_PWD);
                else {
                    Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                }
            });

            // For fingerprint accounts the password form, login button and forgot-password link
            // are hidden, because createAccount stores no password hash for them. Only the
            // biometric button remains, and it passes true so that a success logs in rather than
            // creating an account.
            int loginType = appAccount.getLoginType();
            if(loginType == LOGIN_TYPE_FINGERPRINT) {
                forgotPwd.setVisibility(View.GONE);
                findViewById(R.id.containerLoginPwd).setVisibility(View.GONE);
                login.setVisibility(View.GONE);
                findViewById(R.id.biometric_containerLogin).setVisibility(View.VISIBLE);
                LinearLayout biometric = findViewById(R.id.biometric_fingerprintLogin);
                biometric.setOnClickListener(view -> {
                    doBiometricAuthentication(true);
                });
            }

        }
        else {
            setContentView(R.layout.new_account);
            parent = findViewById(R.id.containerViews);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setTitle(R.string.app_name);

            username = findViewById(R.id.editText_new_account_username);
            password_new_account = findViewById(R.id.editText_new_account_password);

            Button create = findViewById(R.id.button_new_account_create);
            RelativeLayout toggleBtn = findViewById(R.id.container_toggle);
            toggleBtn.setOnClickListener(e -> Utilities.setPasswordInputType(password_new_account));
            // Both fields must be non-empty before the security-details popup opens; the account
            // itself is only created from that popup's buttons.
            create.setOnClickListener(view -> {
                String enteredUsername = username.getText().toString();
                String enteredPassword = password_new_account.getText().toString();

                if(!enteredUsername.isEmpty() && !enteredPassword.isEmpty())
                    showPopupGetSecurityDetails(create, enteredUsername, enteredPassword);
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_username_password), Toast.LENGTH_LONG).show();
                }
            });

            // On API 23 and above with fingerprint hardware, the password entry and create button
            // are hidden and the user picks between a fingerprint account and a password dialog;
            // otherwise the plain username and password form stays as inflated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (BiometricUtils.isHardwareSupported(this)) {
                    findViewById(R.id.container_pwd).setVisibility(View.GONE);
                    findViewById(R.id.containerBiometricLogin).setVisibility(View.VISIBLE);
                    create.setVisibility(View.GONE);

                    LinearLayout setPwd = findViewById(R.id.biometric_pwd);
                    LinearLayout biometric = findViewById(R.id.biometric_fingerprint);
                    biometric.setOnClickListener(view -> {
                        doBiometricAuthentication(false);
                    });

                    setPwd.setOnClickListener(view -> {
                        showPopupSetPassword();
                    });


                }
            }


        }

    }

    /**
     * Opens the list screen after a successful check; loginActivity is used only as the Intent's
     * context. For LOGIN_TYPE_FINGERPRINT enteredPwd is null, because the biometric callback
     * passes null and the password branch is skipped.
     */
    private void login(LoginActivity loginActivity, String enteredPwd, int loginType) {
        // A password login must authenticate first; other login types go straight through
        if (loginType == LOGIN_TYPE_PWD && !Authentication.authenticate(enteredPwd, getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
        } else {
            // The "logged" flag is written before the new activity starts; finish removes this
            // screen so Back does not return to it.
            SharedPreferences log = getSharedPreferences("logged", MODE_PRIVATE);
            SharedPreferences.Editor editor = log.edit();
            editor.putBoolean("logged", true);
            editor.apply();

            Intent intent = new Intent(loginActivity, BaseListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the account through a Task given four lambdas. The first shows the overlay and
     * progress bar. The second creates the key and the database row. The third hides the progress
     * and opens the list. The fourth hides it and shows a generic error dialog. question and
     * answer are null when the user skipped the security popup, and password is null for
     * fingerprint accounts.
     */
    private void createAccount(String username, String password, String question, String answer, int loginType){
        // Creating a new Task object to run the account creation in the background
        try (Task task = new Task()) {
            // The try-with-resources block closes the Task as soon as execute returns and the
            // block exits.
            task.execute(() -> {
                // UI changes have to be made on the main UI thread
                runOnUiThread(() -> {
                    // DisplayProgress bar to indicate the onProgress of creating a new account
                    findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                });

            }, () -> {
                // Creating a new key for encrypting the data that will be stored in DB
                try {
                    // The key is created before Crypt.encrypt runs on the question and answer
                    // below. A failure is rethrown unchecked, which ends this step before any
                    // account row or logged flag is written.
                    Crypt.createNewKey(this);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e.getCause());
                }

                // Creating account after successfully creating a key
                DBController dbController = DBController.getInstance(this);

                // If we are logging from Password, we need to take extra steps like hashing the password
                byte[] salt;
                if (loginType == LOGIN_TYPE_PWD) {
                    // A fresh salt is generated for each account and passed to createAppAccount
                    // together with the hash computed from it.
                    salt = Authentication.generateSalt();
                    byte[] hashedPassword = Authentication.getEncryptedText(password, salt);

                    String encryptedQuestion = Crypt.encrypt(question);
                    String encryptedAnswer = Crypt.encrypt(answer);

                    dbController.createAppAccount(username, hashedPassword, encryptedQuestion, encryptedAnswer, salt, LOGIN_TYPE_PWD);
                } else {
                    // Fingerprint accounts store no password, salt or recovery data, which is why
                    // onCreate hides the password form and the forgot-password link for them.
                    dbController.createAppAccount(username, null, null, null, null, LOGIN_TYPE_FINGERPRINT);
                }

                // Because the flag is set at the end of this step, it is saved only when key and
                // row creation did not throw.
                SharedPreferences log = getSharedPreferences("logged", MODE_PRIVATE);
                SharedPreferences.Editor editor = log.edit();
                editor.putBoolean("logged", true);
                editor.apply();

            }, () -> {
                // Starting again from the UI thread
                runOnUiThread(() -> {
                    // Hiding the visibility of the progress bar
                    findViewById(R.id.overlay).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // Toasting success message
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.account_created), Toast.LENGTH_SHORT).show();
                    // Switching activity to BaseListActivity
                    Intent intent = new Intent(getApplicationContext(), BaseListActivity.class);
                    startActivity(intent);
                    finish();
                });

            }, () -> runOnUiThread(() -> {
                // The error step undoes the overlay and progress bar shown by the first step
                // before the dialog appears, so the form is usable again.
                findViewById(R.id.overlay).setVisibility(View.GONE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utilities.showInfoDialog(this, getString(R.string.error_lbl), getString(R.string.generic_error));
            }));
        }
    }

    /**
     * Starts password recovery: the stored question is decrypted and shown, the typed answer is
     * compared with the decrypted stored answer, and a match leads to showPopupNewPassword. When
     * decryption yields null, the user only gets the notice from showPopupAddSecurityDetails.
     */
    private void showPopupForgotPassword(Button login) {
        String question = Crypt.decrypt(appAccount.getEncryptedQuestion());
        if (question == null) {
            showPopupAddSecurityDetails(login);
        } else {
            //Display metrics are needed to display popup window centered
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_window_forgot_passwd, null);
            // Full screen width in pixels and a height matching the parent make the popup cover
            // the screen; setFocusable lets its EditText receive the keyboard.
            final PopupWindow popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.MATCH_PARENT);

            popupWindow.setFocusable(true);

            Button accept = popupView.findViewById(R.id.accept);
            Button dismiss = popupView.findViewById(R.id.dismiss);
            TextView questionTextView = popupView.findViewById(R.id.labelFirstOption);
            EditText answer = popupView.findViewById(R.id.editText_forgot_passwd_answer);

            questionTextView.setText(question);
            // The popup is dismissed first, so every outcome, including a wrong or empty answer,
            // closes it and the user must tap the link again to retry.
            accept.setOnClickListener(view -> {
                popupWindow.dismiss();
                String enteredAnswer = answer.getText().toString();
                // Empty answers are refused before anything is decrypted; otherwise the match uses
                // String.equals, so it is exact and case-sensitive.
                if (enteredAnswer.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_answer), Toast.LENGTH_SHORT).show();
                } else if (!Crypt.decrypt(appAccount.getEncryptedAnswer()).equals(enteredAnswer)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_answer), Toast.LENGTH_SHORT).show();
                } else {
                    showPopupNewPassword(login);
                }
            });
            dismiss.setOnClickListener(view -> popupWindow.dismiss());

            popupWindow.showAtLocation(login, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Collects an optional security question and answer before creating a password account from
     * the already checked username and password. Accept requires both fields; if either is empty
     * it only shows a toast, and the user must press create again. Dismiss skips recovery and
     * creates the account with null question and answer.
     */
    private void showPopupGetSecurityDetails(View create, String username, String password){
        //Display metrics are needed to display popup window centered
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_window, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setFocusable(true);

        Button dismiss = popupView.findViewById(R.id.dismiss);
        Button accept = popupView.findViewById(R.id.accept);
        EditText newQuestion = popupView.findViewById(R.id.editText_forgot_passwd_question);
        EditText newAnswer = popupView.findViewById(R.id.editText_forgot_passwd_answer);

        popupWindow.showAtLocation(create, Gravity.CENTER, 0, 0);
        accept.setOnClickListener(view -> {
            popupWindow.dismiss();
            String enteredAnswer = newAnswer.getText().toString();
            String enteredQuestion = newQuestion.getText().toString();
            if (enteredQuestion.isEmpty() || enteredAnswer.isEmpty())
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterQA), Toast.LENGTH_SHORT).show();
            else {
                createAccount(username, password, enteredQuestion, enteredAnswer, LOGIN_TYPE_PWD);
            }
        });

        dismiss.setOnClickListener(view -> {
            popupWindow.dismiss();
            createAccount(username, password, null, null, LOGIN_TYPE_PWD);
        });

    }

    /**
     * Replaces the forgotten password with a generated one and displays it. updateAppAccount
     * writes the new hash, salt and login type as soon as this method runs, before the user
     * presses accept, and passes the existing username and encrypted question and answer back
     * unchanged.
     */
    private void showPopupNewPassword(Button login){
        //Display metrics are needed to display popup window
        Resources r = getResources();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // The popup takes about five sixths of the screen: for a width of 1080 pixels, 540 + 360 =
        // 900 pixels, with integer division rounding each part down.
        width = width/2 + width/3;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_window_show_passw, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        Button accept = popupView.findViewById(R.id.accept);
        TextView textviewPassword = popupView.findViewById(R.id.labelFirstOption);
        TextView text = popupView.findViewById(R.id.textMsgOption);
        text.setText(r.getString(R.string.yourpswis));
        String password = Authentication.generateRandomPassword();
        textviewPassword.setText(password);

        DBController dbController = DBController.getInstance(this);
        String username = appAccount.getUsername();
        String question = appAccount.getEncryptedQuestion();
        String answer = appAccount.getEncryptedAnswer();
        byte[] salt = Authentication.generateSalt();
        byte[] hashedPassword = Authentication.getEncryptedText(password, salt);
        dbController.updateAppAccount(username, hashedPassword, salt, question, answer, username, LOGIN_TYPE_PWD);

        // Accept logs the user straight in with the same "logged" flag and screen switch as login,
        // without asking for the new password.
        accept.setOnClickListener(view -> {
            popupWindow.dismiss();

            SharedPreferences log = getSharedPreferences("logged", MODE_PRIVATE);
            SharedPreferences.Editor editor = log.edit();
            editor.putBoolean("logged", true);
            editor.apply();

            Intent intent = new Intent(this, BaseListActivity.class);
            startActivity(intent);
            finish();
        });

        popupWindow.showAtLocation(login, Gravity.CENTER, 0, 0);
    }

    /**
     * Shown from the forgot-password link when no question can be read. It reuses the
     * show-password layout to display a security-question notice and setup text, and accept only
     * closes it, so recovery cannot continue from here.
     */
    private void showPopupAddSecurityDetails(Button login) {
        //Display metrics are needed to display popup window centered
        Resources r = getResources();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        width = width/2 + width/3;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_window_show_passw, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        Button accept = popupView.findViewById(R.id.accept);
        TextView textView = popupView.findViewById(R.id.labelFirstOption);
        TextView text = popupView.findViewById(R.id.textMsgOption);
        text.setText(r.getString(R.string.securityquestion));
        textView.setText(r.getString(R.string.setup));

        accept.setOnClickListener(view -> popupWindow.dismiss());
        popupWindow.showAtLocation(login, Gravity.CENTER, 0, 0);
    }

    /**
     * For fingerprint accounts the keyboard-type item is hidden because no password field is
     * visible; on the creation screen appAccount is null, so the item always stays.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keyboard, menu);
        if(appAccount!= null && appAccount.getLoginType() == LOGIN_TYPE_FINGERPRINT) {
            MenuItem keyboardOptions = menu.findItem(R.id.showKeyboard);
            keyboardOptions.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Always reports the item as handled, whatever the super call returned.
        if (item.getItemId() == R.id.showKeyboard) showKeyboardOptions();
        return true;
    }

    /**
     * Switches the active password field between a text and a numeric password keyboard and saves
     * the choice, so onCreate and showPopupSetPassword open with it next time. The field is chosen
     * by whether password_new_account is null, that is, whether the creation layout was inflated.
     */
    private void showKeyboardOptions() {
        PopupMenu popupMenu;
        popupMenu = new PopupMenu(this, findViewById(R.id.showKeyboard));

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.alphanumericKeyboard) {
                if(password_new_account == null) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Placing the cursor after the existing text keeps further typing appended
                    // once the input type has changed.
                    password.setSelection(password.getText().length());
                }
                else{
                    password_new_account.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password_new_account.setSelection(password_new_account.getText().length());
                }
                // 2 is saved for the alphanumeric choice and 1 for the numeric one;
                // showPopupSetPassword saves the same values.
                Utilities.setLoginKeyboardType(2, this);
                return true;
            }
            else if (menuItem.getItemId() == R.id.numericKeyboard) {
                if(password_new_account == null){
                    password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    password.setSelection(password.getText().length());
                }
                else{
                    password_new_account.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    password_new_account.setSelection(password_new_account.getText().length());
                }
                Utilities.setLoginKeyboardType(1, this);
                return true;
            }
            // Any other item is left unhandled.
            return false;
        });
        popupMenu.inflate(R.menu.popup_menu_keyboard);
        popupMenu.show();

    }

    /**
     * Password path of the creation screen on fingerprint-capable devices. A dialog takes the
     * password, with the same visibility toggle and keyboard menu as the main screen. Its positive
     * button continues to showPopupGetSecurityDetails with the username typed on the main layout,
     * anchored on parent because the create button is hidden in this mode.
     */
    private void showPopupSetPassword(){
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        @SuppressLint("InflateParams") View view = layoutInflaterAndroid.inflate(R.layout.login_from_stop, null);
        final EditText password = view.findViewById(R.id.login_from_stop);
        RelativeLayout toggleBtn = view.findViewById(R.id.container_toggle);
        RelativeLayout keyboard = view.findViewById(R.id.keyboard);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        int keyboardType = Utilities.getLoginKeyboardType(this);
        password.setInputType(keyboardType);

        toggleBtn.setOnClickListener(e -> Utilities.setPasswordInputType(password));

        keyboard.setOnClickListener(e -> {
            PopupMenu popupMenu;
            popupMenu = new PopupMenu(this, keyboard);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.alphanumericKeyboard) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setSelection(password.getText().length());
                    Utilities.setLoginKeyboardType(2, this);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.numericKeyboard) {
                    password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    password.setSelection(password.getText().length());
                    Utilities.setLoginKeyboardType(1, this);
                    return true;
                }
                return false;
            });
            popupMenu.inflate(R.menu.popup_menu_keyboard);
            popupMenu.show();
        });

        alertDialogBuilderUserInput.setTitle(R.string.enter_password);
        alertDialogBuilderUserInput.setCancelable(true);
        alertDialogBuilderUserInput.setView(view);

        alertDialogBuilderUserInput
                .setPositiveButton(R.string.create_account, (dialogBox, id) -> {
                    String enteredPassword = password.getText().toString();
                    String enteredUsername = username.getText().toString();

                    // Both the dialog password and the main-screen username must be present;
                    // otherwise only a toast is shown, and the dialog has already closed on the
                    // button press.
                    if(!enteredUsername.isEmpty() && !enteredPassword.isEmpty())
                        showPopupGetSecurityDetails(parent, enteredUsername, enteredPassword);
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_username_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel,
                        (dialogBox, id) -> dialogBox.dismiss());

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Shows a biometric prompt built by BiometricManager and routes the result. With login true, a
     * success signs in directly; with false, it creates a fingerprint account for the username on
     * the creation screen. Failures and errors only show a toast, and cancelling does nothing, so
     * the user stays on the current screen.
     */
    private void doBiometricAuthentication(boolean login) {
        BiometricCallback biometricCallback = new BiometricCallback() {

            @Override
            public void onBiometricAuthenticationNotAvailable() {
                Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_fingerprint_not_available), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBiometricAuthenticationPermissionNotGranted() {
                Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_permission_not_granted), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationFailed() {
                Toast.makeText(getApplicationContext(), getString(R.string.biometric_failure), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationCancelled() {
            }

            @Override
            public void onAuthenticationSuccessful() {
                if(login) {
                    login(LoginActivity.this, null, LOGIN_TYPE_FINGERPRINT);
                }
                else {
                    String enteredUsername = username.getText().toString();
                    // The username is checked only after the fingerprint succeeds, so an empty
                    // field means typing it and scanning again.
                    if (enteredUsername.isEmpty())
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_username), Toast.LENGTH_LONG).show();
                    else {
                        createAccount(enteredUsername, null, null, null, LOGIN_TYPE_FINGERPRINT);
                    }
                }

            }

            @Override
            public void onAuthenticationError() {
                Toast.makeText(getApplicationContext(), getString(R.string.biometric_failure), Toast.LENGTH_LONG).show();
            }

        };

        // The builder only sets the prompt's texts; the callback above receives the outcome once
        // authenticate is called.
        BiometricManager mBiometricManager = new BiometricManager.BiometricBuilder(LoginActivity.this)
                .setTitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        //start authentication and checking
        mBiometricManager.authenticate(biometricCallback);

    }

}
