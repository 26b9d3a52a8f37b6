/*
 * Shows one banking record passed in through the launching intent, decrypting its fields before it
 * fills the screen. onCreate reads the parcelable bean from the "bean" bundle extra, binds the
 * views in initLayouts, then calls decryptData. That method's three Task steps show an overlay,
 * overwrite the bean's encrypted fields in place with plaintext, and finally call setData on the
 * UI thread to fill or hide each section. The same bean instance, now holding plaintext, is what
 * the edit button forwards to EditBankingActivity and what the delete dialog uses for its title.
 */
package mypass.controller.description;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import mypass.controller.AccountActivity;
import mypass.controller.BaseActivity;
import mypass.controller.R;
import mypass.controller.edit.EditBankingActivity;
import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.crypt.Crypt;

/**
 * This class shows the data of banking elements
 */
public class DescriptionBankingActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * TextViews, layouts,hideView and ProgressBar to show the data
     */
    private TextView pin, securityCode, iban, bic, swift, cardNumber, title, description, account, website, username;
    /**
     * The scroll view, the app bar and hideView are swapped against each other by showViews and
     * hideViews.
     */
    private NestedScrollView scrollView;
    private LinearLayout elementsContainer;

    private RelativeLayout hideView;
    private ProgressBar progressBar;
    private RelativeLayout overlay;
    private AppBarLayout toolbar;

    /**
     * Id of the element in the database
     */
    private int id;

    /**
     * Holds encrypted values when received; after decryptData's middle step the decrypted fields
     * are replaced by plaintext, and both setData and onClick read that updated state.
     */
    private BankingBean bean;

    /**
     * initLayouts must run before decryptData, because decryptData's last step calls setData,
     * which writes into the TextView fields that initLayouts assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.description_banking);

        scrollView = findViewById(R.id.scrollViewElements);
        toolbar = findViewById(R.id.appBar);


        hideView = findViewById(R.id.hideView);

        progressBar = findViewById(R.id.progressBar);
        overlay = findViewById(R.id.overlay);
        elementsContainer = findViewById(R.id.elementsContainer);
        // Bringing the progress bar and overlay to the front keeps them drawn above the other
        // children of their parent while decryption runs.
        progressBar.bringToFront();
        overlay.bringToFront();
        // This local Toolbar shadows the AppBarLayout field of the same name; only the local
        // becomes the action bar, while the field is what hideViews and showViews toggle.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //if back navigation button is pressed
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        //retrieve the bean from bundle
        bean = getIntent().getBundleExtra("bean").getParcelable("bean");

        // Without a bean, id keeps its default of 0 and the title is left blank.
        if (bean != null)
        {
            //retrieve element id
            id = bean.getId();
            setTitle(bean.getTitle());
        } else
            setTitle("");


        //init the layouts
        initLayouts();

        //decrypt and process all data contained in the bean
        decryptData();

    }

    /**
     * This method decrypt data asynchronously
     * At the end, makes the elements visible on ui
     */
    private void decryptData()
    {
        // The try-with-resources closes the Task when the block exits. The three lambdas are a
        // before step and an after step, both posted to the UI thread, with the decryption step
        // between them, which is not wrapped in runOnUiThread.
        try (Task task = new Task())
        {
            task.execute(() -> runOnUiThread(() ->
            {
                //show the overlay and the progress bar while decrypting
                overlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }), () ->
            {
                // getDecryptedText turns a null decryption result into "", so a field that cannot
                // be decrypted ends up empty, and setData then hides it. An exception partway
                // through skips the remaining assignments: fields already handled keep their
                // plaintext, and the rest stay as stored.
                try
                {

                    //set all decrypted field to the bean
                    bean.setIban(getDecryptedText(bean.getIban()));
                    bean.setCardNumber(getDecryptedText(bean.getCardNumber()));
                    bean.setSafetyCode(getDecryptedText(bean.getSafetyCode()));
                    bean.setUsername(getDecryptedText(bean.getUsername()));
                    bean.setEmail(getDecryptedText(bean.getEmail()));
                    bean.setDescription(getDecryptedText(bean.getDescription()));
                    // A custom field is decrypted only when both its name and its value are
                    // non-null; the name itself is never decrypted. Title, swift, bic and website
                    // are not decrypted here either, so they are displayed as stored.
                    if (bean.getFieldName1() != null)
                    {
                        if (bean.getField1() != null)
                            bean.setField1(getDecryptedText(bean.getField1()));
                    }

                    if (bean.getFieldName2() != null)
                    {
                        if (bean.getField2() != null)
                            bean.setField2(getDecryptedText(bean.getField2()));
                    }

                    if (bean.getFieldName3() != null)
                    {
                        if (bean.getField3() != null)
                            bean.setField3(getDecryptedText(bean.getField3()));
                    }
                    bean.setPin(getDecryptedText(bean.getPin()));

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }, () -> runOnUiThread(() ->
            {
                //set visible the elementsContainer and set data
                elementsContainer.setVisibility(View.VISIBLE);

                setData();

                //make gone the overlay on ui
                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }));
        }
    }

    /**
     * This method set all information's to the layout
     */
    private void setData()
    {
        // Each fixed field follows one rule: non-null and non-empty text is shown, and anything
        // else hides the field's container. For example, an IBAN that decrypted to "" hides
        // cardView_description_iban.
        title.setText(bean.getTitle());
        if (bean.getIban() != null && !bean.getIban().isEmpty())
        {
            iban.setText(bean.getIban());
        } else
        {
            findViewById(R.id.cardView_description_iban).setVisibility(View.GONE);
        }

        if (bean.getSwift() != null && !bean.getSwift().isEmpty())
        {
            swift.setText(bean.getSwift());
        } else
        {
            findViewById(R.id.head_swift).setVisibility(View.GONE);
        }

        if (bean.getBic() != null && !bean.getBic().isEmpty())
        {
            bic.setText(bean.getBic());
        } else
        {
            findViewById(R.id.head_bic).setVisibility(View.GONE);
        }

        if (bean.getCardNumber() != null && !bean.getCardNumber().isEmpty())
        {
            cardNumber.setText(bean.getCardNumber());
        } else
        {
            findViewById(R.id.cardView_description_card_number).setVisibility(View.GONE);
        }

        if (bean.getSafetyCode() != null && !bean.getSafetyCode().isEmpty())
        {
            securityCode.setText(bean.getSafetyCode());
        } else
        {
            findViewById(R.id.cardView_head_security_code).setVisibility(View.GONE);
        }

        if (bean.getUsername() != null && !bean.getUsername().isEmpty())
        {
            username.setText(bean.getUsername());
        } else
        {
            findViewById(R.id.head_Username).setVisibility(View.GONE);
        }

        if (bean.getEmail() != null && !bean.getEmail().isEmpty())
        {
            account.setText(bean.getEmail());
        } else
        {
            findViewById(R.id.head_account).setVisibility(View.GONE);
        }

        if (bean.getDescription() != null && !bean.getDescription().isEmpty())
        {
            description.setText(bean.getDescription());
        } else
        {
            findViewById(R.id.head_description).setVisibility(View.GONE);
        }

        // Custom rows are only ever made visible, never hidden here, and only when both name and
        // value are non-null. Unlike the fixed fields, a value that decrypted to "" still shows
        // its row, with an empty value.
        if (bean.getFieldName1() != null)
        {
            if (bean.getField1() != null)
            {
                findViewById(R.id.head_field1).setVisibility(View.VISIBLE);
                TextView fieldName = findViewById(R.id.textView_fieldName1);
                TextView field = findViewById(R.id.textView_field1);
                fieldName.setText(bean.getFieldName1());
                field.setText(bean.getField1());
            }
        }

        if (bean.getFieldName2() != null)
        {
            if (bean.getField2() != null)
            {
                findViewById(R.id.head_field2).setVisibility(View.VISIBLE);
                TextView fieldName = findViewById(R.id.textView_fieldName2);
                TextView field = findViewById(R.id.textView_field2);
                fieldName.setText(bean.getFieldName2());
                field.setText(bean.getField2());
            }
        }

        if (bean.getFieldName3() != null)
        {
            if (bean.getField3() != null)
            {
                findViewById(R.id.head_field3).setVisibility(View.VISIBLE);
                TextView fieldName = findViewById(R.id.textView_fieldName3);
                TextView field = findViewById(R.id.textView_field3);
                fieldName.setText(bean.getFieldName3());
                field.setText(bean.getField3());
            }
        }
        // Linkify makes any web URLs in the website text clickable; without a website the whole
        // head_website section is hidden.
        if (bean.getWebsite() != null && !bean.getWebsite().isEmpty())
        {
            website.setText(bean.getWebsite());
            Linkify.addLinks(website, Linkify.WEB_URLS);
        } else
        {
            findViewById(R.id.head_website).setVisibility(View.GONE);
        }

        // The PIN has no visibility check, so an empty or undecryptable PIN shows as empty text
        // rather than hiding its section.
        pin.setText(bean.getPin());
    }

    /**
     * This method find layouts element and initialize them
     */
    private void initLayouts()
    {
        pin = findViewById(R.id.textView_credit_card_pin);
        securityCode = findViewById(R.id.textView_credit_card_safety_code);
        iban = findViewById(R.id.textView_iban);
        bic = findViewById(R.id.textView_bic);
        swift = findViewById(R.id.textView_swift);
        cardNumber = findViewById(R.id.textView_credit_card_number);
        title = findViewById(R.id.textView_title);
        description = findViewById(R.id.textView_description);
        account = findViewById(R.id.textView_Account);
        website = findViewById(R.id.textView_website);
        username = findViewById(R.id.textView_Username);

        // The edit button reports clicks to this activity's onClick.
        FloatingActionButton floatingActionButton = findViewById(R.id.floatButton_desc_edit);
        floatingActionButton.setOnClickListener(this);

    }

    /**
     * This method decrypt a string using crypt library, returning an empty string if the result is null
     *
     * @param text Encrypted string
     * @return Decrypted string
     */
    private String getDecryptedText(String text)
    {
        // Failure is collapsed into the empty string: if Crypt.decrypt returns null, the caller
        // receives "", so no bean field set through here becomes null.
        String fieldValue = Crypt.decrypt(text);
        if (fieldValue == null)
        {
            fieldValue = "";
        }
        return fieldValue;
    }

    /**
     * Override method that lead the user into the previous activity.
     *
     */
    @Override
    public void onBackPressed()
    {
        // The slide animation is applied after the default back handling has finished the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The shared menu resource is reused, with delete shown and reload hidden for this screen.
        getMenuInflater().inflate(R.menu.menu, menu);
        //set the delete item visible in the menu
        menu.findItem(R.id.deleteItem).setVisible(true);
        menu.findItem(R.id.reload).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every branch, and an unmatched id as well, returns true. The account branch also
        // finishes this activity, so returning from AccountActivity does not land back on this
        // record.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.deleteItem:
                removeDataAlertDialog();
                break;
            case R.id.logout:
                Utilities.logout(this);
                break;
            case R.id.account:
                Intent intentAccount = new Intent(getApplicationContext(), AccountActivity.class);
                startActivity(intentAccount);
                finish();
                overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                break;
        }
        return true;
    }

    /**
     * hideViews swaps the scroll view and the app bar for hideView; showViews puts them back.
     */
    public void showViews()
    {
        scrollView.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    @Override
    public void hideViews()
    {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // The bean forwarded here already holds decrypted values, in the same nested-bundle shape
        // onCreate expects. Calling finish removes this screen from the back stack.
        switch (v.getId())
        {
            case R.id.floatButton_desc_edit:
                Intent intent = new Intent(getApplicationContext(), EditBankingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("bean", bean);
                intent.putExtra("bean", bundle);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * This build an alert dialog, asking to the user if he really wants to delete the item.
     */
    private void removeDataAlertDialog()
    {
        // Making the dialog non-cancelable means only the yes or no buttons can close it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        String title = getResources().getString(R.string.delete) + " " + bean.getTitle();
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.are_you_sure);

        alertDialogBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) ->
        {
            // The row is deleted by the id taken from the bean in onCreate. The delete also stores
            // true under "changesbanking" in the preferences file of the same name, with apply
            // writing it in the background, and then the activity closes.
            DBController.getInstance(this).deleteDataBanking(id);
            SharedPreferences prefs = getSharedPreferences("changesbanking", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("changesbanking", true);
            edit.apply();
            String text = bean.getTitle() + " " + getResources().getString(R.string.deleted);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            dialogInterface.dismiss();
            finish();
        });

        alertDialogBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialogBuilder.show();
    }

}
