/*
 * Builds the screen that creates a banking entry: card number, IBAN, BIC, SWIFT, PIN and safety
 * code, plus the shared title, description, account, website and username fields. Up to three
 * custom named fields can be added through getFieldName, toUpperCaseFirstLetter and setFieldName,
 * and their values and names are read only when Save is clicked. saveAccountToStorage requires a
 * title and a PIN. It then encrypts the sensitive values on an IO thread and calls
 * DBController.insertNewDataBanking, with a blocking progress dialog on the main thread. On
 * success it sets the "changesbanking" preference flag and finishes; on failure the error dialog's
 * OK also finishes.
 */
package mypass.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import mypass.datasource.DBController;
import mypass.utilities.KeyManagement;

public class NewElementBankingActivity extends BaseActivity{
    private ScrollView scrollView;
    private RelativeLayout hideView;
    private AppBarLayout toolbar;
    /**
     * Each of these stays null until the user adds that custom field, and a null slot is saved as
     * null.
     */
    private EditText field1, field2, field3;
    private TextView fieldName1, fieldName2, fieldName3;
    /**
     * Counts the custom fields added and selects the next slot; the add-field layout is hidden
     * once the third is filled.
     */
    private int numFields = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_element_banking);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBarLayout);
        hideView = findViewById(R.id.hideView);

        //TOOLBAR
        final Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        setTitle(R.string.new_element);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Going through onBackPressed gives the toolbar arrow the same slide animation as the back
        // key.
        tb.setNavigationOnClickListener(v -> onBackPressed());

        setLayouts();
        addFieldsListener();
    }

    private void setLayouts(){
        final EditText cardNumber = findViewById(R.id.editText_credit_card_number);
        final EditText iban = findViewById(R.id.editText_credit_card_iban);
        final EditText bic = findViewById(R.id.editText_credit_card_bic);
        final EditText swift = findViewById(R.id.editText_credit_card_swift);
        final EditText description = findViewById(R.id.editText_description);
        final EditText account = findViewById(R.id.editText_Account);
        final EditText pin = findViewById(R.id.editText_description_password);
        final EditText safetyCode = findViewById(R.id.editText_credit_card_safety_code);
        final EditText title = findViewById(R.id.editText_title);
        final EditText website = findViewById(R.id.editText_website);
        final EditText username = findViewById(R.id.editText_Username);
        final Button save = findViewById(R.id.buttonSaveNewElement);
        final RelativeLayout pinToggle = findViewById(R.id.container_toggle);
        final RelativeLayout safetyCodeToggle = findViewById(R.id.container_toggle_safety_code);

        // InputType.TYPE_CLASS_NUMBER is the value the else branch sets. Each click therefore
        // flips between masked text and visible digits.
        pinToggle.setOnClickListener(view -> {
            if(pin.getInputType() == InputType.TYPE_CLASS_NUMBER)
                pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else
                pin.setInputType(InputType.TYPE_CLASS_NUMBER);
            pin.setSelection(pin.getText().length());
        });

        // Works like the PIN toggle, for the safety code field.
        safetyCodeToggle.setOnClickListener(view -> {
            if(safetyCode.getInputType() == InputType.TYPE_CLASS_NUMBER)
                safetyCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else
                safetyCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Puts the caret back at the end after the input type changes.
            safetyCode.setSelection(safetyCode.getText().length());
        });

        // All values are read at click time; custom slots never added give null for both the value
        // and the name.
        save.setOnClickListener(view1 -> {
            final String f1 = field1 == null ? null : field1.getText().toString();
            final String f2 = field2 == null ? null : field2.getText().toString();
            final String f3 = field3 == null ? null : field3.getText().toString();
            final String n1 = fieldName1 == null ? null : fieldName1.getText().toString();
            final String n2 = fieldName2 == null ? null : fieldName2.getText().toString();
            final String n3 = fieldName3 == null ? null : fieldName3.getText().toString();

            // The order here is swift before bic, matching saveAccountToStorage's parameters.
            saveAccountToStorage(NewElementBankingActivity.this,
                    title.getText().toString(), description.getText().toString(), account.getText().toString(), website.getText().toString(), username.getText().toString(), pin.getText().toString(), safetyCode.getText().toString(), cardNumber.getText().toString(), iban.getText().toString(), swift.getText().toString(), bic.getText().toString(), f1, f2, f3, n1, n2, n3);
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    /**
     * Shows the toolbar and form and hides hideView; hideViews does the reverse.
     */
    public void showViews(){
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    @Override
    public void hideViews(){
        toolbar.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    private void saveAccountToStorage(final NewElementBankingActivity context,
                                      final String title,
                                      final String description, final String account, final String website, final String username, final String pin, final String safetyCode, final String cardNumber, final String iban, final String swift, final String bic,
                                      final String field1, final String field2, final String field3,
                                      final String fieldName1, final String fieldName2, final String fieldName3){
        // The title is checked before the PIN, and only the first missing one is reported; nothing
        // is saved then. Other banking values may be empty.
        if(title.isEmpty()){
            new AlertDialog.Builder(context)
                    .setPositiveButton("OK", (dialog, which) -> {
                        /*
                         * do nothing
                         * */
                    })
                    .setTitle("Info")
                    .setMessage(R.string.enter_a_title)
                    .create().show();
        } else if(pin.isEmpty()){
            new AlertDialog.Builder(context)
                    .setPositiveButton("OK", (dialog, which) -> {
                        /*
                         * do nothing
                         * */
                    }).setTitle("Info")
                    .setMessage(R.string.enter_a_pin)
                    .create().show();
        } else{
            // No item is ever emitted, only completion or an error. The body runs on
            // Schedulers.io() and the callbacks run on the main thread.
            Observable.<Integer>create(emitter -> {
                // Card number, PIN, safety code, IBAN, description, account, username and custom
                // values are encrypted. BIC, SWIFT, website, title and field names are stored as
                // entered.
                final String cardNumberC = KeyManagement.encrypt(cardNumber);
                final String pinC = KeyManagement.encrypt(pin);
                final String safetyCodeC = KeyManagement.encrypt(safetyCode);
                final String ibanC = KeyManagement.encrypt(iban);

                final String field1C = KeyManagement.encrypt(field1);
                final String field2C = KeyManagement.encrypt(field2);
                final String field3C = KeyManagement.encrypt(field3);
                final String descriptionC = KeyManagement.encrypt(description);
                final String accountC = KeyManagement.encrypt(account);
                final String usernameC = KeyManagement.encrypt(username);
                final DBController channel = DBController.getInstance(NewElementBankingActivity.this);

                // The title is non-empty here, so its first letter can be upper-cased safely. Note
                // that bic is passed before swift, the reverse of this method's own parameter
                // order.
                channel.insertNewDataBanking(
                        title.substring(0, 1).toUpperCase() + title.substring(1),
                        descriptionC, accountC, website, usernameC, pinC, safetyCodeC, cardNumberC, ibanC, bic, swift, field1C, field2C, field3C, fieldName1, fieldName2, fieldName3
                );
                emitter.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                private ProgressDialog progressDialog;

                @Override
                public void onSubscribe(Disposable d) {
                    // Created on the subscribing main thread; not cancelable, so the user waits
                    // for the save to finish.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.progress_loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void onNext(Integer value) {
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    // The generic error dialog closes the activity when OK is pressed, so the
                    // entered data is discarded.
                    new AlertDialog.Builder(context)
                            .setPositiveButton("OK", (dialog, which) -> NewElementBankingActivity.this.finish()).setTitle(R.string.error_lbl)
                            .setMessage(R.string.generic_error)
                            .create().show();
                }

                @Override
                public void onComplete() {
                    progressDialog.dismiss();
                    // The toast shows the title as typed, without the capitalisation applied when
                    // storing.
                    final String toastMessage = title + " " + context.getResources().getString(R.string.saved);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    // Marks banking data as changed, in a preferences file and under a key both
                    // named "changesbanking".
                    final SharedPreferences.Editor editor = getSharedPreferences("changesbanking", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changesbanking", true);
                    editor.apply();
                    NewElementBankingActivity.this.finish();
                }
            });
        }
    }

    private void addFieldsListener(){
        final RelativeLayout rl = findViewById(R.id.add_field);
        rl.setOnClickListener(view -> getFieldName());
    }

    private void setFieldName(String fieldName){
        // A null name comes from empty dialog input; it shows a toast and leaves numFields
        // unchanged.
        if(fieldName == null){
            Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
        } else{
            // Fills slot 1, 2 or 3 in order, using the name as both label and hint; for example,
            // two accepted names leave numFields at 2 and the next one fills slot 3.
            if(numFields == 0){
                fieldName1 = findViewById(R.id.textView_field1);
                field1 = findViewById(R.id.editText_field1);
                fieldName1.setVisibility(View.VISIBLE);
                field1.setVisibility(View.VISIBLE);
                fieldName1.setText(fieldName);
                field1.setHint(fieldName);
            } else if(numFields == 1){
                fieldName2 = findViewById(R.id.textView_field2);
                field2 = findViewById(R.id.editText_field2);
                fieldName2.setVisibility(View.VISIBLE);
                field2.setVisibility(View.VISIBLE);
                fieldName2.setText(fieldName);
                field2.setHint(fieldName);
            } else{
                fieldName3 = findViewById(R.id.textView_field3);
                field3 = findViewById(R.id.editText_field3);
                fieldName3.setVisibility(View.VISIBLE);
                field3.setVisibility(View.VISIBLE);
                fieldName3.setText(fieldName);
                field3.setHint(fieldName);
                findViewById(R.id.layout_addField).setVisibility(View.GONE);
            }
            numFields = numFields + 1;
        }
    }

    /**
     * Empty input gives null, which setFieldName reports as an error; otherwise only the first
     * character is upper-cased, so "note" becomes "Note".
     */
    private static String toUpperCaseFirstLetter(String lower){
        return lower.isEmpty() ? null : lower.substring(0, 1).toUpperCase() + lower.substring(1, lower.length());
    }

    /**
     * Non-cancelable prompt for a field name: OK passes the capitalised text on to setFieldName,
     * and Cancel only dismisses.
     */
    private void getFieldName(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        final EditText edittext = new EditText(this);
        alert.setTitle(R.string.field_name);
        alert.setCancelable(false);
        alert.setView(edittext);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            final String value = edittext.getText().toString();
            final String name = (toUpperCaseFirstLetter(value));
            setFieldName(name);
            dialog.dismiss();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }
}
