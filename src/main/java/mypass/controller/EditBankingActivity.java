/*
 * Shows one banking entry for editing and saves the changes. onCreate takes the entry from the
 * intent, and setLayouts decrypts its protected fields into the text boxes, revealing up to three
 * custom fields. Pressing the edit button runs onClick, then saveChanges asks for confirmation,
 * updateElements collects the typed values, and updateAccount validates them. updateAccount then
 * encrypts and writes the entry on a background thread, raises the "changesbanking" preference
 * flag and finishes the activity on the main thread. showViews and hideViews swap the content for
 * hideView around the logout animation.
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

import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.utilities.KeyManagement;
import mypass.utilities.Utilities;

/**
 * Classe che gestisce l'attivita' di aggiornamento dei campi di un elemento presente nella tabella
 */

public class EditBankingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Entry being edited; its id selects the row that updateDataBanking rewrites, and its custom
     * field names are written back unchanged.
     */
    private BankingBean bean;

    private EditText cardNumber;
    private EditText iban;
    private EditText bic;
    private EditText swift;
    private EditText title;
    private EditText website;
    private EditText username;
    private EditText pin;
    private EditText safetyCode;

    private EditText description;
    private EditText account;

    /**
     * Each stays null unless the bean has both a name and a value for that slot; updateElements
     * uses that null to send a null value for the slot.
     */
    private EditText field1;
    private EditText field2;
    private EditText field3;

    /* Layout da nascondere/mostrare durante il logout */
    private NestedScrollView scrollView;
    /**
     * Holds the AppBarLayout that showViews and hideViews toggle; the local Toolbar declared in
     * onCreate shadows this name there.
     */
    private AppBarLayout toolbar;
    private RelativeLayout hideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_element_banking);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);
        
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null)
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view->{
            onBackPressed();
        });

        // The entry arrives nested: ListBankingFragment puts a Bundle under "bean" that itself
        // holds the parcelable under "bean".
        Bundle extras = getIntent().getBundleExtra("bean");
        bean = extras.getParcelable("bean");

        // The window title is the entry's title, then " - ", then the edit string; without a bean
        // only " - " and the edit string remain.
        if(bean != null)
            setTitle(bean.getTitle()+ " - " + getResources().getString(R.string.edit));
        else
            setTitle(" - " + getResources().getString(R.string.edit));

        // Must run after bean is assigned, because setLayouts reads every field from it.
        setLayouts();
    }

    private void setLayouts() {

        cardNumber = findViewById(R.id.editText_credit_card_number);
        iban = findViewById(R.id.editText_credit_card_iban);
        swift = findViewById(R.id.editText_credit_card_swift);
        bic = findViewById(R.id.editText_credit_card_bic);

        description = findViewById(R.id.editText_description);
        account = findViewById(R.id.editText_Account);
        title = findViewById(R.id.editText_title);
        website = findViewById(R.id.editText_website);
        username = findViewById(R.id.editText_Username);
        pin = findViewById(R.id.editText_description_password);
        safetyCode = findViewById(R.id.editText_credit_card_safety_code);

        title.setText(bean.getTitle());
        // Columns stored encrypted go through getDecryptedText; title, bic, swift and website are
        // shown as stored.
        iban.setText(getDecryptedText(bean.getIban()));
        bic.setText(bean.getBic());
        swift.setText(bean.getSwift());
        username.setText(getDecryptedText(bean.getUsername()));
        account.setText(getDecryptedText(bean.getEmail()));
        // A missing website shows as an empty box rather than the text "null".
        website.setText(bean.getWebsite() != null ? bean.getWebsite() : "");
        description.setText(getDecryptedText(bean.getDescription()));
        cardNumber.setText(getDecryptedText(bean.getCardNumber()));
        pin.setText(getDecryptedText(bean.getPin()));
        safetyCode.setText(getDecryptedText(bean.getSafetyCode()));

        // A custom slot is shown only when both its label and value exist, so an entry with a name
        // but no value leaves field1 null and hidden.
        if(bean.getFieldName1() != null && bean.getField1() != null) {
            TextView fName1 = findViewById(R.id.textView_field1);
            field1 = findViewById(R.id.editText_field1);
            fName1.setVisibility(View.VISIBLE);
            field1.setVisibility(View.VISIBLE);
            fName1.setText(bean.getFieldName1());
            field1.setText(getDecryptedText(bean.getField1()));
        }

        if(bean.getFieldName2() != null && bean.getField2() != null) {
            TextView fName2 = findViewById(R.id.textView_field2);
            field2 = findViewById(R.id.editText_field2);
            fName2.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            fName2.setText(bean.getFieldName2());
            field2.setText(getDecryptedText(bean.getField2()));
        }

        if(bean.getFieldName3() != null && bean.getField3() != null) {
            TextView fName3 = findViewById(R.id.textView_field3);
            field3 = findViewById(R.id.editText_field3);
            fName3.setVisibility(View.VISIBLE);
            field3.setVisibility(View.VISIBLE);
            fName3.setText(bean.getFieldName3());
            field3.setText(getDecryptedText(bean.getField3()));
        }

        FloatingActionButton btnEdit = findViewById(R.id.floatButton_desc_edit);
        btnEdit.setOnClickListener(this);
    }

    /**
     * @return la stringa decriptata se diversa da null, o un valore vuoto in caso contrario
     */

    private String getDecryptedText(String encryptedText) {

        // A null result from decrypt becomes "", so the text boxes never receive null.
        String text = KeyManagement.decrypt(encryptedText);

        if(text == null)
            return "";

        return  text;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the slide animation applies to the activity being
        // closed.
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }
    
    /**
     * Undoes hideViews by restoring the app bar and scroll content and hiding the cover view.
     */
    public void showViews() {
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    /* Nasconde alcune view durante l'animazione di logout  */

    @Override
    public void hideViews() {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Only this button is wired to this listener, from setLayouts.
            case R.id.floatButton_desc_edit: {
                saveChanges();
                break;
            }

            // R.id.logout is listed in the switch, but only btnEdit is registered with this
            // listener in this class.
            case R.id.logout: {
                Utilities.logout(this);
                break;
            }
        }
    }


    private void updateElements() {

        // A slot whose editor was never found stays null here rather than becoming an empty
        // string.
        String f1  = field1 == null ? null : field1.getText().toString();
        String f2 = field2 == null ? null : field2.getText().toString();
        String f3  = field3 == null ? null : field3.getText().toString();

        // The labels are not editable on this screen, so they are taken from the bean as they are.
        String fName1 = bean.getFieldName1() == null ? null : bean.getFieldName1();
        String fName2 = bean.getFieldName2() == null ? null : bean.getFieldName2();
        String fName3 = bean.getFieldName3() == null ? null : bean.getFieldName3();


        // The account box is passed in the email position, and the values follow the order of
        // updateAccount's parameters: iban, swift, bic.
        updateAccount( this, title.getText().toString(),
                description.getText().toString(), account.getText().toString(),
                website.getText().toString(), username.getText().toString(), pin.getText().toString(),
                safetyCode.getText().toString(), cardNumber.getText().toString(), iban.getText().toString(),
                swift.getText().toString(), bic.getText().toString(), f1, f2, f3, fName1, fName2, fName3, bean.getId());

    }

    /**
     * Esegue l'aggiornamento dell'item presente nel database
     */

    private void updateAccount(EditBankingActivity context, String title, String desc, String email, String site,
                               String username, String pin, String safetyCode, String cardNumber, String iban,
                               String swift, String bic, String f1, String f2, String f3,
                               String fName1, String fName2, String fName3, int id) {

        // An empty title or pin shows an info dialog and returns before any work is started, so
        // nothing is saved.
        if(title.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("OK", (dialog, which)->{});
            builder.setTitle("Info");
            builder.setMessage(R.string.enter_a_title);
            builder.create();
            builder.show();
            return;
        }

        if(pin.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("OK", (dialog, which)->{});
            builder.setTitle("Info");
            builder.setMessage(R.string.enter_a_pin);
            builder.create();
            builder.show();
            return;
        }

        // The encryption and database write run on the io scheduler, and the observer callbacks
        // are delivered on the main thread so they can touch dialogs.
        Observable.create((ObservableEmitter<Integer> emitter)-> {

            // Upper-cases the first character, for example "visa" becomes "Visa"; substring(0, 1)
            // is valid because the empty title was rejected above.
            String newTitle = title.substring(0, 1).toUpperCase() + title.substring(1);

            // Pin, safety code, card number, iban, the three custom values, description, email and
            // username are encrypted; site, bic, swift and the labels are written as typed.
            String newPin = KeyManagement.encrypt(pin);
            String newSafeCode = KeyManagement.encrypt(safetyCode);
            String newCardNumber = KeyManagement.encrypt(cardNumber);
            String newIban = KeyManagement.encrypt(iban);
            String newF1 = KeyManagement.encrypt(f1);
            String newF2 = KeyManagement.encrypt(f2);
            String newF3 = KeyManagement.encrypt(f3);
            String newDesc = KeyManagement.encrypt(desc);
            String newEmail = KeyManagement.encrypt(email);
            String newUsername = KeyManagement.encrypt(username);

            DBController db = DBController.getInstance(context);
            // In this call bic comes before swift, the reverse of the order in updateAccount's
            // parameters.
            db.updateDataBanking(id, newTitle, newDesc, newEmail, site, newUsername, newPin, newSafeCode,
                                 newCardNumber, newIban, bic, swift, newF1, newF2, newF3, fName1, fName2, fName3);

            /* Aggiorna le SharedPreferences per indicare che la lista deve essere ricaricata nella schermata principale */

            SharedPreferences sharedPreferences = getSharedPreferences("changesbanking", MODE_PRIVATE);
            // ListBankingFragment.onResume reads this flag, reloads its list when no load is
            // running, and then resets it to false.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("changesbanking", true);
            editor.apply();

            // No value is ever emitted, so onNext stays empty and completion alone signals
            // success.
            emitter.onComplete();

        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<Integer>() {

            // Created in onSubscribe and dismissed in onError or onComplete.
            private ProgressDialog progressDialog;

            @Override
            public void onSubscribe(Disposable d) {

                // onSubscribe runs on the subscribing thread before the work starts; the dialog
                // cannot be cancelled, so it blocks input until the save ends.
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

                // On failure the progress dialog closes first; pressing OK in the error dialog
                // also finishes the activity.
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("OK", (dialog, which)->{
                    finish();
                });

                builder.setTitle(R.string.error_lbl);
                builder.setMessage(R.string.generic_error);
                builder.create();
                builder.show();
            }

            @Override
            public void onComplete() {

                // The toast uses the application context because finish() follows right after it.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
                finish();
            }

        });
    }


    /**
     * Chiede all'utente se si desidera aggiornare l'elemento della tabella una volta confermato l'operazione
     */

    private void saveChanges() {

        // The update runs only on "yes"; "no" just closes the dialog and leaves the edits in the
        // boxes.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        alert.setTitle(R.string.save_changes);
        alert.setMessage(R.string.are_you_sure);
        alert.setPositiveButton(R.string.yes, (dialog, which)-> {
            dialog.dismiss();
            updateElements();
        });

        alert.setNegativeButton(R.string.no, (dialog, which)-> {
            dialog.dismiss();
        });

        alert.show();
    }
}
