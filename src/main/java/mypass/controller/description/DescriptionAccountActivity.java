/*
 * Shows one stored entry passed in through the Intent, lets the user edit, move, copy or delete
 * it, and provides the back and menu navigation. onCreate reads the Parcelable bean and a category
 * code, binds the views, then runs a three-step Task: show the overlay, decrypt the bean's fields
 * in place, then fill the views through setData. The move and copy dialogs turn checkbox choices
 * into category codes and hand them to AccountMoverTask or AccountCopyTask. Deletion removes the
 * row through DBController and raises a per-category change flag in SharedPreferences.
 */
package mypass.controller.description;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mypass.controller.AccountActivity;
import mypass.controller.BaseActivity;
import mypass.controller.R;
import mypass.controller.edit.EditAccountActivity;
import mypass.datasource.AccountBean;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.AccountCopyTask;
import mypass.utilities.async.AccountMoverTask;
import mypass.utilities.async.Task;
import mypass.utilities.crypt.Crypt;

public class DescriptionAccountActivity extends BaseActivity implements View.OnClickListener {


    private AppBarLayout toolbar;
    private NestedScrollView scrollView;
    private RelativeLayout hideView;
    private TextView username;
    private TextView description;
    private TextView account;
    private TextView website;
    private TextView title;

    /**
     * Copied from the bean in onCreate and used only by deletion. It stays 0 when no bean arrives,
     * while move and copy read bean.getId() directly.
     */
    private int id;

    /**
     * Category code from the "accounttype" extra, defaulting to 0. The delete switch maps 0 to
     * accounts, 1 to notes, 2 to computer and 3 to others. For code 1 the password field is shown
     * as a note.
     */
    private int accountType;
    /**
     * Arrives holding stored, encrypted values. decryptData overwrites them in place, so once it
     * finishes, the same object carries plaintext into EditAccountActivity.
     */
    private AccountBean bean;
    private ProgressBar progressBar;
    private LinearLayout elementsContainer;
    private RelativeLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.description_account);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);
        hideView = findViewById(R.id.hideView);
        progressBar = findViewById(R.id.progressBar);
        overlay = findViewById(R.id.overlay);
        elementsContainer = findViewById(R.id.elementsContainer);
        // Raises the progress bar and overlay above their siblings so they can cover the content
        // while decryption runs.
        progressBar.bringToFront();
        overlay.bringToFront();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's navigation icon goes through onBackPressed, so it gets the same slide
        // animation as the hardware back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        Intent intent = getIntent();
        accountType = intent.getIntExtra("accounttype", 0);
        Bundle bundle = intent.getBundleExtra("bean");
        // The bean is nested in a Bundle under "bean" inside the extra of the same name. onClick
        // builds this same shape when it opens the editor.
        bean = bundle.getParcelable("bean");

        if (bean != null) {
            id = bean.getId();
            setTitle(bean.getTitle());
        } else {
            setTitle("");
        }
        // initLayouts must come first, because the last step of decryptData calls setData, which
        // writes into the TextView fields assigned there.
        initLayouts();
        decryptData();
    }

    /**
     * Maps a null result from Crypt.decrypt to "", so the bean never receives null from
     * decryption. setData then treats an undecryptable standard field as empty and hides its row.
     */
    private String getDecryptedText(String value) {
        String temp;
        temp = Crypt.decrypt(value);
        if (temp == null)
            return "";
        return temp;
    }

    private void decryptData() {
        // The first and last steps wrap their view changes in runOnUiThread, so those changes
        // reach the UI thread whichever thread Task uses. The middle step only touches the bean.
        try (Task task = new Task()) {
            task.execute(
                    () -> runOnUiThread(() -> {
                        overlay.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }),

                    () -> {
                        // Any exception is caught and printed, so this step ends normally. Fields
                        // after the one that failed keep their stored, still-encrypted values.
                        try {
                            bean.setUsername(getDecryptedText(bean.getUsername()));
                            bean.setEmail(getDecryptedText(bean.getEmail()));
                            bean.setDescription(getDecryptedText(bean.getDescription()));
                            // A custom field is decrypted only when both its name and value are
                            // non-null, which is the same condition setData uses to show that row.
                            // Title and website are never passed through Crypt.
                            if (bean.getFieldName1() != null && bean.getField1() != null)
                                bean.setField1(getDecryptedText(bean.getField1()));
                            if (bean.getFieldName2() != null && bean.getField2() != null)
                                bean.setField2(getDecryptedText(bean.getField2()));
                            if (bean.getFieldName3() != null && bean.getField3() != null)
                                bean.setField3(getDecryptedText(bean.getField3()));
                            // The password is decrypted for every category. For code 1 it carries
                            // the note text that setData places in the note row.
                            bean.setPassword(getDecryptedText(bean.getPassword()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },

                    () -> runOnUiThread(() -> {
                        // The container is revealed only here, after decryption, so encrypted
                        // values are never displayed.
                        elementsContainer.setVisibility(View.VISIBLE);
                        setData();
                        overlay.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }));
        }
    }

    /**
     * Each standard row (username, email, description, website) is hidden when its value is null
     * or empty. A custom row is shown when name and value are both non-null, so an empty custom
     * value still shows its header.
     */
    private void setData() {
        title.setText(bean.getTitle());
        if (bean.getUsername() != null && !bean.getUsername().isEmpty()) {
            username.setText(bean.getUsername());
        } else
            findViewById(R.id.head_Username).setVisibility(View.GONE);

        if (bean.getEmail() != null && !bean.getEmail().isEmpty()) {
            account.setText(bean.getEmail());
        } else
            findViewById(R.id.head_account).setVisibility(View.GONE);

        if (bean.getDescription() != null && !bean.getDescription().isEmpty()) {
            description.setText(bean.getDescription());
        } else
            findViewById(R.id.head_description).setVisibility(View.GONE);

        if (bean.getWebsite() != null && !bean.getWebsite().isEmpty()) {
            website.setText(bean.getWebsite());
            // Turns web addresses in the website text into tappable links; any other text stays
            // plain.
            Linkify.addLinks(website, Linkify.WEB_URLS);
        } else
            findViewById(R.id.head_website).setVisibility(View.GONE);

        if (bean.getFieldName1() != null && bean.getField1() != null) {
            findViewById(R.id.head_field1).setVisibility(View.VISIBLE);
            TextView fieldName = findViewById(R.id.textView_fieldName1);
            TextView field = findViewById(R.id.textView_field1);

            fieldName.setText(bean.getFieldName1());
            field.setText(bean.getField1());
        }

        if (bean.getFieldName2() != null && bean.getField2() != null) {
            findViewById(R.id.head_field2).setVisibility(View.VISIBLE);
            TextView fieldName = findViewById(R.id.textView_fieldName2);
            TextView field = findViewById(R.id.textView_field2);

            fieldName.setText(bean.getFieldName2());
            field.setText(bean.getField2());
        }

        if (bean.getFieldName3() != null && bean.getField3() != null) {
            findViewById(R.id.head_field3).setVisibility(View.VISIBLE);
            TextView fieldName = findViewById(R.id.textView_fieldName3);
            TextView field = findViewById(R.id.textView_field3);

            fieldName.setText(bean.getFieldName3());
            field.setText(bean.getField3());
        }

        // For example, code 1 hides head_password, shows head_note and writes the password value
        // into textView_note. Codes 0, 2 and 3 write it into the password view.
        if (accountType != 1) {
            TextView password = findViewById(R.id.textView_description_password);
            password.setText(bean.getPassword());
        } else {
            findViewById(R.id.head_password).setVisibility(View.GONE);
            findViewById(R.id.head_note).setVisibility(View.VISIBLE);
            TextView note = findViewById(R.id.textView_note);
            note.setText(bean.getPassword());
        }
    }

    private void initLayouts() {
        username = findViewById(R.id.textView_Username);
        description = findViewById(R.id.textView_description);
        account = findViewById(R.id.textView_Account);
        website = findViewById(R.id.textView_website);
        title = findViewById(R.id.textView_title);

        // All three buttons share this activity as listener, and onClick tells them apart by view
        // id.
        FloatingActionButton floatingActionButtonEdit = findViewById(R.id.floatButton_desc_edit);
        FloatingActionButton floatingActionButtonMove = findViewById(R.id.floatButton_desc_move);
        FloatingActionButton floatingActionButtonCopy = findViewById(R.id.floatButton_desc_copy);

        floatingActionButtonEdit.setOnClickListener(this);
        floatingActionButtonMove.setOnClickListener(this);
        floatingActionButtonCopy.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        // The transition override has to come after super.onBackPressed, which starts the finish
        // it animates.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // This screen shows the delete item and hides reload from the shared menu resource.
        menu.findItem(R.id.deleteItem).setVisible(true);
        menu.findItem(R.id.reload).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, including for item ids not listed in the switch.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.deleteItem:
                removeDataAlertDialog();
                break;
            case R.id.account:
                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so back from
                // AccountActivity does not return to the entry.
                finish();
                overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                break;
            case R.id.logout:
                Utilities.logout(this);
                break;
        }

        return true;
    }

    /**
     * showViews brings back the toolbar and content and hides hideView. hideViews, below, does the
     * reverse.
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

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.floatButton_desc_edit:
                intent = new Intent(getApplicationContext(), EditAccountActivity.class);
                Bundle bundle = new Bundle();
                // Passes the bean as it is now, decrypted once the task has finished. This screen
                // then closes, so it does not stay beneath the editor.
                bundle.putParcelable("bean", bean);
                intent.putExtra("accounttype", accountType);
                intent.putExtra("bean", bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.floatButton_desc_move:
                showDialogMoveAccount();
                break;
            case R.id.floatButton_desc_copy:
                showDialogCopyAccount();
                break;
        }
    }


    /**
     * On Yes, deletes the row by id from the table chosen by accountType. It then sets a boolean
     * in a SharedPreferences file whose name matches the key, recording that the category changed.
     * For a code other than 0 to 3, nothing is deleted and editor stays null, yet the toast and
     * finish still happen.
     */
    private void removeDataAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        alert.setTitle(getResources().getString(R.string.delete) + " " + bean.getTitle());
        alert.setCancelable(false);
        alert.setMessage(R.string.are_you_sure);
        alert.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            DBController dbController = DBController.getInstance(this);
            SharedPreferences.Editor editor = null;
            switch (accountType) {
                case 1:
                    dbController.deleteDataNotes(id);
                    editor = getSharedPreferences("changesnotes", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changesnotes", true);
                    break;
                case 2:
                    dbController.deleteDataComputer(id);
                    editor = getSharedPreferences("changescomp", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changescomp", true);
                    break;
                case 3:
                    dbController.deleteDataOthers(id);
                    // File and key are used exactly as spelled; anything reading this flag must
                    // use the same string.
                    editor = getSharedPreferences("changesothres", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changesothres", true);
                    break;
                case 0:
                    dbController.deleteDataAccounts(id);
                    editor = getSharedPreferences("changesaccount", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("changesaccount", true);
                    break;
            }
            if (editor != null)
                editor.apply();
            Toast.makeText(getApplicationContext(), bean.getTitle() + " " + getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            dialogInterface.dismiss();
            finish();
        });
        alert.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
        alert.show();
    }

    /**
     * Offers the four categories as checkboxes. The click listeners below make them behave as a
     * single choice, and OK moves the entry to the one chosen.
     */
    private void showDialogMoveAccount() {
        AlertDialog.Builder dialogMoveAccount = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        dialogMoveAccount.setTitle(getResources().getString(R.string.moveAccount));
        dialogMoveAccount.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.list_categories, null);
        dialogMoveAccount.setView(view);

        CheckBox accounts = view.findViewById(R.id.checkBoxAccounts);
        CheckBox computer = view.findViewById(R.id.checkBoxComputer);
        CheckBox notes = view.findViewById(R.id.checkBoxNotes);
        CheckBox others = view.findViewById(R.id.checkBoxOthers);

        // Checking a box clears the other three. Unchecking it leaves nothing chosen, and then OK
        // does nothing.
        accounts.setOnClickListener(view1 -> {
            if (accounts.isChecked())
                uncheckCheckboxes(computer, notes, others);
        });

        computer.setOnClickListener(view1 -> {
            if (computer.isChecked())
                uncheckCheckboxes(accounts, notes, others);
        });

        notes.setOnClickListener(view1 -> {
            if (notes.isChecked())
                uncheckCheckboxes(computer, accounts, others);
        });

        others.setOnClickListener(view1 -> {
            if (others.isChecked())
                uncheckCheckboxes(computer, notes, accounts);
        });

        dialogMoveAccount.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            // Checkbox order differs from code order: notes maps to 1 and computer to 2. If
            // several boxes were somehow checked, the first match in the order accounts, computer,
            // notes, others wins.
            int dest = -1;
            if (accounts.isChecked())
                dest = 0;
            else if (computer.isChecked())
                dest = 2;
            else if (notes.isChecked())
                dest = 1;
            else if (others.isChecked())
                dest = 3;
            // With nothing selected, the builder's default dismissal closes the dialog and no task
            // starts.
            if (dest == -1)
                return;

            // Arguments are source category, destination category, then entry id. On completion
            // the toast appears and this screen closes.
            new AccountMoverTask(this, accountType, dest, bean.getId()) {
                @Override
                protected void onCompleteTask() {
                    Toast.makeText(DescriptionAccountActivity.this, R.string.accountMoved, Toast.LENGTH_SHORT).show();
                    DescriptionAccountActivity.this.finish();
                }
            }.start();
        });

        dialogMoveAccount.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        dialogMoveAccount.show();
    }


    private void uncheckCheckboxes(CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3) {
        checkBox.setChecked(false);
        checkBox2.setChecked(false);
        checkBox3.setChecked(false);
    }

    /**
     * Uses the same category layout as the move dialog, but without the exclusivity listeners, so
     * the entry can be copied to several categories in one action.
     */
    private void showDialogCopyAccount() {
        AlertDialog.Builder dialogCopyAccount = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        dialogCopyAccount.setTitle(getResources().getString(R.string.copyAccount));
        dialogCopyAccount.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.list_categories, null);
        TextView title = view.findViewById(R.id.titleChooseAction);
        title.setText(R.string.chooseCopyAccount);
        dialogCopyAccount.setView(view);

        CheckBox accounts = view.findViewById(R.id.checkBoxAccounts);
        CheckBox computer = view.findViewById(R.id.checkBoxComputer);
        CheckBox notes = view.findViewById(R.id.checkBoxNotes);
        CheckBox others = view.findViewById(R.id.checkBoxOthers);

        // Collects codes in the fixed order accounts (0), computer (2), notes (1), others (3). For
        // example, ticking Notes and Accounts gives [0, 1]. The current category is not filtered
        // out, so it may appear in the list.
        List<Integer> listDestinationCopy = new ArrayList<>();

        dialogCopyAccount.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            if (accounts.isChecked())
                listDestinationCopy.add(0);
            if (computer.isChecked())
                listDestinationCopy.add(2);
            if (notes.isChecked())
                listDestinationCopy.add(1);
            if (others.isChecked())
                listDestinationCopy.add(3);
            if (listDestinationCopy.isEmpty())
                return;

            // The argument order here is id, then source category, which is the reverse of
            // AccountMoverTask's category-then-id order.
            new AccountCopyTask(this, bean.getId(), accountType, listDestinationCopy) {

                @Override
                protected void onCompleteTask() {
                    Toast.makeText(DescriptionAccountActivity.this, R.string.accountCopied, Toast.LENGTH_SHORT).show();
                    DescriptionAccountActivity.this.finish();
                }
            }.start();

        });

        dialogCopyAccount.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        dialogCopyAccount.show();
    }
}
