/*
 * Builds a form for a new banking element and stores it through DBController's banking insert.
 * onCreate sets the layout and title, then setLayouts wires the password and safety-code toggles
 * and the save button, and addFieldsListener wires the add-field button. Custom fields fill three
 * slots in order through getFieldName's dialog and setFieldName, counted in numFields. Saving
 * requires a title and a password, then gives a Task four runnables: show progress, encrypt and
 * insert, then either set the "changesbanking" flag and finish, or show an error dialog that
 * closes the screen.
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
 * Screen for creating a new banking element
 */
public class NewElementBankingActivity extends BaseActivity {

    /**
     * Label and input of each custom-field slot, assigned only when setFieldName fills it, so
     * unused slots stay null.
     */
    private TextView fieldName1, fieldName2, fieldName3;
    private EditText field1, field2, field3;
    /**
     * Swapped by showViews and hideViews: app bar and form against the hideView cover.
     */
    private AppBarLayout toolbar;
    private RelativeLayout hideView;
    private ScrollView scrollView;
    /**
     * Custom fields added so far; 0, 1 and 2 or more select slots 1, 2 and 3 in setFieldName.
     */
    private int numFields = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_element_banking);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBarLayout);
        hideView = findViewById(R.id.hideView);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Every banking element gets the generic new-element title.
        setTitle(R.string.new_element);
        //this will enable back button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow reuses onBackPressed so it gets the slide animation too.
        myToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Both run after setContentView, since they look up views in this layout.
        setLayouts();
        addFieldsListener();

    }

    /**
     * Set layouts onclicklisteners, etc
     */
    private void setLayouts() {

        // Found once and captured by the listeners, so save reads the current text of each at
        // click time.
        EditText cardNumberEditText = findViewById(R.id.editText_credit_card_number),
                ibanEditText = findViewById(R.id.editText_credit_card_iban),
                swiftEditText = findViewById(R.id.editText_credit_card_swift),
                bicEditText = findViewById(R.id.editText_credit_card_bic),
                descriptionEditText = findViewById(R.id.editText_description),
                accountEditText = findViewById(R.id.editText_Account),
                passwordEditText = findViewById(R.id.editText_description_password),
                safetyCodeEditText = findViewById(R.id.editText_credit_card_safety_code),
                titleEditText = findViewById(R.id.editText_title),
                websiteEditText = findViewById(R.id.editText_website),
                usernameEditText = findViewById(R.id.editText_Username);
        Button buttonSave = findViewById(R.id.buttonSaveNewElement);

        RelativeLayout containerTogglePwd = findViewById(R.id.container_toggle);

        RelativeLayout containerToggleSafetyCode = findViewById(R.id.container_toggle_safety_code);

        //Set togglevisibility listeners
        containerTogglePwd.setOnClickListener(v -> {
            // Number input shows the digits and masked text hides them. Any type other than
            // TYPE_CLASS_NUMBER, the initial one included, switches to number.
            if (passwordEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // Puts the cursor back at the end, since changing the input type can move it.
            passwordEditText.setSelection(passwordEditText.getText().length());
        });

        //Set togglevisibility listeners
        containerToggleSafetyCode.setOnClickListener(v -> {
            // Same two-state toggle as the password, for the safety code.
            if (safetyCodeEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                safetyCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                safetyCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            safetyCodeEditText.setSelection(safetyCodeEditText.getText().length());
        });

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

                    // The argument order must match saveAccount: password, safety code, card
                    // number, IBAN, SWIFT, BIC, then the custom values and their names. A custom
                    // value is null when its slot was never filled.
                    saveAccount(NewElementBankingActivity.this,
                            titleEditText.getText().toString(),
                            descriptionEditText.getText().toString(),
                            accountEditText.getText().toString(),
                            websiteEditText.getText().toString(),
                            usernameEditText.getText().toString(),
                            passwordEditText.getText().toString(),
                            safetyCodeEditText.getText().toString(),
                            cardNumberEditText.getText().toString(),
                            ibanEditText.getText().toString(),
                            swiftEditText.getText().toString(),
                            bicEditText.getText().toString(),
                            field1Value,
                            field2Value,
                            field3Value,
                            fieldName1Value,
                            fieldName2Value,
                            fieldName3Value);
                }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    /**
     * Shows the app bar and form and hides the cover; hideViews undoes this and overrides
     * BaseActivity's hook.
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
     * @param descriptionPwd    descriptionPwd
     * @param safetyCode        safetyCode
     * @param field1            field1
     * @param field2            field2
     * @param field3            field3
     * @param fieldName1        fieldName1
     * @param fieldName2        fieldName2
     * @param fieldName3        fieldName3
     * @param creditCardNumber  creditCardNumber
     * @param creditCardIban    creditCardIban
     * @param creditCardSwift   creditCardSwift
     * @param creditCardBic     creditCardBic
     */
    private void saveAccount(NewElementBankingActivity activity, String title, String description, String account, String website, String username, String descriptionPwd, String safetyCode, String creditCardNumber, String creditCardIban, String creditCardSwift, String creditCardBic, String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3) {
        // Title is checked before the password, so one tap shows at most one dialog and saves
        // nothing until both are non-empty.
        if (title.isEmpty()) {
            // Empty OK listener; the button click closes the dialog by itself.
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
                    .setMessage(R.string.enter_a_pin)
                    .create()
                    .show();
        } else {
            // The Task is closed by try-with-resources once execute has returned with the
            // runnables.
            try (Task dbThread = new Task()) {

                // Shown by preExecute and dismissed by whichever of the success or error runnables
                // runs.
                ProgressDialog progress = new ProgressDialog(activity);

                Runnable preExecute = () -> {
                    progress.setMessage(getString(R.string.progress_loading));
                    progress.setCancelable(false);
                    progress.show();
                };

                // runOnUiThread keeps the dismiss, toast and finish on the UI thread whichever
                // thread Task uses.
                Runnable postExecute = () -> runOnUiThread(() -> {
                    progress.dismiss();
                    // Shows the title as typed; only the stored copy gets its first letter
                    // capitalized.
                    Toast.makeText(getApplicationContext(), title + " " + activity.getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();

                    // File and key share the name "changesbanking"; apply queues the write, and
                    // finish follows without waiting.
                    SharedPreferences sharedPref = getSharedPreferences("changesbanking", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("changesbanking", true);
                    editor.apply();

                    finish();
                });

                // On failure the error dialog's OK finishes the screen, so the typed values are
                // lost.
                Runnable errorExecute = () -> runOnUiThread(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(activity).setPositiveButton("OK", (dialog, which) -> finish())
                            .setTitle(R.string.error_lbl)
                            .setMessage(R.string.generic_error)
                            .create()
                            .show();
                });

                // Encrypts card number, password, safety code, IBAN, custom values, description,
                // account and username. Title, website, BIC, SWIFT and the field names go as plain
                // text.
                Runnable insertFunction = () -> {
                    //Encrypt all values
                    String encryptedCardNumber = Crypt.encrypt(creditCardNumber);
                    String encryptedDescriptionPwd = Crypt.encrypt(descriptionPwd);
                    String encryptedSafetyCode = Crypt.encrypt(safetyCode);
                    String encryptedCreditCardIban = Crypt.encrypt(creditCardIban);
                    String encryptedField1 = Crypt.encrypt(field1);
                    String encryptedField2 = Crypt.encrypt(field2);
                    String encryptedField3 = Crypt.encrypt(field3);
                    String encryptedDescription = Crypt.encrypt(description);
                    String encryptedAccount = Crypt.encrypt(account);
                    String encryptedUsername = Crypt.encrypt(username);

                    // this is the activity; lambdas take the enclosing instance.
                    DBController dbController = DBController.getInstance(this);
                    dbController.insertNewDataBanking(toUpperCaseFirstLetter(title), encryptedDescription, encryptedAccount, website, encryptedUsername, encryptedDescriptionPwd, encryptedSafetyCode, encryptedCardNumber, encryptedCreditCardIban, creditCardBic, creditCardSwift, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                };

                //Execute task
                dbThread.execute(preExecute, insertFunction, postExecute, errorExecute);
            } catch (Exception e) {
                throw rethrow(e);
            }
        }
    }

    /**
     * Add a field
     */
    private void addFieldsListener() {
        // Every tap opens the name dialog; the slot is filled only after OK.
        findViewById(R.id.add_field).setOnClickListener(v -> getFieldName());
    }

    /**
     * Add name and EditText to field
     *
     * @param fieldName name of field
     */
    private void setFieldName(String fieldName) {
        // Null means the dialog text was empty; no slot is used and numFields stays the same.
        if (fieldName == null) {
            Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
        } else {
            // The name is both label and hint. Example: naming fields "branch", "office" and
            // "notes" fills slots 1 to 3 with Branch, Office and Notes.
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

                // After the third slot is used, the add-field layout is hidden.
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
        // Empty input yields null, not "", which setFieldName reports. Otherwise only the first
        // character is uppercased in the default locale: "iban" gives "Iban".
        return value.isEmpty() ?
                null
                :
                value.substring(0, 1).toUpperCase() + value.substring(1, value.length());
    }

    /**
     * Get name of new field
     */
    private void getFieldName() {
        // Single text input for the new field's name, wrapped in a vertical LinearLayout to carry
        // margins.
        final EditText fieldNameEditText = new EditText(this);

        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left, top, right and bottom margins of 16, 8, 16 and 10 dp, converted to pixels.
        layoutParams.setMargins(Utilities.dpToPx(16), Utilities.dpToPx(8), Utilities.dpToPx(16), Utilities.dpToPx(10));
        fieldNameEditText.setLayoutParams(layoutParams);
        parentLayout.addView(fieldNameEditText, layoutParams);

        // Not cancelable, so only OK or Cancel closes it. OK capitalizes the text and hands it to
        // setFieldName.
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
        // Erasure removes the cast, and T is inferred as RuntimeException at the call, so any
        // Throwable passes through unchanged.
        throw (T) thrown;
    }
}
