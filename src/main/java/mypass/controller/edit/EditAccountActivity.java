/*
 * Lets the user edit a stored entry (account, note, computer or other, picked by the integer
 * "accounttype" extra) and save it back to the database. onCreate reads the entry bean and type
 * from the intent, and setLayouts copies the bean into the form, turning the password box into a
 * note box for type 1. Up to three custom fields can be added through getFieldName and
 * setFieldName, which share the numFields counter with setLayouts to choose the next free slot.
 * Saving goes from the floating button to saveChanges (confirmation), then updateAccountData
 * (validation and background task), then saveAccountData (encryption, database update and a
 * per-type change flag in SharedPreferences).
 */
package mypass.controller.edit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mypass.controller.BaseActivity;
import mypass.controller.R;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.crypt.Crypt;

/**
 * Handles clicks itself through onClick; only the floating save button is registered to it in this
 * class.
 */
public class EditAccountActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Selects both the form layout (1 means a note instead of a password) and the database table
     * and preference flag used in saveAccountData; it defaults to 0 when the extra is absent.
     */
    private int accountType;
    private NestedScrollView scrollView;
    private AppBarLayout toolbar;
    private RelativeLayout hideView;
    /**
     * Counts the custom field slots in use, starting with those loaded from the bean; it decides
     * which slot setFieldName fills next and whether the add-field row stays visible.
     */
    private int numFields = 0;

    private EditText description, password, account, title, username, website, note, field1, field2, field3;
    private TextView fieldName1, fieldName2, fieldName3;
    private LinearLayout addFieldsContainer;

    /**
     * The entry being edited, read once from the intent; its id identifies the database row to
     * update.
     */
    private AccountBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_element_account);
        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);
        Toolbar editToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(editToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editToolbar.setNavigationOnClickListener(v -> onBackPressed());

        accountType = getIntent().getIntExtra("accounttype", 0);
        // The bean travels inside a nested Bundle stored under the extra "bean", so both the outer
        // extra and the inner parcelable use that key.
        bean = getIntent().getBundleExtra("bean").getParcelable("bean");
        String title = bean == null ? "" : bean.getTitle();
        setTitle(title + " - " +  getResources().getString(R.string.edit));

        setLayouts();
    }

    /**
     * Must run after bean and accountType are set in onCreate, since it reads both to fill and
     * shape the form.
     */
    private void setLayouts() {
        FloatingActionButton fab = findViewById(R.id.floatButton_desc_edit);
        fab.setOnClickListener(this);
        addFieldsContainer = findViewById(R.id.layout_addField);

        description = findViewById(R.id.editText_description);
        account = findViewById(R.id.editText_Account);
        title = findViewById(R.id.editText_title);
        website = findViewById(R.id.editText_website);
        username = findViewById(R.id.editText_Username);
        fieldName1 = findViewById(R.id.textView_field1);
        fieldName2 = findViewById(R.id.textView_field2);
        fieldName3 = findViewById(R.id.textView_field3);
        field1 = findViewById(R.id.editText_field1);
        field2 = findViewById(R.id.editText_field2);
        field3 = findViewById(R.id.editText_field3);

        title.setText(bean.getTitle());
        username.setText(bean.getUsername());
        account.setText(bean.getEmail());

        if(bean.getWebsite() != null){
            website.setText(bean.getWebsite());
        }else{
            website.setText("");
        }
        description.setText(bean.getDescription());

        // A custom field row is shown only when its name is non-empty; the value alone does not
        // make the row appear.
        if(Utilities.notEmpty(bean.getFieldName1())){
            fieldName1.setVisibility(View.VISIBLE);
            field1.setVisibility(View.VISIBLE);
            fieldName1.setText(bean.getFieldName1());
            field1.setText(bean.getField1());
            numFields++;
        }
        if(Utilities.notEmpty(bean.getFieldName2())){
            fieldName2.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            fieldName2.setText(bean.getFieldName2());
            field2.setText(bean.getField2());
            numFields++;
        }
        if(Utilities.notEmpty(bean.getFieldName3())){
            fieldName3.setVisibility(View.VISIBLE);
            field3.setVisibility(View.VISIBLE);
            fieldName3.setText(bean.getFieldName3());
            field3.setText(bean.getField3());
            numFields++;
        }
        // With all three slots filled there is nowhere to put a new field, so the add-field row
        // stays hidden.
        if(numFields < 3){
            addFieldsContainer.setVisibility(View.VISIBLE);
        }

        // For notes (type 1) the note text is kept in the bean's password property, so it is
        // loaded into the note box and the password section is hidden; password stays unassigned
        // in that case.
        if(accountType != 1){
            password = findViewById(R.id.editText_description_password);
            password.setText(bean.getPassword());
        }else{
            findViewById(R.id.head_password).setVisibility(View.GONE);
            findViewById(R.id.new_element_note).setVisibility(View.VISIBLE);
            note = findViewById(R.id.editText_note);
            note.setText(bean.getPassword());
        }

        Button generatePwd = findViewById(R.id.generatePwd);
        // Asks for confirmation before replacing the current password text with a newly generated
        // one from Crypt.generatePwd.
        generatePwd.setOnClickListener( v -> {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2)
                    .setTitle(R.string.generatePwd)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                        password.setText(Crypt.generatePwd());
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss()).show();
        });

        findViewById(R.id.add_field).setOnClickListener(v -> getFieldName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animation as the activity closes, including when the toolbar's up arrow
        // calls this method.
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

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

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        switch (v.getId())
        {
            case R.id.logout:
                Utilities.logout(this);
                break;
            case R.id.floatButton_desc_edit:
                saveChanges();
                break;
        }
    }

    // Update values in the database.
    private void updateAccountData(final EditAccountActivity activity,
                                         final int id,
                                         final String title,
                                         final String password,
                                         final String description,
                                         final String email,
                                         final String website,
                                         final String username,
                                         final String field1,
                                         final String field2,
                                         final String field3,
                                         final String fieldName1,
                                         final String fieldName2,
                                         final String fieldName3){

        // Validation runs on the UI thread before any background work; an empty title shows an
        // info dialog and nothing is saved.
        if(title.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton("OK", (dialog, which) -> {});

            builder.setTitle("Info");
            builder.setMessage(R.string.enter_a_title);
            builder.create().show();

            return;
        }
        // The same check covers the note text for type 1, so the message switches between asking
        // for a password and asking for a note.
        if(password.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton("OK", (dialog, which) -> {});

            builder.setTitle("Info");
            builder.setMessage(activity.accountType != 1 ? R.string.enter_a_password : R.string.enter_a_note);
            builder.create().show();

            return;
        }

        // The Task is opened in try-with-resources, so it is closed when the block exits right
        // after execute returns.
        try (Task newTask = new Task()){

            final ProgressDialog dialog = new ProgressDialog(activity);
            // Shows a non-cancelable progress dialog so the user cannot interact with the form
            // while the save runs.
            Runnable preTask = () -> {
                dialog.setMessage(getString(R.string.progress_loading));
                dialog.setCancelable(false);
                dialog.show();
            };
            // Wrapped in runOnUiThread so dismissing the dialog, showing the toast and calling
            // finish happen on the main thread whichever thread Task runs this callback on.
            Runnable postTask = () -> runOnUiThread(() -> {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
                finish();
            });
            // On failure the progress dialog is dismissed and an error dialog is shown; its OK
            // button also closes the activity, so unsaved edits are discarded.
            Runnable onError = () -> runOnUiThread(() -> {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton("OK", (dialog1, which) -> finish());
                builder.setTitle(R.string.error_lbl);
                builder.setMessage(R.string.generic_error);
                builder.create().show();
            });
            // Runs preTask, then the save, then postTask, with onError as the failure path, as
            // Task orders them.
            newTask.execute(preTask, () -> saveAccountData(password, field1, field2, field3, description,
                                            email, username, activity, id, title, website, fieldName1, fieldName2, fieldName3),
                    postTask,
                    onError);
        }
    }

    /**
     * Called from the background work of updateAccountData; the title has already been checked as
     * non-empty there, which gives substring(0,1) below a character to take.
     */
    public void saveAccountData(final String password,
                                final String field1,
                                final String field2,
                                final String field3,
                                final String description,
                                final String email,
                                final String username,
                                final EditAccountActivity activity,
                                final int id,
                                final String title,
                                final String web,
                                final String fieldName1,
                                final String fieldName2,
                                final String fieldName3){

        //save the encrypted strings
        String newPass = Crypt.encrypt(password),
                newField1 = Crypt.encrypt(field1),
                newField2 = Crypt.encrypt(field2),
                newField3 = Crypt.encrypt(field3),
                newDescription = Crypt.encrypt(description),
                newEmail = Crypt.encrypt(email),
                newUsername = Crypt.encrypt(username);

        SharedPreferences.Editor editor = null;
        DBController dbAdapter = DBController.getInstance(this);
        // Each type writes to its own update method and sets its own boolean flag in a private
        // preferences file of the same name, marking that changes were saved.
        switch (activity.accountType) {

            case 0:
                // Capitalizes only the first character of the title, e.g. "mail box" becomes "Mail
                // box"; the title, website and field names are stored as given, while password,
                // field values, description, email and username go in encrypted.
                dbAdapter.updateDataAccounts(id, title.substring(0,1).toUpperCase() + title.substring(1),
                        newDescription, newEmail, web, newUsername,
                        newPass, newField1,  newField2,  newField3, fieldName1, fieldName2, fieldName3);
                editor = getSharedPreferences("changesaccount", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesaccount", true);
                break;
            case 1:
                dbAdapter.updateDataNotes(id, title.substring(0,1).toUpperCase() + title.substring(1),
                        newDescription, newEmail, web, newUsername,
                        newPass, newField1,  newField2,  newField3, fieldName1, fieldName2, fieldName3);
                editor = getSharedPreferences("changesnotes", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesnotes", true);
                break;
            case 2:
                dbAdapter.updateDataComputer(id, title.substring(0,1).toUpperCase() + title.substring(1),
                        newDescription, newEmail, web, newUsername,
                        newPass, newField1,  newField2,  newField3, fieldName1, fieldName2, fieldName3);
                editor = getSharedPreferences("changescomp", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changescomp", true);
                break;
            case 3:
                dbAdapter.updateDataOthers(id, title.substring(0,1).toUpperCase() + title.substring(1),
                        newDescription, newEmail, web, newUsername,
                        newPass, newField1,  newField2,  newField3, fieldName1, fieldName2, fieldName3);
                editor = getSharedPreferences("changesothres", Context.MODE_PRIVATE).edit();
                editor.putBoolean("changesothres", true);
                break;
        }
        // editor is still null when accountType matches no case. apply() writes the flag in the
        // background, so the method does not wait for it.
        if(editor != null) editor.apply();
    }

    /**
     * Asks for confirmation before collecting the form and passing it on; choosing no leaves the
     * form as it is.
     */
    private void saveChanges() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        builder.setTitle(R.string.save_changes);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {

            dialog.dismiss();
            // A custom value is sent only when its field name is non-empty, otherwise null, so
            // hidden or unnamed slots are stored as null for both name and value.
            String editedField1 = Utilities.notEmpty(fieldName1.getText().toString()) ? field1.getText().toString() : null;
            String editedField2 = Utilities.notEmpty(fieldName2.getText().toString()) ? field2.getText().toString() : null;
            String editedField3 = Utilities.notEmpty(fieldName3.getText().toString()) ? field3.getText().toString() : null;

            String editedFieldName1 = Utilities.notEmpty(fieldName1.getText().toString()) ? fieldName1.getText().toString() : null;
            String editedFieldName2 = Utilities.notEmpty(fieldName2.getText().toString()) ? fieldName2.getText().toString() : null;
            String editedFieldName3 = Utilities.notEmpty(fieldName3.getText().toString()) ? fieldName3.getText().toString() : null;

            // For notes the note text takes the password argument, matching how setLayouts loaded
            // it from the bean's password.
            String editedPass = accountType != 1 ? password.getText().toString() : note.getText().toString();

            updateAccountData(this, bean.getId(), title.getText().toString(), editedPass,
                    description.getText().toString(), account.getText().toString(), website.getText().toString(),
                    username.getText().toString(), editedField1, editedField2, editedField3,
                    editedFieldName1, editedFieldName2, editedFieldName3);
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Builds a dialog holding a single text box inside a vertical LinearLayout; the layout wrapper
     * is what lets the margins apply.
     */
    private void getFieldName() {

        EditText editText = new EditText(this);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and turned into pixels with Utilities.dpToPx: 16 left and right,
        // 8 top, 10 bottom.
        params.setMargins(Utilities.dpToPx(16), Utilities.dpToPx(8), Utilities.dpToPx(16), Utilities.dpToPx(10));
        editText.setLayoutParams(params);
        ll.addView(editText, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        builder.setTitle(R.string.field_name);
        builder.setCancelable(false);
        builder.setView(ll);
        // The typed name is capitalized before use; an empty entry becomes null, which
        // setFieldName rejects with a toast.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            setFieldName(toUpperCaseFirstLetter(editText.getText().toString()));
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Shows the next free slot, chosen by numFields, with its label and hint set to the new name.
     */
    private void setFieldName(String fieldName) {

        // Null comes from toUpperCaseFirstLetter when the dialog was confirmed with no text;
        // numFields is not changed then.
        if(fieldName == null) {
            Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
            return;
        }

        // Slots fill in order: with numFields 0 the first slot is used, with 1 the second, and any
        // other count falls to the third.
        if (numFields == 0) {
            fieldName1.setVisibility(View.VISIBLE);
            field1.setVisibility(View.VISIBLE);
            fieldName1.setText(fieldName);
            field1.setHint(fieldName);
        } else if (numFields == 1) {
            fieldName2.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            fieldName2.setText(fieldName);
            field2.setHint(fieldName);
        } else {
            fieldName3.setVisibility(View.VISIBLE);
            field3.setVisibility(View.VISIBLE);
            fieldName3.setText(fieldName);
            field3.setHint(fieldName);

            // Filling the third slot is the last one possible, so the add-field row is hidden.
            addFieldsContainer.setVisibility(View.GONE);
        }
        // Incremented after every slot is filled, e.g. from 2 to 3 when the third field is added.
        numFields++;
    }

    /**
     * Returns null for an empty string; otherwise upper-cases only the first character, e.g. "pin"
     * becomes "Pin" and "x" becomes "X".
     */
    private static String toUpperCaseFirstLetter(String stringa) {
        if(stringa.isEmpty()) return null;
        return stringa.substring(0, 1).toUpperCase() + stringa.substring(1, stringa.length());
    }
}
