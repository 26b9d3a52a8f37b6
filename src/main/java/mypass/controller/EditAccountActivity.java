/*
 * Lets the user edit one stored entry passed in through the intent, showing its decrypted secret
 * values and saving them back encrypted. onCreate reads the entry type and the parcelled bean,
 * then setLayouts fills the form, revealing a custom field only when both its name and value exist
 * and choosing between the password box and the note box by type. The save button opens a
 * confirmation in saveChanges, which reads the form and hands the values to updateElementsBis.
 * That method validates on the main thread, encrypts and writes on an io thread, sets a per-type
 * change flag in shared preferences, and finishes the activity on the main thread.
 */
package mypass.controller;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.utilities.KeyManagement;
import mypass.utilities.Utilities;

public class EditAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * field1, field2 and field3 stay null unless setLayouts found both a name and a value for that
     * slot, and saveChanges relies on that null to send null for the slot; password is assigned
     * only when accountType is not 1, note only when it is 1.
     */
    private EditText account, title, description, password, username, website, note, field1, field2, field3;
    private AccountBean bean;
    private NestedScrollView scrollView;
    private AppBarLayout toolbar;
    private RelativeLayout hideView;
    /**
     * Selects the DBController update method and the preference flag in updateElementsBis (0 to
     * 3), and 1 also swaps the password input for the note input; it defaults to 0 when the extra
     * is absent.
     */
    private int accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_element_account);
        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);
        Toolbar editToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(editToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        editToolbar.setNavigationOnClickListener(view -> onBackPressed());
        accountType = getIntent().getIntExtra("accounttype", 0);
        // The bean is nested in a bundle extra that is itself keyed "bean", so the sender must
        // wrap it the same way.
        bean = getIntent().getBundleExtra("bean").getParcelable("bean");
        // Produces for example "Mail - Edit" style titles, falling back to an empty name before
        // the separator when no bean was parcelled.
        setTitle((bean == null ? "" : bean.getTitle()) + " - " + getResources().getString(R.string.edit));
        setLayouts();
    }

    private void setLayouts() {
        FloatingActionButton floatingButton = findViewById(R.id.floatButton_desc_edit);
        floatingButton.setOnClickListener(this);
        description = findViewById(R.id.editText_description);
        account = findViewById(R.id.editText_Account);
        title = findViewById(R.id.editText_title);
        website = findViewById(R.id.editText_website);
        username = findViewById(R.id.editText_Username);
        title.setText(bean.getTitle());
        username.setText(bean.getUsername());
        account.setText(bean.getEmail());
        if (bean.getWebsite() != null)
            website.setText(bean.getWebsite());
        else
            website.setText("");
        description.setText(bean.getDescription());
        // A slot is shown only when both name and value are non-null; otherwise its views stay as
        // the layout defines them and the EditText field stays null.
        if (bean.getFieldName1() != null && bean.getField1() != null) {
            TextView t1 = findViewById(R.id.textView_field1);
            field1 = findViewById(R.id.editText_field1);
            t1.setVisibility(View.VISIBLE);
            field1.setVisibility(View.VISIBLE);
            t1.setText(bean.getFieldName1());
            // Decryption failures show up as an empty box because getDecryptedText maps null to
            // "".
            field1.setText(getDecryptedText(bean.getField1()));
        }
        if (bean.getFieldName2() != null && bean.getField2() != null) {
            TextView t2 = findViewById(R.id.textView_field2);
            field2 = findViewById(R.id.editText_field2);
            t2.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            t2.setText(bean.getFieldName2());
            field2.setText(getDecryptedText(bean.getField2()));
        }
        if (bean.getFieldName3() != null && bean.getField3() != null) {
            TextView t3 = findViewById(R.id.textView_field3);
            field3 = findViewById(R.id.editText_field3);
            t3.setVisibility(View.VISIBLE);
            field3.setVisibility(View.VISIBLE);
            t3.setText(bean.getFieldName3());
            field3.setText(getDecryptedText(bean.getField3()));
        }
        // For type 1 the secret is stored in the password column but edited in the note box, with
        // the password header hidden.
        if (accountType != 1) {
            password = findViewById(R.id.editText_description_password);
            password.setText(getDecryptedText(bean.getPassword()));
        } else {
            findViewById(R.id.head_password).setVisibility(View.GONE);
            findViewById(R.id.new_element_note).setVisibility(View.VISIBLE);
            note = findViewById(R.id.editText_note);
            note.setText(getDecryptedText(bean.getPassword()));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation applies to this activity's exit.
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    /**
     * Maps a null result from KeyManagement.decrypt to "", so setText never receives null and an
     * undecryptable value appears blank.
     */
    private String getDecryptedText(String encryptedText) {
        String decrypted = KeyManagement.decrypt(encryptedText);
        return decrypted == null ? "" : decrypted;
    }

    public void showViews() {
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    /**
     * Inverse of showViews: the form and toolbar are hidden and hideView is shown in their place.
     */
    @Override
    public void hideViews() {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.floatButton_desc_edit:
                saveChanges();
                break;
            case R.id.logout:
                Utilities.logout(this);
                break;
        }
    }

    /**
     * Runs on the main thread when the user confirms; validation and its dialogs happen
     * synchronously here, and only the encryption and database write are moved to a background
     * thread.
     */
    private void updateElementsBis(final EditAccountActivity context, final int id, final String title, final String password,
                                   final String description, final String email, final String website, final String username,
                                   final String field1, final String field2, final String field3,
                                   final String fieldName1, final String fieldName2, final String fieldName3) {
        // An empty title stops here, which also keeps the substring calls below from failing on a
        // zero-length string.
        if (title.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setPositiveButton("OK", (dialogInterface, i) -> { })
                    .setTitle("Info")
                    .setMessage(R.string.enter_a_title)
                    .create()
                    .show();
            return;
        }
        // Both branches reject an empty secret; only the message differs, asking for a note when
        // accountType is 1 and for a password otherwise.
        if (accountType != 1) {
            if (password.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setPositiveButton("OK", (dialogInterface, i) -> { })
                        .setTitle("Info")
                        .setMessage(R.string.enter_a_password)
                        .create()
                        .show();
                return;
            }
        } else {
            if (password.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setPositiveButton("OK", (dialogInterface, i) -> { })
                        .setTitle("Info")
                        .setMessage(R.string.enter_a_note)
                        .create()
                        .show();
                return;
            }
        }
        // The emitter never calls onNext, only onComplete, so the observer's onNext stays empty;
        // an exception thrown by encryption or the database inside this block reaches onError
        // instead.
        Observable.create((ObservableEmitter<Integer> emitter) -> {
            String encryptedPassword = KeyManagement.encrypt(password);
            String encryptedField1 = KeyManagement.encrypt(field1);
            String encryptedField2 = KeyManagement.encrypt(field2);
            String encryptedField3 = KeyManagement.encrypt(field3);
            String encryptedDescription = KeyManagement.encrypt(description);
            String encryptedEmail = KeyManagement.encrypt(email);
            String encryptedUser = KeyManagement.encrypt(username);
            DBController dbController = DBController.getInstance(context);
            SharedPreferences.Editor editor = null;
            switch (accountType) {
                case 0:
                    // The first letter of the title is upper-cased, so "mail" is stored as "Mail";
                    // title, website and the field names are passed unencrypted while the other
                    // values go in encrypted.
                    dbController.updateDataAccounts(id, title.substring(0, 1).toUpperCase() + title.substring(1), encryptedDescription, encryptedEmail, website
                            , encryptedUser, encryptedPassword, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                    // The preference file and key share one name per type; the spelling of each
                    // name decides which flag is set, so changing one changes where the flag
                    // lands.
                    editor = getSharedPreferences("changesaccount", MODE_PRIVATE).edit();
                    editor.putBoolean("changesaccount", true);
                    break;
                case 1:
                    dbController.updateDataNotes(id, title.substring(0, 1).toUpperCase() + title.substring(1), encryptedDescription, encryptedEmail, website
                            , encryptedUser, encryptedPassword, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                    editor = getSharedPreferences("changesnotes", MODE_PRIVATE).edit();
                    editor.putBoolean("changesnotes", true);
                    break;
                case 2:
                    dbController.updateDataComputer(id, title.substring(0, 1).toUpperCase() + title.substring(1), encryptedDescription, encryptedEmail, website
                            , encryptedUser, encryptedPassword, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                    editor = getSharedPreferences("changescomp", MODE_PRIVATE).edit();
                    editor.putBoolean("changescomp", true);
                    break;
                case 3:
                    dbController.updateDataOthers(id, title.substring(0, 1).toUpperCase() + title.substring(1), encryptedDescription, encryptedEmail, website
                            , encryptedUser, encryptedPassword, encryptedField1, encryptedField2, encryptedField3, fieldName1, fieldName2, fieldName3);
                    editor = getSharedPreferences("changesothres", MODE_PRIVATE).edit();
                    editor.putBoolean("changesothres", true);
                    break;
            }
            // editor remains null when accountType is outside 0 to 3, in which case nothing is
            // written yet the stream still completes and the "changes saved" toast appears.
            if (editor != null)
                editor.apply();
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    // Created in onSubscribe, which runs on the subscribing main thread before the
                    // io work is scheduled, so it exists by the time onError or onComplete
                    // dismisses it.
                    ProgressDialog progressDialog;

                    @Override
                    public void onSubscribe(Disposable d) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(EditAccountActivity.this.getString(R.string.progress_loading));
                        // Not cancelable, so the user cannot dismiss the progress dialog while the
                        // write is still running.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onNext(Integer s) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        // The error dialog's OK button finishes the activity, so a failed save
                        // also leaves the editor.
                        new AlertDialog.Builder(context)
                                .setPositiveButton("OK", (dialogInterface, i) -> finish())
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }

    /**
     * Asks for confirmation first; only the positive button reads the form, so cancelling discards
     * nothing and keeps the edits on screen.
     */
    private void saveChanges() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        builder.setTitle(R.string.save_changes);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, (di, j) -> {
            di.dismiss();
            // Hidden custom slots yield null rather than an empty string.
            String finalField1 = field1 == null ? null : field1.getText().toString();
            String finalField2 = field2 == null ? null : field2.getText().toString();
            String finalField3 = field3 == null ? null : field3.getText().toString();
            // Field names are taken unchanged from the bean because this screen offers no input
            // for them.
            String fieldName1 = bean.getFieldName1() == null ? null : bean.getFieldName1();
            String fieldName2 = bean.getFieldName2() == null ? null : bean.getFieldName2();
            String fieldName3 = bean.getFieldName3() == null ? null : bean.getFieldName3();
            // For type 1 the note box supplies the value stored in the password column.
            String finalPass = accountType != 1 ? password.getText().toString() : note.getText().toString();

            updateElementsBis(this, bean.getId(), title.getText().toString(), finalPass, description.getText().toString(),
                    account.getText().toString(), website.getText().toString(), username.getText().toString(),
                    finalField1, finalField2, finalField3, fieldName1, fieldName2, fieldName3);
        });
        builder.setNegativeButton(R.string.no, (di, j) -> di.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
