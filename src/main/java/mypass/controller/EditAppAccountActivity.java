/*
 * Lets the holder of the app's own account change its username, master password and recovery
 * question and answer. onCreate loads the stored username, decrypts the stored question and answer
 * into the form, and calls askPassword, whose prompt cannot be cancelled. setDecryptedPassword
 * checks each entry with Authentication.authenticate and reopens the prompt under a wrong-password
 * title until one passes, then puts that password into the form. After confirmation, saveChange
 * derives the stored password bytes from the form's password with a fresh salt, encrypts question
 * and answer with KeyManagement, and writes everything through updateAppAccount.
 */
package mypass.controller;

import android.os.Bundle;
import android.text.InputType;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mypass.datasource.DBController;
import mypass.utilities.Authentication;
import mypass.utilities.KeyManagement;

public class EditAppAccountActivity extends BaseActivity implements View.OnClickListener {

    private EditText username, password, question, answer;
    private RelativeLayout hideView;
    private NestedScrollView scrollView;
    private AppBarLayout toolbar;
    /**
     * Username as last saved: read from the database in onCreate, handed to updateAppAccount
     * together with the new name, and replaced by the new name after each save so a later save in
     * the same session passes the current one.
     */
    private String user_temp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account);
        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);
        Toolbar editToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(editToolbar);
        setTitle(R.string.edit_account);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        editToolbar.setNavigationOnClickListener(view -> onBackPressed());
        username = findViewById(R.id.editText_account_user);
        password = findViewById(R.id.editText_account_edit_password);
        question = findViewById(R.id.editAccount_question);
        answer = findViewById(R.id.editAccount_answer);
        FloatingActionButton floatingButton = findViewById(R.id.fab_edit_account_save);
        RelativeLayout toggle = findViewById(R.id.container_toggle);
        floatingButton.setOnClickListener(this);
        toggle.setOnClickListener(this);
        DBController dbController = DBController.getInstance(this);
        user_temp = dbController.getUserName();
        String encrypted_question = dbController.getEncryptedQuestion();
        String encrypted_answer = dbController.getEncryptedAnswer();
        username.setText(user_temp);
        // A null from decryption leaves the box empty instead of setting null text.
        String tmp = KeyManagement.decrypt(encrypted_question);
        if (tmp != null)
            question.setText(tmp);
        tmp = KeyManagement.decrypt(encrypted_answer);
        if (tmp != null)
            answer.setText(tmp);
        // Until this prompt accepts the master password, the password box stays empty.
        askPassword(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container_toggle:
                // Switches between the input types visible text password and text password,
                // then moves the cursor back to the end, which the type change would
                // otherwise reset.
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Placing the cursor at the end after the input type change keeps typing from
                // starting elsewhere in the text.
                password.setSelection(password.getText().length());
                break;
            case R.id.fab_edit_account_save:
                saveChange();
                break;
        }
    }

    /**
     * code 0 gives the first prompt its normal title and any other value the wrong-password title;
     * each call inflates and shows a new dialog.
     */
    private void askPassword(int code) {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.login_from_stop, null);
        final EditText passw = v.findViewById(R.id.login_from_stop);
        RelativeLayout togglePass = v.findViewById(R.id.container_toggle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setView(v);
        // Not cancelable, so back and outside touches cannot skip the check.
        builder.setCancelable(false);
        // Same visible/hidden toggle as in onClick, applied to the prompt's own field.
        togglePass.setOnClickListener(view -> {
            if (passw.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                passw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                passw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            passw.setSelection(passw.getText().length());
        });
        if (code == 0)
            builder.setTitle(R.string.enter_password);
        else
            builder.setTitle(R.string.wrong_password);
        // setDecryptedPassword may open the next prompt before this one is dismissed, so a wrong
        // entry briefly stacks a new dialog over the old one.
        builder.setPositiveButton(R.string.ok, (di, j) -> {
            setDecryptedPassword(passw.getText().toString());
            di.dismiss();
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Empty input and a failed authentication both reopen the prompt with code 1, so the only way
     * out is a password that Authentication.authenticate accepts.
     */
    private void setDecryptedPassword(String pass) {
        if (pass.isEmpty()) {
            askPassword(1);
        } else {
            if (Authentication.authenticate(pass, getApplicationContext())) {
                password.setText(pass);
            } else {
                askPassword(1);
            }
        }
    }

    private void saveChange() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        builder.setTitle(R.string.save_changes);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, (di, j) -> {
            // An empty password could never be entered at the prompt again, so it is not saved.
            if (password.getText().toString().isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.enter_username_password, Toast.LENGTH_LONG).show();
                return;
            }
            // A new salt is generated on every save and stored alongside the derived bytes, so the
            // saved password and its salt always change together.
            byte[] tmpsalt = Authentication.generateSalt();
            byte[] encrypted_password = Authentication.getEncryptedText(password.getText().toString(), tmpsalt);
            String encrypted_question = KeyManagement.encrypt(question.getText().toString());
            String encrypted_answer = KeyManagement.encrypt(answer.getText().toString());
            DBController dbController = DBController.getInstance(this);
            // The database write runs directly on the main thread inside the dialog callback,
            // unlike the io-thread write in the entry editor.
            dbController.updateAppAccount(username.getText().toString(), encrypted_password, tmpsalt, encrypted_question, encrypted_answer, user_temp);
            // Updated only after the write so the next save passes the name that is now stored.
            user_temp = username.getText().toString();
            Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
            di.dismiss();
        });
        builder.setNegativeButton(R.string.no, (di, j) -> di.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
