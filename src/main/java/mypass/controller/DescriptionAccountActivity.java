/*
 * Shows one stored entry of the accounts, notes, computer or others category, built from a
 * Parcelable bean and an integer category code passed in the launching intent. onCreate reads the
 * bean and the code, then initLayouts fills the views, decrypting the password or note and the
 * three custom fields through getDecryptedText. The edit button hands the same bean and code to
 * the edit screen. The move button asks for a target category and starts an AccountMoverTask. The
 * delete menu item removes the row by id from the table that matches the category code and raises
 * that category's change flag.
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
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.utilities.AccountMoverTask;
import mypass.utilities.KeyManagement;
import mypass.utilities.Utilities;

/**
 * Activity that displays the information stored previously in the data base
 * and reacts accordingly in the inflated menu selection.
 * <p>
 * See {@link DBController},<p>
 * {@link KeyManagement},<p>
 * {@link AccountMoverTask},<p>
 * {@link Utilities} and<p>
 * {@link mypass.datasource.AccountBean} for more details.
 */
public class DescriptionAccountActivity extends BaseActivity implements View.OnClickListener {

    // global fields.
    private AccountBean bean;
    /**
     * Row id copied from the bean in onCreate. It stays 0 when no bean arrives, and it is the key
     * the delete dialog uses.
     */
    private int id;
    /**
     * Category code from the "accounttype" extra, 0 when the extra is absent: 0 accounts, 1 notes,
     * 2 computer, 3 others, as the delete switch maps them. It chooses the password or note
     * layout, the table to delete from and the source category for a move.
     */
    private int accountType;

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

        setContentView(R.layout.description_account);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);

        // Elements
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation arrow goes through onBackPressed, so the up button gets the same
        // slide-out transition as the hardware back key.
        mToolbar.setNavigationOnClickListener(view -> DescriptionAccountActivity.this.onBackPressed());

        // receiving shared parameters
        accountType = getIntent().getIntExtra("accounttype", 0);

        // The bean travels inside a nested Bundle stored under "bean". onClick builds the same
        // shape when it forwards the bean to the edit screen, so both key names must match the
        // sender.
        Bundle bundle = getIntent().getBundleExtra("bean");
        bean = bundle.getParcelable("bean");
        // if bean is valid, then set the title and ID.
        if (bean != null) {
            id = bean.getId();
            setTitle(bean.getTitle());
        } else
            setTitle("");

        // invoke init layout method
        initLayouts();
    }

    /**
     * Method to decipher a given text.
     *
     * @param text string to be decrypted.
     * @return decrypted text, or an empty string in case the decryption returns null.
     */
    private String getDecryptedText(String text) {
        // Holds the plaintext returned by KeyManagement.decrypt. A null result becomes "", so
        // setText always receives a string.
        String decryptedText = KeyManagement.decrypt(text);
        if (decryptedText == null)
            decryptedText = "";

        return decryptedText;
    }

    /**
     * Method to initialize and display the respective information in the layouts.
     * Note: some fields may not be displayed.
     */
    private void initLayouts() {
        // local fields.
        TextView title;
        TextView password;
        TextView description;
        TextView email;
        TextView field1;
        TextView fieldName1;
        TextView field2;
        TextView fieldName2;
        TextView field3;
        TextView fieldName3;
        TextView website;
        TextView username;

        FloatingActionButton fab;
        FloatingActionButton fab1;

        // Elements
        website = findViewById(R.id.textView_website);
        username = findViewById(R.id.textView_Username);
        description = findViewById(R.id.textView_description);
        email = findViewById(R.id.textView_Account);
        password = findViewById(R.id.textView_description_password);
        field1 = findViewById(R.id.textView_field1);
        fieldName1 = findViewById(R.id.textView_fieldName1);
        field2 = findViewById(R.id.textView_field2);
        fieldName2 = findViewById(R.id.textView_fieldName2);
        field3 = findViewById(R.id.textView_field3);
        fieldName3 = findViewById(R.id.textView_fieldName3);
        title = findViewById(R.id.textView_title);

        // Both buttons use this activity as their listener, and onClick tells them apart by view
        // id.
        fab = findViewById(R.id.floatButton_desc_edit);
        fab1 = findViewById(R.id.floatButton_desc_move);

        // Default values
        title.setText(bean.getTitle());

        // check bean username value
        if (bean.getUsername() != null && !bean.getUsername().isEmpty())
            username.setText(bean.getUsername());
        else
            findViewById(R.id.head_Username).setVisibility(View.GONE);

        // Each optional field is shown only when it is non-null and non-empty; otherwise its whole
        // head container is set GONE, so an empty string hides the row just as null does.
        // Username, email, description and website are shown as stored, without decryption.
        if (bean.getEmail() != null && !bean.getEmail().isEmpty())
            email.setText(bean.getEmail());
        else
            findViewById(R.id.head_account).setVisibility(View.GONE);

        if (bean.getDescription() != null && !bean.getDescription().isEmpty())
            description.setText(bean.getDescription());
        else
            findViewById(R.id.head_description).setVisibility(View.GONE);

        if (bean.getWebsite() != null && !bean.getWebsite().isEmpty()) {
            website.setText(bean.getWebsite());
            // Linkify turns the web URLs in the text into tappable links; text with no
            // recognizable URL stays plain.
            Linkify.addLinks(website, Linkify.WEB_URLS);
        } else {
            findViewById(R.id.head_website).setVisibility(View.GONE);
        }

        // A custom field needs only a non-null name and a non-null value, so an empty value still
        // makes the row visible. When shown, it displays the name as stored and the value through
        // getDecryptedText.
        if (bean.getFieldName1() != null && bean.getField1() != null) {
            findViewById(R.id.head_field1).setVisibility(View.VISIBLE);
            fieldName1.setText(bean.getFieldName1());
            field1.setText(getDecryptedText(bean.getField1()));
        }

        if (bean.getFieldName2() != null && bean.getField2() != null) {
            findViewById(R.id.head_field2).setVisibility(View.VISIBLE);
            fieldName2.setText(bean.getFieldName2());
            field2.setText(getDecryptedText(bean.getField2()));
        }

        if (bean.getFieldName3() != null && bean.getField3() != null) {
            findViewById(R.id.head_field3).setVisibility(View.VISIBLE);
            fieldName3.setText(bean.getFieldName3());
            field3.setText(getDecryptedText(bean.getField3()));
        }

        // references to FAB buttons and associate click events.
        fab.setOnClickListener(this);
        fab1.setOnClickListener(this);

        // check which type of account
        if (accountType != 1) {
            // set text password
            password.setText(getDecryptedText(bean.getPassword()));
        } else {
            // case account type equals note
            findViewById(R.id.head_password).setVisibility(View.GONE);
            // For notes (code 1) the password slot holds the note text. The password head is
            // hidden, the note head is shown, and bean.getPassword is decrypted into
            // textView_note.
            findViewById(R.id.head_note).setVisibility(View.VISIBLE);

            // set text note
            TextView note;
            note = findViewById(R.id.textView_note);
            note.setText(getDecryptedText(bean.getPassword()));
        }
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
        // some option manipulations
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
        switch (v.getId()) {
            case R.id.floatButton_desc_edit:
                // Forwards the bean wrapped in a Bundle under "bean" plus the category code, the
                // same extras onCreate reads. finish then drops this screen from the back stack.
                i = new Intent(this.getApplicationContext(), EditAccountActivity.class);
                bundle = new Bundle();
                bundle.putParcelable("bean", bean);
                i.putExtra("accounttype", accountType);
                i.putExtra("bean", bundle);

                // start edit activity after pressing the respective button.
                startActivity(i);
                finish();
                break;

            case R.id.floatButton_desc_move:
                showDialogMoveAccount();
                break;

            default:
                break;
        }
    }

    /**
     * Method to remove the respective data.
     */
    private void removeDataAlertDialog() {
        // Non-cancelable confirmation: tapping outside or pressing back does nothing, and only Yes
        // or No closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);

        alert.setTitle(getResources().getString(R.string.delete) + " " + bean.getTitle());
        alert.setCancelable(false);
        alert.setMessage(R.string.are_you_sure);

        alert.setPositiveButton(R.string.yes, (dialog, which) -> {
            // editor stays null for an unknown category code. In that case nothing is deleted or
            // written, and only the toast and finish run.
            SharedPreferences.Editor editor = null;
            DBController dbController = DBController.getInstance(DescriptionAccountActivity.this);

            // Each branch deletes the row by id from its category's table and sets a boolean flag
            // of the same name in that category's own preference file. For example, code 2 calls
            // deleteDataComputer and writes "changescomp" = true.
            switch (accountType) {
                case 0:
                    dbController.deleteDataAccounts(id);
                    editor = getSharedPreferences("changesaccount", MODE_PRIVATE).edit();
                    editor.putBoolean("changesaccount", true);
                    break;

                case 1:
                    dbController.deleteDataNotes(id);
                    editor = getSharedPreferences("changesnotes", MODE_PRIVATE).edit();
                    editor.putBoolean("changesnotes", true);
                    break;

                case 2:
                    dbController.deleteDataComputer(id);
                    editor = getSharedPreferences("changescomp", MODE_PRIVATE).edit();
                    editor.putBoolean("changescomp", true);
                    break;

                case 3:
                    dbController.deleteDataOthers(id);
                    editor = getSharedPreferences("changesothres", MODE_PRIVATE).edit();
                    editor.putBoolean("changesothres", true);
                    break;

                default:
                    break;
            }

            // apply queues the flag write without blocking the click handler.
            if (editor != null)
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

    /**
     * Method to display a selectable list of categories.
     */
    private void showDialogMoveAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);

        alert.setTitle(getResources().getString(R.string.moveAccount));
        alert.setCancelable(false);
        // Inflated with no parent because the dialog supplies the container through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.list_categories, null);
        alert.setView(dialogView);

        CheckBox accounts;
        CheckBox computer;
        CheckBox notes;
        CheckBox other;

        accounts = dialogView.findViewById(R.id.checkBoxAccounts);
        computer = dialogView.findViewById(R.id.checkBoxComputer);
        notes = dialogView.findViewById(R.id.checkBoxNotes);
        other = dialogView.findViewById(R.id.checkBoxOthers);

        // onclick listener accounts.
        accounts.setOnClickListener(view -> {
            if (accounts.isChecked())
                uncheckCheckboxes(computer, notes, other);
        });

        // onclick listener computer.
        computer.setOnClickListener(view -> {
            if (computer.isChecked())
                uncheckCheckboxes(accounts, notes, other);
        });

        // onclick listener notes.
        notes.setOnClickListener(view -> {
            if (notes.isChecked())
                uncheckCheckboxes(computer, accounts, other);
        });

        // onclick listener others.
        other.setOnClickListener(view -> {
            if (other.isChecked())
                uncheckCheckboxes(computer, notes, accounts);
        });

        // positive and negative button functionality.
        alert.setPositiveButton(R.string.ok, (dialog, which) -> {

            // target category: 0 accounts, 1 notes, 2 computer, 3 others
            int type = -1;
            // If several boxes were checked, the first in this order wins. With none checked, type
            // stays -1, no move starts and the dialog simply closes.
            if (accounts.isChecked())
                type = 0;
            else if (computer.isChecked())
                type = 2;
            else if (notes.isChecked())
                type = 1;
            else if (other.isChecked())
                type = 3;

            // Invoke the async task to move the account to another category.
            if (type != -1) {
                // Moves the entry with this bean's id from accountType to the chosen type. The
                // overridden onCompleteTask shows a toast and closes this screen.
                new AccountMoverTask(DescriptionAccountActivity.this, accountType, type, bean.getId()) {
                    @Override
                    protected void onCompleteTask() {
                        Toast.makeText(DescriptionAccountActivity.this, R.string.accountMoved, Toast.LENGTH_SHORT).show();
                        DescriptionAccountActivity.this.finish();
                    }
                }.start();
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        alert.show();
    }

    /**
     * Method to uncheck all given checkboxes.
     */
    private void uncheckCheckboxes(CheckBox check1, CheckBox check2, CheckBox check3) {
        // Called from the listener of the fourth box, which keeps its own checked state while
        // these three are cleared.
        check1.setChecked(false);
        check2.setChecked(false);
        check3.setChecked(false);
    }
}
