/*
 * Builds a form for a new account, note, computer or other element, chosen by the "accounttype"
 * intent extra (0 when absent), and stores it through DBController. onCreate sets the title and
 * calls setLayouts, which wires the password toggle or note area and the generate, add-field and
 * save buttons. Custom fields fill three label and input slots in order through getFieldName's
 * dialog and setFieldName, counted in numFields. Saving first checks the title and the password or
 * note. It then gives a Task four runnables: show progress, encrypt and insert, then either flag
 * the type's list as changed in SharedPreferences and finish, or show an error dialog.
 */
package mypass.controller.creation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import mypass.controller.BaseActivity;
import mypass.controller.R;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.crypt.Crypt;

/**
 * Screen for creating a new account, note, computer or other element
 */
public class NewElementAccountActivity extends BaseActivity {

    /**
     * Selects the layout, title and storage: 0 account, 1 note, 2 computer, 3 other. Values above
     * 3 still get the generic title and type 3's change flag in postExecute, but no insert runs.
     */
    private int accountType;

    /**
     * Label and input of each custom-field slot; a pair is looked up only when setFieldName fills
     * that slot, so any slot not yet added stays null.
     */
    private TextView fieldName1, fieldName2, fieldName3;
    private EditText field1, field2, field3;
    /**
     * Views swapped by showViews and hideViews: the app bar and scrollable form on one side, the
     * hideView cover on the other.
     */
    private AppBarLayout toolbar;
    private RelativeLayout hideView;
    private ScrollView scrollView;

    /**
     * Count of custom fields added so far; setFieldName uses it to pick the next slot, so 0 means
     * none are shown yet.
     */
    private int numFields = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_element_account);

        //Get intent data
        accountType = getIntent().getIntExtra("accounttype", 0);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBarLayout);
        hideView = findViewById(R.id.hideView);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Types 0 and 1 get their own titles; 2, 3 and any other value share the generic
        // new-element title.
        if (accountType == 0) {
            setTitle(R.string.new_account);
        } else if (accountType == 1) {
            setTitle(R.string.new_note);
        } else {
            setTitle(R.string.new_element);
        }
        //this will enable back button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow goes through onBackPressed so it gets the same slide animation as
        // the back key.
        myToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Must follow setContentView, since setLayouts looks up views from this layout.
        setLayouts();
    }

    /**
     * Add name and EditText to field
     *
     * @param fieldName name of field
     */
    private void setFieldName(String fieldName) {
        // Null comes from toUpperCaseFirstLetter when the dialog input was empty; no slot is used
        // and numFields stays the same.
        if (fieldName == null) {
            Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
        } else {
            // Slots fill in order: numFields 0 gives slot 1, 1 gives slot 2, and 2 or more gives
            // slot 3. The name becomes both label and hint. Example: adding "pin" then "code"
            // shows Pin and Code in slots 1 and 2 and leaves numFields at 2.
            if (numFields == 0) {
                fieldName1 = findViewById(R.id.textView_field1);
                field1 = findViewById(R.id.editText_field1);
                fieldName1.setVisibility(View.VISIBLE);
                field1.setVisibility(View.VISIBLE);
                fieldName1.setText(fieldName);
                field1.setHint(fieldName);
            } else if (numFields == 1) {
                fieldName2 = findViewById(R.id.textView_field2);
                field2 = findViewById(R.id.editText_field2);
                fieldName2.setVisibility(View.VISIBLE);
                field2.setVisibility(View.VISIBLE);
                fieldName2.setText(fieldName);
                field2.setHint(fieldName);
            } else {
                fieldName3 = findViewById(R.id.textView_field3);
                field3 = findViewById(R.id.editText_field3);
                fieldName3.setVisibility(View.VISIBLE);
                field3.setVisibility(View.VISIBLE);
                fieldName3.setText(fieldName);
                field3.setHint(fieldName);

                // Once the third slot is used, the add-field layout is hidden.
                findViewById(R.id.layout_addField).setVisibility(View.GONE);
            }
            numFields++;
        }
    }

    /**
     * Set first letter to uppercase
     *
     * @param value input value
     * @return string with first letter in uppercase
     */
    private static String toUpperCaseFirstLetter(String value) {
        // Empty input returns null, not an empty string, which setFieldName reports as an error.
        // Otherwise only the first character changes: "bank" gives "Bank", and "Bank" stays as is.
        // toUpperCase uses the default locale.
        return value.isEmpty() ?
                null
                :
                value.substring(0, 1).toUpperCase() + value.substring(1, value.length());
    }

    /**
     * Set layouts onclicklisteners, etc
     */
    private void setLayouts() {

        // Looked up once; the listeners below capture these locals, so save reads their text at
        // click time.
        EditText descriptionEditText = findViewById(R.id.editText_description),
                accountEditText = findViewById(R.id.editText_Account), titleEditText = findViewById(R.id.editText_title),
                websiteEditText = findViewById(R.id.editText_website),
                usernameEditText = findViewById(R.id.editText_Username);
        // The save listener reads each slot's name from the TextView setFieldName assigned. An
        // unfilled slot's name and value both go as null, and a value is read only when
        // Utilities.notEmpty accepts its name.
        Button buttonSave = findViewById(R.id.buttonSaveNewElement);

        RelativeLayout containerTogglePwd = findViewById(R.id.container_toggle);

        EditText passwordEditText = findViewById(R.id.editText_description_password), noteEditText = findViewById(R.id.editText_note);

        // Notes hide the password header and show the note area, and save reads the note instead.
        // Every other type gets the visibility toggle.
        if (accountType != 1) {
            //Set togglevisibility listeners
            containerTogglePwd.setOnClickListener(v -> {
                // Only the visible-password type switches to masked text; any other type, the
                // layout's initial one included, switches to visible.
                if (passwordEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                passwordEditText.setSelection(passwordEditText.getText().length());
            });
        } else {
            findViewById(R.id.head_password).setVisibility(View.GONE);
            findViewById(R.id.new_element_note).setVisibility(View.VISIBLE);
        }

        //Set save listener
        buttonSave.setOnClickListener(v -> {

                    //Get field names
                    String fieldName1Value = fieldName1 == null ? null : fieldName1.getText().toString(),
                            fieldName2Value = fieldName2 == null ? null : fieldName2.getText().toString(),
                            fieldName3Value = fieldName3 == null ? null : fieldName3.getText().toString();

                    //Get field1 value
                    String field1Value = Utilities.notEmpty(fieldName1Value) ? field1.getText().toString() : null;

                    //Get field2 value
                    String field2Value = Utilities.notEmpty(fieldName2Value) ? field2.getText().toString() : null;

                    //Get field3 value
                    String field3Value = Utilities.notEmpty(fieldName3Value) ? field3.getText().toString() : null;

                    // Holds the password for every type but 1, or the note text for type 1;
                    // saveAccount rejects it when empty.
                    String descriptionPassword;
                    if (accountType != 1)
                        descriptionPassword = passwordEditText.getText().toString();
                    else {
                        descriptionPassword = noteEditText.getText().toString();
                    }



                    // Passes the activity, which the dialogs use as their context and
                    // the background steps use to read accountType.
                    saveAccount(NewElementAccountActivity.this,
                            titleEditText.getText().toString(),
                            descriptionEditText.getText().toString(),
                            accountEditText.getText().toString(),
                            websiteEditText.getText().toString(),
                            usernameEditText.getText().toString(),
                            descriptionPassword,
                            field1Value,
                            field2Value,
                            field3Value,
                            fieldName1Value,
                            fieldName2Value,
                            fieldName3Value);
                }
        );

        //Set add field listener
        findViewById(R.id.add_field).setOnClickListener(v -> getFieldName());

        // Fills the password field with a generated value. For notes the value is not stored,
        // because save reads the note field.
        Button generate = findViewById(R.id.generatePwd);
        generate.setOnClickListener(v -> {
            passwordEditText.setText(Crypt.generatePwd());
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide animation applies to this screen closing.
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    /**
     * Shows the app bar and form and hides the cover; hideViews below does the reverse and
     * overrides BaseActivity's hook.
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

    /**
     * Save the account
     *
     * @param title             title of account
     * @param description       description
     * @param account           account
     * @param website           website
     * @param username          username
     * @param field1            field1
     * @param field2            field2
     * @param field3            field3
     * @param fieldName1        fieldName1
     * @param fieldName2        fieldName2
     * @param fieldName3        fieldName3
     * @param descriptionPwd    descriptionPwd
     */
    private void saveAccount(NewElementAccountActivity activity, String title, String description, String account, String website, String username, String descriptionPwd, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // The message for an empty second value depends on type: enter a note for 1, enter a
        // password otherwise.
        int pwdEmpty = accountType == 1 ? R.string.enter_a_note : R.string.enter_a_password;
        // Title is checked first, so each tap shows at most one dialog, and nothing is saved until
        // both checks pass.
        if (title.isEmpty()) {
            // The OK listener does nothing extra; tapping the button closes the dialog on its own.
            new AlertDialog.Builder(activity).setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setTitle("Info")
                    .setMessage(R.string.enter_a_title)
                    .create()
                    .show();
        } else if (descriptionPwd.isEmpty()) {
            new AlertDialog.Builder(activity).setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setTitle("Info")
                    .setMessage(pwdEmpty)
                    .create()
                    .show();
        } else {
            // try-with-resources closes the Task as soon as execute returns, after all four
            // runnables are handed over.
            try (Task dbThread = new Task()){
                // One progress dialog shared by three runnables: preExecute shows it, and the
                // success and error runnables dismiss it.
                ProgressDialog progress = new ProgressDialog(activity);

                Runnable preExecute = () -> {
                    progress.setMessage(getString(R.string.progress_loading));
                    progress.setCancelable(false);
                    progress.show();
                };

                // Wrapped in runOnUiThread so the dismiss, toast and finish run on the UI thread
                // whichever thread Task calls this from.
                Runnable postExecute = () -> runOnUiThread(() -> {
                    progress.dismiss();
                    // The toast uses the title as typed, while the stored title is capitalized:
                    // typing "bank" shows "bank" followed by the saved string and stores "Bank".
                    Toast.makeText(getApplicationContext(), title + " " + activity.getResources().getString(R.string.saved) , Toast.LENGTH_LONG).show();
                    //Notify changes
                    SharedPreferences sharedPref;
                    SharedPreferences.Editor editor;
                    // Each branch writes true under a key named like its preferences file. apply
                    // writes in the background, so finish does not wait for it.
                    if (activity.accountType == 1) {
                        sharedPref = getSharedPreferences("changesnotes", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("changesnotes", true);
                    } else if (activity.accountType == 0) {
                        sharedPref = getSharedPreferences("changesaccount", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("changesaccount", true);
                    } else if(activity.accountType == 2){
                        sharedPref = getSharedPreferences("changescomp", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("changescomp", true);
                    } else {
                        sharedPref = getSharedPreferences("changesothres", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("changesothres", true);
                    }
                    editor.apply();

                    finish();
                });

                // The error dialog's OK finishes the screen, so the typed input is not kept for
                // another try.
                Runnable errorExecute = () -> runOnUiThread(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(activity).setPositiveButton("OK", (dialog, which) -> finish())
                            .setTitle(R.string.error_lbl)
                            .setMessage(R.string.generic_error)
                            .create()
                            .show();
                });

                // Encrypts the password or note, the three custom values, description, account and
                // username. Title, website and the field names are passed without encryption, and
                // only the title is capitalized.
                Runnable insertFunction = () -> {
                    String encryptedDescriptionPwd = Crypt.encrypt(descriptionPwd);

                    //Encrypt all values
                    String encryptedField1 = Crypt.encrypt(field1);
                    String encryptedField2 = Crypt.encrypt(field2);
                    String encryptedField3 = Crypt.encrypt(field3);

                    String encryptedDescription = Crypt.encrypt(description);
                    String encryptedAccount = Crypt.encrypt(account);
                    String encryptedUsername = Crypt.encrypt(username);

                    // Inside a lambda, this is the activity, since lambdas do not bind their own
                    // this.
                    DBController dbController = DBController.getInstance(this);
                    // Each case passes the same twelve arguments in the same order; only the
                    // insert method differs.
                    switch (activity.accountType) {
                        case 0:
                            dbController.insertNewDataAccounts(toUpperCaseFirstLetter(title), encryptedDescription, encryptedAccount, website, encryptedUsername, encryptedDescriptionPwd, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                            break;
                        case 1:
                            dbController.insertNewDataNotes(toUpperCaseFirstLetter(title), encryptedDescription, encryptedAccount, website, encryptedUsername, encryptedDescriptionPwd, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                            break;
                        case 2:
                            dbController.insertNewDataComputer(toUpperCaseFirstLetter(title), encryptedDescription, encryptedAccount, website, encryptedUsername, encryptedDescriptionPwd, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                            break;
                        case 3:
                            dbController.insertNewDataOthers(toUpperCaseFirstLetter(title), encryptedDescription, encryptedAccount, website, encryptedUsername, encryptedDescriptionPwd, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                            break;
                    }
                };

                //Execute task
                dbThread.execute(preExecute, insertFunction, postExecute, errorExecute);
            } catch (Exception e) {
                // rethrow never returns. Writing throw in front lets the compiler treat this
                // branch as ending without a return, while the caught exception propagates as it
                // was.
                throw rethrow(e);
            }
        }
    }

    /**
     * Get name of new field
     */
    private void getFieldName() {
        // The new field's name is typed into this EditText, placed in a vertical LinearLayout so
        // it can take margins inside the dialog.
        final EditText fieldNameEditText = new EditText(this);

        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are left, top, right and bottom: 16, 8, 16 and 10 dp, converted to pixels.
        layoutParams.setMargins(Utilities.dpToPx(16), Utilities.dpToPx(8), Utilities.dpToPx(16), Utilities.dpToPx(10));
        fieldNameEditText.setLayoutParams(layoutParams);
        parentLayout.addView(fieldNameEditText, layoutParams);

        // Not cancelable, so only OK or Cancel closes it. OK capitalizes the text and passes it
        // on, and empty text ends as the error toast in setFieldName.
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2).setTitle(R.string.field_name).setCancelable(false).setView(parentLayout).setPositiveButton(R.string.ok, (dialog, which) -> {
            String fieldName = toUpperCaseFirstLetter(fieldNameEditText.getText().toString());
            setFieldName(fieldName);
            dialog.dismiss();
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            // closes dialog
            dialog.dismiss();
        }).show();
    }

    /**
     * Rethrows any exception unchanged, checked ones included, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At a call site with no declared checked exception, T is inferred as RuntimeException.
        // The cast is erased, so any Throwable is thrown as it is.
        throw (T) thrown;
    }
}
