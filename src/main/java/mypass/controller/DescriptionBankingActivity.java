/*
 * Shows one stored banking entry from a Parcelable BankingBean passed in the launching intent.
 * onCreate reads the bean and its id, then initLayouts fills the views. IBAN, card number,
 * security code, username, email, description, PIN and the three custom fields go through
 * getDecryptedText, while SWIFT, BIC and website are shown as stored. The edit button forwards the
 * bean to the banking edit screen. After confirmation, the delete menu item removes the row by id
 * and raises the "changesbanking" flag.
 */
package mypass.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.utilities.KeyManagement;
import mypass.utilities.Utilities;

/**
 * Activity that displays the information stored previously in the data base
 * and reacts accordingly in the inflated menu selection.
 * <p>
 * See {@link DBController},<p>
 * {@link KeyManagement},<p>
 * {@link Utilities} and<p>
 * {@link mypass.datasource.BankingBean} for more details.
 */
public class DescriptionBankingActivity extends BaseActivity implements View.OnClickListener {

    // global fields.
    private BankingBean bean;
    /**
     * Row id copied from the bean in onCreate. It stays 0 when no bean arrives, and it is the key
     * the delete dialog uses.
     */
    private int id;

    // views toggled by showViews and hideViews.
    private AppBarLayout toolbar;
    /**
     * hideViews and showViews swap these, so either the app bar with the scroll content is shown
     * or hideView is, never both.
     */
    private NestedScrollView scrollView;
    private RelativeLayout hideView;

    /**
     * Activity life cycle method.
     * <p>
     * Method to initialize the activity by implementing the proper toolbar and other view parameters.
     * Methods that are implemented: "initLayouts"<p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.description_banking);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation arrow goes through onBackPressed, so the up button gets the same
        // slide-out transition as the hardware back key.
        mToolbar.setNavigationOnClickListener(view -> DescriptionBankingActivity.this.onBackPressed());

        // receiving shared parameters.
        Bundle bundle = getIntent().getBundleExtra("bean");
        // The bean arrives inside a nested Bundle under "bean", the same shape onClick builds for
        // EditBankingActivity.
        bean = bundle.getParcelable("bean");

        if (bean != null) {
            id = bean.getId();
            setTitle(bean.getTitle());
        } else
            setTitle("");

        // invoke the init layout method.
        initLayouts();
    }

    /**
     * Method to initialize and display the respective information in the layouts.
     * Note: some fields may not be displayed.
     */
    private void initLayouts() {
        //local fields.
        TextView cardNumber;
        TextView safetyCode;
        TextView iban;
        TextView bic;
        TextView swift;
        TextView username;
        TextView personalPin;
        TextView description;
        TextView email;
        TextView title;
        TextView website;
        TextView fieldNameBank1;
        TextView fieldNameBank2;
        TextView fieldNameBank3;
        TextView fieldBank1;
        TextView fieldBank2;
        TextView fieldBank3;

        // initialize
        title = findViewById(R.id.textView_title);
        description = findViewById(R.id.textView_description);
        username = findViewById(R.id.textView_Username);
        email = findViewById(R.id.textView_Account);
        personalPin = findViewById(R.id.textView_credit_card_pin);
        safetyCode = findViewById(R.id.textView_credit_card_safety_code);
        website = findViewById(R.id.textView_website);
        iban = findViewById(R.id.textView_iban);
        bic = findViewById(R.id.textView_bic);
        swift = findViewById(R.id.textView_swift);
        cardNumber = findViewById(R.id.textView_credit_card_number);
        fieldNameBank1 = findViewById(R.id.textView_fieldName1);
        fieldNameBank2 = findViewById(R.id.textView_fieldName2);
        fieldNameBank3 = findViewById(R.id.textView_fieldName3);
        fieldBank1 = findViewById(R.id.textView_field1);
        fieldBank2 = findViewById(R.id.textView_field2);
        fieldBank3 = findViewById(R.id.textView_field3);

        // The only button on this screen; onClick handles just its id.
        FloatingActionButton fab = findViewById(R.id.floatButton_desc_edit);

        //default values.
        title.setText(bean.getTitle());

        // reference to the edit FAB button.
        fab.setOnClickListener(this);

        // check info available in fields.
        if (bean.getIban() != null && !bean.getIban().isEmpty()) {
            // An empty IBAN hides the whole cardView_description_iban rather than a head row. The
            // card number and security code checks below do the same with their own card views.
            iban.setText(getDecryptedText(bean.getIban()));
        } else {
            findViewById(R.id.cardView_description_iban).setVisibility(View.GONE);
        }

        if (bean.getSwift() != null && !bean.getSwift().isEmpty()) {
            // SWIFT and BIC are shown as stored, while IBAN above is decrypted.
            swift.setText(bean.getSwift());
        } else {
            findViewById(R.id.head_swift).setVisibility(View.GONE);
        }

        if (bean.getBic() != null && !bean.getBic().isEmpty()) {
            bic.setText(bean.getBic());
        } else {
            findViewById(R.id.head_bic).setVisibility(View.GONE);
        }

        if (bean.getCardNumber() != null && !bean.getCardNumber().isEmpty()) {
            cardNumber.setText(getDecryptedText(bean.getCardNumber()));
        } else {
            findViewById(R.id.cardView_description_card_number).setVisibility(View.GONE);
        }

        if (bean.getSafetyCode() != null && !bean.getSafetyCode().isEmpty()) {
            safetyCode.setText(getDecryptedText(bean.getSafetyCode()));
        } else {
            findViewById(R.id.cardView_head_security_code).setVisibility(View.GONE);
        }

        if (bean.getUsername() != null && !bean.getUsername().isEmpty())
            username.setText(getDecryptedText(bean.getUsername()));
        else
            findViewById(R.id.head_Username).setVisibility(View.GONE);

        if (bean.getEmail() != null && !bean.getEmail().isEmpty())
            email.setText(getDecryptedText(bean.getEmail()));
        else
            findViewById(R.id.head_account).setVisibility(View.GONE);

        if (bean.getDescription() != null && !bean.getDescription().isEmpty())
            description.setText(getDecryptedText(bean.getDescription()));
        else
            findViewById(R.id.head_description).setVisibility(View.GONE);

        // A custom field needs only a non-null name and a non-null value, so an empty value still
        // makes the row visible with a decrypted value.
        if (bean.getFieldName1() != null && bean.getField1() != null) {
            findViewById(R.id.head_field1).setVisibility(View.VISIBLE);
            fieldNameBank1.setText(bean.getFieldName1());
            fieldBank1.setText(getDecryptedText(bean.getField1()));
        }

        if (bean.getFieldName2() != null && bean.getField2() != null) {
            findViewById(R.id.head_field2).setVisibility(View.VISIBLE);
            fieldNameBank2.setText(bean.getFieldName2());
            fieldBank2.setText(getDecryptedText(bean.getField2()));
        }

        if (bean.getFieldName3() != null && bean.getField3() != null) {
            findViewById(R.id.head_field3).setVisibility(View.VISIBLE);
            fieldNameBank3.setText(bean.getFieldName3());
            fieldBank3.setText(getDecryptedText(bean.getField3()));
        }

        // check website availability.
        if (bean.getWebsite() != null && !bean.getWebsite().isEmpty()) {
            website.setText(bean.getWebsite());
            // Linkify turns the web URLs in the text into tappable links; text with no
            // recognizable URL stays plain.
            Linkify.addLinks(website, Linkify.WEB_URLS);
        } else {
            findViewById(R.id.head_website).setVisibility(View.GONE);
        }

        //set the personal pin
        personalPin.setText(getDecryptedText(bean.getPin()));
    }

    /**
     * Method to decipher a given text.
     *
     * @param text string to be decrypted.
     * @return decrypted text, or an empty string in case the decryption returns null.
     */
    private String getDecryptedText(String text) {
        // Holds the plaintext returned by KeyManagement.decrypt. A null result becomes "", so
        // setText always receives a string; the PIN, set without any emptiness check, relies on
        // this.
        String decryptedText = KeyManagement.decrypt(text);

        if (decryptedText == null)
            decryptedText = "";

        return decryptedText;
    }

    /**
     * Activity callback method.
     * <p>
     * Method to implement the activity behavior when hardware "BACK" button is pressed.
     */
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the exit uses these slide
        // animations instead of the default transition.
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    /**
     * Initialize and inflate a menu instance.
     * Note: See menu "menu.xml" for the respective implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        menu.findItem(R.id.deleteItem).setVisible(true);
        // The menu resource is shared; this detail screen forces delete visible and hides reload.
        menu.findItem(R.id.reload).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Implements the menu item events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called only for its side effects and its result is discarded. The method
        // returns true for every item, including unknown ones.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // option to logout the account.
            case R.id.logout:
                Utilities.logout(this);
                break;

            // Option to invoke AccountActivity screen.
            case R.id.account:
                Intent i = new Intent(this.getApplicationContext(), AccountActivity.class);
                startActivity(i);
                // finish removes this detail screen, so going back from AccountActivity does not
                // return here.
                this.finish();
                this.overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                break;

            // option to verify if is necessary to delete the respective data.
            case R.id.deleteItem:
                removeDataAlertDialog();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Display the activity elements.
     */
    public void showViews() {
        // Inverse of hideViews; after either call exactly one of the content and hideView is
        // visible.
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    /**
     * Hide the activity elements.
     */
    public void hideViews() {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    /**
     * Override view click event.
     */
    public void onClick(View v) {
        Intent i;
        Bundle bundle;

        // Only the bean is forwarded, because banking entries carry no category code. finish then
        // drops this screen from the back stack.
        if (v.getId() == R.id.floatButton_desc_edit) {
            i = new Intent(this.getApplicationContext(), EditBankingActivity.class);
            bundle = new Bundle();
            bundle.putParcelable("bean", bean);
            i.putExtra("bean", bundle);

            // start edit activity after pressing the respective button.
            startActivity(i);
            finish();
        }
    }

    /**
     * Method to remove the respective data.
     */
    private void removeDataAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);

        alert.setTitle(getResources().getString(R.string.delete) + " " + bean.getTitle());
        // Non-cancelable confirmation: tapping outside or pressing back does nothing, and only Yes
        // or No closes it.
        alert.setCancelable(false);
        alert.setMessage(R.string.are_you_sure);

        alert.setPositiveButton(R.string.yes, (dialog, which) -> {

            // Deletes by the id read in onCreate, then sets "changesbanking" = true in its own
            // preference file. apply queues that write without blocking the click handler.
            DBController.getInstance(DescriptionBankingActivity.this).deleteDataBanking(id);
            SharedPreferences.Editor editor = getSharedPreferences("changesbanking", MODE_PRIVATE).edit();
            editor.putBoolean("changesbanking", true);
            editor.apply();

            // The toast uses the bean title, then finish closes this screen because its entry no
            // longer exists.
            Toast.makeText(getApplicationContext(), bean.getTitle() + " " + getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            finish();
        });
        alert.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        alert.show();
    }
}
