/*
 * Builds the screen that creates one stored entry. The "accounttype" intent extra picks the kind:
 * 0, 2 and 3 take a password and 1 takes a note. onCreate sets the title for the kind, then
 * setLayouts wires the password toggle and the save button, and addFieldsListener lets the user
 * add up to three custom named fields through getFieldName, toUpperCaseFirstLetter and
 * setFieldName. On save, the matching storage method checks the required inputs. It then encrypts
 * most values with KeyManagement on an IO thread and inserts them through DBController, while a
 * blocking progress dialog shows. On success it sets a per-kind SharedPreferences flag and
 * finishes.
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

public class NewElementAccountActivity extends BaseActivity{
    /**
     * Each of these stays null until the user adds that custom field, and the save handler reads
     * null as "slot not used".
     */
    private EditText field1, field2, field3;
    private TextView fieldName1, fieldName2, fieldName3;
    private ScrollView scrollView;
    private RelativeLayout hideView;
    private AppBarLayout toolbar;
    /**
     * Counts the custom fields added so far and picks which of the three slots setFieldName fills
     * next.
     */
    private int numFields = 0;
    private int accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_element_account);

        // A missing extra gives 0, so the screen then behaves as a new account.
        accountType = getIntent().getIntExtra("accounttype", 0);
        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBarLayout);
        hideView = findViewById(R.id.hideView);

        // TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Types 2 and 3 share the generic title, and only 0 and 1 get their own.
        if(accountType == 0)
            setTitle(R.string.new_account);
        else if(accountType == 1)
            setTitle(R.string.new_note);
        else
            setTitle(R.string.new_element);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Going through onBackPressed makes the toolbar arrow play the same slide animation as the
        // system back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        setLayouts();
        addFieldsListener();
    }

    private void addFieldsListener(){
        RelativeLayout addField = findViewById(R.id.add_field);
        addField.setOnClickListener(view -> getFieldName());
    }

    /**
     * A null name is what toUpperCaseFirstLetter returns for empty input, so the user gets a toast
     * and numFields does not change.
     */
    private void setFieldName(String fieldName){
        if(fieldName == null){
            Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Slots fill in order, and each fill looks up its views, shows them and uses the name as
        // both label and hint; for example, the first accepted name "Pin" fills slot 1 and
        // numFields becomes 1.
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
            // After the third slot is filled, the add-field layout is hidden.
            findViewById(R.id.layout_addField).setVisibility(View.GONE);
        }
        numFields = numFields + 1;
    }

    /**
     * Returns null for an empty string and otherwise upper-cases only the first character, so "pin
     * code" becomes "Pin code".
     */
    private static String toUpperCaseFirstLetter(String lower){
        return lower.isEmpty() ? null : lower.substring(0, 1).toUpperCase() + lower.substring(1, lower.length());
    }
    
    private void setLayouts(){
        EditText description = findViewById(R.id.editText_description);
        EditText account = findViewById(R.id.editText_Account);
        EditText title = findViewById(R.id.editText_title);
        EditText website = findViewById(R.id.editText_website);
        EditText username = findViewById(R.id.editText_Username);
        Button save = findViewById(R.id.buttonSaveNewElement);
        RelativeLayout passwordToggle = findViewById(R.id.container_toggle);
        EditText password = findViewById(R.id.editText_description_password);

        /*note*/
        EditText note = findViewById(R.id.editText_note);

        // Notes (type 1) hide the password block and show the note block instead; every other type
        // gets the show/hide password toggle.
        if(accountType != 1){
            passwordToggle.setOnClickListener(view -> {
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD alone is the value the else branch sets.
                // Each click therefore flips between masked and visible text.
                if(password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // Changing the input type can move the caret, so it is put back at the end of the
                // typed text.
                password.setSelection(password.getText().length());
            });
        } else {
            findViewById(R.id.head_password).setVisibility(View.GONE);
            findViewById(R.id.new_element_note).setVisibility(View.VISIBLE);
        }

        // All views are read when Save is clicked, so the values are the ones on screen at that
        // moment; custom values and names are null for slots that were never added.
        save.setOnClickListener(view1 -> {
            final String f1 = field1 == null ? null : field1.getText().toString();
            final String f2 = field2 == null ? null : field2.getText().toString();
            final String f3 = field3 == null ? null : field3.getText().toString();
            final String n1 = fieldName1 == null ? null : fieldName1.getText().toString();
            final String n2 = fieldName2 == null ? null : fieldName2.getText().toString();
            final String n3 = fieldName3 == null ? null : fieldName3.getText().toString();

            // The note branch passes the note text where the other branch passes the password.
            if(accountType != 1)
                saveAccountToStorage(NewElementAccountActivity.this, title.getText().toString(), description.getText().toString(), account.getText().toString(), website.getText().toString(), username.getText().toString(), password.getText().toString(), f1, f2, f3, n1, n2, n3);
            else
                saveNoteToStorage(NewElementAccountActivity.this, title.getText().toString(), description.getText().toString(), account.getText().toString(), website.getText().toString(), username.getText().toString(), note.getText().toString(), f1, f2, f3, n1, n2, n3);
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
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    // NOTE
    private void saveNoteToStorage(final NewElementAccountActivity context, final String title, final String description, final String account, final String website, final String username, final String note, final String field1, final String field2, final String field3, final String fieldName1, final String fieldName2, final String fieldName3){
        // Checks run in order, title first and then note, and only the first failing one shows its
        // info dialog; nothing is saved in either case.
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
        } else if(note.isEmpty()){
            new AlertDialog.Builder(context)
                    .setPositiveButton("OK", (dialog, which) -> {
                        /*
                         * do nothing
                         * */
                    })
                    .setTitle("Info")
                    .setMessage(R.string.enter_a_note)
                    .create().show();
        } else{
            // The Observable never emits an item, only completion or an error, so onNext stays
            // empty. The work runs on Schedulers.io() and the callbacks run on the main thread.
            Observable.<Integer>create(emitter -> {
                final String noteC = KeyManagement.encrypt(note);
                final String field1C = KeyManagement.encrypt(field1);
                final String field2C = KeyManagement.encrypt(field2);
                final String field3C = KeyManagement.encrypt(field3);
                final String descriptionC = KeyManagement.encrypt(description);
                final String accountC = KeyManagement.encrypt(account);
                final String usernameC = KeyManagement.encrypt(username);
                final DBController channel = DBController.getInstance(NewElementAccountActivity.this);
                // The title is known to be non-empty here, so substring(0, 1) is valid; it is
                // stored with its first letter upper-cased. The website, title and field names are
                // stored unencrypted, and everything else passes through KeyManagement.encrypt.
                channel.insertNewDataNotes(
                        title.substring(0, 1).toUpperCase() + title.substring(1),
                        descriptionC, accountC, website, usernameC, noteC,
                        field1C, field2C, field3C,
                        fieldName1, fieldName2, fieldName3
                );
                emitter.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                private ProgressDialog progressDialog;

                @Override
                public void onSubscribe(Disposable d) {
                    // This runs on the thread that called subscribe, which is the click handler's
                    // main thread. The dialog is not cancelable, so the user cannot act until the
                    // save ends.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.progress_loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void onNext(Integer integer) {
                }

                @Override
                public void onError(Throwable e) {
                    // On failure only a generic error is shown, and the activity stays open with
                    // the entered data.
                    progressDialog.dismiss();
                    new AlertDialog.Builder(context)
                            .setPositiveButton("OK", (dialog, which) -> {
                                /*
                                 * do nothing
                                 * */
                            })
                            .setTitle(R.string.error_lbl)
                            .setMessage(R.string.generic_error)
                            .create().show();
                }

                @Override
                public void onComplete() {
                    progressDialog.dismiss();
                    // Records that notes changed, in a preferences file and under a key both named
                    // "changesnotes".
                    SharedPreferences.Editor editor = getSharedPreferences("changesnotes", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changesnotes", true);
                    editor.apply();
                    NewElementAccountActivity.this.finish();
                }
            });
        }
    }

    // PASSWORD
    private void saveAccountToStorage(final NewElementAccountActivity context, final String title, final String description, final String account, final String website, final String username, final String password, final String field1, final String field2, final String field3, final String fieldName1, final String fieldName2, final String fieldName3){
        // Same checks as for notes, but the second required input is the password.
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
        } else if(password.isEmpty()){
            new AlertDialog.Builder(context)
                    .setPositiveButton("OK", (dialog, which) -> {
                       /*
                       * do nothing
                       * */
                    })
                    .setTitle("Info")
                    .setMessage(R.string.enter_a_password)
                    .create().show();
        } else{
            Observable.<Integer>create(emitter -> {
                final String passwordC = KeyManagement.encrypt(password);
                final String field1C = KeyManagement.encrypt(field1);
                final String field2C = KeyManagement.encrypt(field2);
                final String field3C = KeyManagement.encrypt(field3);
                final String descriptionC = KeyManagement.encrypt(description);
                final String accountC = KeyManagement.encrypt(account);
                final String usernameC = KeyManagement.encrypt(username);
                final DBController channel = DBController.getInstance(NewElementAccountActivity.this);
                // Each type has its own table insert: 0 accounts, 2 computer, 3 others. Any other
                // value inserts nothing but still completes.
                switch(accountType){
                    case 0:
                        channel.insertNewDataAccounts(
                                title.substring(0, 1).toUpperCase() + title.substring(1),
                                descriptionC, accountC, website, usernameC, passwordC,
                                field1C, field2C, field3C,
                                fieldName1, fieldName2, fieldName3
                        );
                        break;
                    case 2:
                        channel.insertNewDataComputer(
                                title.substring(0, 1).toUpperCase() + title.substring(1),
                                descriptionC, accountC, website, usernameC, passwordC,
                                field1C, field2C, field3C,
                                fieldName1, fieldName2, fieldName3
                        );
                        break;
                    case 3:
                        channel.insertNewDataOthers(
                                title.substring(0, 1).toUpperCase() + title.substring(1),
                                descriptionC, accountC, website, usernameC, passwordC,
                                field1C, field2C, field3C,
                                fieldName1, fieldName2, fieldName3
                        );
                        break;
                }
                emitter.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                private ProgressDialog progressDialog;

                @Override
                public void onSubscribe(Disposable d) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.progress_loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void onNext(Integer integer) {
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    // Unlike the note path, pressing OK on this error dialog closes the activity.
                    new AlertDialog.Builder(context)
                            .setPositiveButton("OK", (dialog, which) -> NewElementAccountActivity.this.finish())
                            .setTitle(R.string.error_lbl)
                            .setMessage(R.string.generic_error)
                            .create().show();
                }

                @Override
                public void onComplete() {
                    progressDialog.dismiss();
                    // The toast uses the title as typed, not the capitalised form that was stored.
                    final String toastMessage = title + " " + context.getResources().getString(R.string.saved);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor;
                    // The flag written depends on the type: 0 writes "changesaccount", 2 writes
                    // "changescomp", and every other value writes "changesothres".
                    if (context.accountType == 0) {
                        editor = getSharedPreferences("changesaccount", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("changesaccount", true);
                    } else if (context.accountType == 2) {
                        editor = getSharedPreferences("changescomp", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("changescomp", true);
                    } else {
                        editor = getSharedPreferences("changesothres", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("changesothres", true);
                    }
                    editor.apply();
                    NewElementAccountActivity.this.finish();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog with one text input. OK passes the capitalised text to
     * setFieldName, which rejects empty input, and Cancel just closes the dialog.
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
