/*
 * Screen for editing one stored banking entry. It reads a BankingBean from the intent and fills
 * the form, and it lets the user reveal up to three custom named fields. A confirmed save checks
 * the title and pin, then runs a Task that encrypts most values, writes them through
 * DBController.updateDataBanking and sets the "changesbanking" preference flag. The numFields
 * counter is shared by setLayouts and setFieldName: it counts the custom slots in use and picks
 * which slot is filled next.
 */
package mypass.controller.edit;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;
import mypass.utilities.crypt.Crypt;

public class EditBankingActivity extends BaseActivity implements View.OnClickListener {

	private AppBarLayout toolbar;
	private RelativeLayout hideView;
	private NestedScrollView scrollView;
	private BankingBean bean;
	private EditText title, account, website, username, pin, description, safetyCode, cardNumber, iban, bic, swift, field1, field2, field3;
	private TextView fieldName1, fieldName2, fieldName3;
	/**
	 * Count of visible custom field slots, from 0 to 3. setLayouts sets it from the bean and
	 * setFieldName reads it to choose the next slot, then increments it.
	 */
	private int numFields = 0;
	private LinearLayout addFieldsContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_element_banking);
		scrollView = findViewById(R.id.scrollViewElements);
		toolbar = findViewById(R.id.appBar);
		hideView = findViewById(R.id.hideView);
		Toolbar tb = findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tb.setNavigationOnClickListener(view -> onBackPressed());
		// The bean arrives as a parcelable under key "bean", inside a Bundle extra that is also
		// named "bean".
		Bundle b = getIntent().getBundleExtra("bean");
		bean = b.getParcelable("bean");
		// Only the title depends on this check; without a bean the title falls back to just " - "
		// plus the edit label.
		if (bean != null) {
			setTitle(bean.getTitle() + " - " + getResources().getString(R.string.edit));
		} else {
			setTitle(" - " + getResources().getString(R.string.edit));
		}
		setLayouts();
	}

	private void setLayouts() {
		addFieldsContainer = findViewById(R.id.layout_addField);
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
		fieldName1 = findViewById(R.id.textView_field1);
		fieldName2 = findViewById(R.id.textView_field2);
		fieldName3 = findViewById(R.id.textView_field3);
		field1 = findViewById(R.id.editText_field1);
		field2 = findViewById(R.id.editText_field2);
		field3 = findViewById(R.id.editText_field3);
		title.setText(bean.getTitle());
		iban.setText(bean.getIban());
		bic.setText(bean.getBic());
		swift.setText(bean.getSwift());
		username.setText(bean.getUsername());
		// The account box shows the bean's email, and update later sends that text as the account
		// argument.
		account.setText(bean.getEmail());
		// A missing website shows as an empty box rather than the text "null".
		website.setText(bean.getWebsite() != null ? bean.getWebsite() : "");
		description.setText(bean.getDescription());
		cardNumber.setText(bean.getCardNumber());
		pin.setText(bean.getPin());
		safetyCode.setText(bean.getSafetyCode());
		// A custom slot is shown only when its name is non-empty, so a stored value without a name
		// stays hidden. For example, a bean with two named fields leaves numFields at 2, and the
		// add-field row stays visible.
		if (Utilities.notEmpty(bean.getFieldName1())) {
			fieldName1.setVisibility(View.VISIBLE);
			field1.setVisibility(View.VISIBLE);
			fieldName1.setText(bean.getFieldName1());
			field1.setText(bean.getField1());
			numFields++;
		}

		if (Utilities.notEmpty(bean.getFieldName2())) {
			fieldName2.setVisibility(View.VISIBLE);
			field2.setVisibility(View.VISIBLE);
			fieldName2.setText(bean.getFieldName2());
			field2.setText(bean.getField2());
			numFields++;
		}

		if (Utilities.notEmpty(bean.getFieldName3())) {
			fieldName3.setVisibility(View.VISIBLE);
			field3.setVisibility(View.VISIBLE);
			fieldName3.setText(bean.getFieldName3());
			field3.setText(bean.getField3());
			numFields++;
		}
		// The add-field row appears while fewer than three slots are in use; setFieldName hides it
		// once the third slot is filled.
		if (numFields < 3)
			addFieldsContainer.setVisibility(View.VISIBLE);

		final FloatingActionButton edit = findViewById(R.id.floatButton_desc_edit);
		edit.setOnClickListener(this);
		findViewById(R.id.add_field).setOnClickListener(view -> getFieldName());

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
	}

	/**
	 * showViews and hideViews swap the form and toolbar with the cover view hideView, as a pair.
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
		int id = view.getId();
		if (id == R.id.logout) {
			Utilities.logout(EditBankingActivity.this);
		} else if (id == R.id.floatButton_desc_edit) {
			saveChanges();
		}
	}

	private void update() {
		// A custom value and its name are passed only when that slot's label text is non-empty;
		// otherwise both stay null. Slots that were never shown therefore reach the database as
		// nulls and not as empty strings.
		String fName1 = null, fName2 = null, fName3 = null, tField1 = null, tField2 = null, tField3 = null;
		if (Utilities.notEmpty(fieldName1.getText().toString()))
			tField1 = field1.getText().toString();
		if (Utilities.notEmpty(fieldName2.getText().toString()))
			tField2 = field2.getText().toString();
		if (Utilities.notEmpty(fieldName3.getText().toString()))
			tField3 = field3.getText().toString();
		if (Utilities.notEmpty(fieldName1.getText().toString()))
			fName1 = fieldName1.getText().toString();
		if (Utilities.notEmpty(fieldName2.getText().toString()))
			fName2 = fieldName2.getText().toString();
		if (Utilities.notEmpty(fieldName3.getText().toString()))
			fName3 = fieldName3.getText().toString();
		updateAccount(this, title.getText().toString(), description.getText().toString(), account.getText().toString(),
				website.getText().toString(), username.getText().toString(), pin.getText().toString(), safetyCode.getText().toString(),
				cardNumber.getText().toString(), iban.getText().toString(), swift.getText().toString(), bic.getText().toString(),
				tField1, tField2, tField3, fName1, fName2, fName3, bean.getId());
	}

	/**
	 * Parameter order matters: swift comes before bic here.
	 */
	private void updateAccount(EditBankingActivity activity, String title, String description, String account, String website, String username, String pin,
							   String safetyCode, String cardNumber, String iban, String swift, String bic,
							   String field1, String field2, String field3, String fieldName1, String fieldName2, String fieldName3, int id) {
		// The title is checked before the pin, and each failure only shows an info dialog and
		// returns, so nothing is written.
		if (title.isEmpty()) {
			new AlertDialog.Builder(activity)
					.setPositiveButton("OK", (dialogInterface, i) -> {
					})
					.setTitle("Info")
					.setMessage(R.string.enter_a_title)
					.create()
					.show();
			return;
		}

		if (pin.isEmpty()) {
			new AlertDialog.Builder(activity)
					.setPositiveButton("OK", (dialogInterface, i) -> {
					})
					.setTitle("Info")
					.setMessage(R.string.enter_a_pin)
					.create()
					.show();
			return;
		}

		// Task.execute receives four lambdas. The first shows a non-cancelable progress dialog and
		// the second encrypts and writes. The third and fourth post to the UI thread to dismiss
		// the dialog, then either show a toast and finish or show an error dialog.
		try (Task task = new Task()) {
			final ProgressDialog dialog = new ProgressDialog(activity);
			task.execute(
					() -> {
						dialog.setMessage(getString(R.string.progress_loading));
						dialog.setCancelable(false);
						dialog.show();
					},
					() -> {
						// Pin, safety code, card number, IBAN, the three custom values,
						// description, account and username are encrypted. Title, website, BIC,
						// SWIFT and the field names are stored as given. The title is known to be
						// non-empty here, so upper-casing its first character is safe, for example
						// "savings" becomes "Savings".
						final String encryptedPin = Crypt.encrypt(pin);
						final String encryptedSafetyCode = Crypt.encrypt(safetyCode);
						final String encryptedCardNumber = Crypt.encrypt(cardNumber);
						final String encryptedIban = Crypt.encrypt(iban);
						final String encryptedField1 = Crypt.encrypt(field1);
						final String encryptedField2 = Crypt.encrypt(field2);
						final String encryptedField3 = Crypt.encrypt(field3);
						final String encryptedDescription = Crypt.encrypt(description);
						final String encryptedAccount = Crypt.encrypt(account);
						final String encryptedUsername = Crypt.encrypt(username);
						// The database call takes bic before swift, the reverse
						// of the order the parameters arrive in.
						DBController.getInstance(this).updateDataBanking(
								id,
								title.substring(0, 1).toUpperCase() + title.substring(1),
								encryptedDescription,
								encryptedAccount,
								website,
								encryptedUsername,
								encryptedPin,
								encryptedSafetyCode,
								encryptedCardNumber,
								encryptedIban,
								bic,
								swift,
								encryptedField1,
								encryptedField2,
								encryptedField3,
								fieldName1,
								fieldName2,
								fieldName3
						);
						// This runs only after updateDataBanking returns without throwing, so a
						// failed write leaves the flag as it was; apply stores the change
						// asynchronously.
						SharedPreferences.Editor editor = getSharedPreferences("changesbanking", MODE_PRIVATE).edit();
						editor.putBoolean("changesbanking", true);
						editor.apply();
					},
					() -> runOnUiThread(() -> {
						// On success the activity finishes and returns to the previous screen.
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
						finish();
					}),
					() -> runOnUiThread(() -> {
						dialog.dismiss();
						// The error dialog's OK also finishes the activity, so the user leaves the
						// screen after a failure as well.
						new AlertDialog.Builder(activity)
								.setPositiveButton("OK", (dialogInterface, i) -> finish())
								.setTitle(R.string.error_lbl)
								.setMessage(R.string.generic_error)
								.create()
								.show();
					})
			);
		}
	}

	private void saveChanges() {
		// update runs only when the user confirms with yes; no dismisses the dialog and keeps the
		// form as it is.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
		builder.setTitle(R.string.save_changes);
		builder.setMessage(R.string.are_you_sure);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			dialog.dismiss();
			update();
		});
		builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	/**
	 * Builds a dialog with a single text box, with margins of 16, 8, 16 and 10 dp. The dialog is
	 * not cancelable, so it closes only through OK or cancel.
	 */
	private void getFieldName() {
		final EditText fieldNameEditText = new EditText(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(Utilities.dpToPx(16), Utilities.dpToPx(8), Utilities.dpToPx(16), Utilities.dpToPx(10));
		fieldNameEditText.setLayoutParams(lp);
		ll.addView(fieldNameEditText, lp);
		AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2)
				.setTitle(R.string.field_name)
				.setCancelable(false)
				.setView(ll)
				.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
					// Empty input becomes null in toUpperCaseFirstLetter, and setFieldName answers
					// that with an error toast without using a slot.
					setFieldName(toUpperCaseFirstLetter(fieldNameEditText.getText().toString()));
					dialogInterface.dismiss();
				})
				.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
		mDialogBuilder.show();
	}

	/**
	 * The slot is chosen by numFields: 0 fills slot 1, 1 fills slot 2, and any other value fills
	 * slot 3 and hides the add-field row. The name becomes both the label and the input hint. For
	 * example, with numFields at 1 the name goes into slot 2 and numFields becomes 2.
	 */
	private void setFieldName(String name) {
		if (name == null) {
			Toast.makeText(getApplicationContext(), R.string.error_field_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if (numFields == 0) {
			fieldName1.setVisibility(View.VISIBLE);
			field1.setVisibility(View.VISIBLE);
			fieldName1.setText(name);
			field1.setHint(name);
		} else if (numFields == 1) {
			fieldName2.setVisibility(View.VISIBLE);
			field2.setVisibility(View.VISIBLE);
			fieldName2.setText(name);
			field2.setHint(name);
		} else {
			fieldName3.setVisibility(View.VISIBLE);
			field3.setVisibility(View.VISIBLE);
			fieldName3.setText(name);
			field3.setHint(name);
			addFieldsContainer.setVisibility(View.GONE);
		}
		numFields++;
	}

	/**
	 * Upper-cases only the first character, so "extra note" becomes "Extra note". Empty input
	 * returns null so that callers can reject it.
	 */
	private static String toUpperCaseFirstLetter(final String input) {
		if (!input.isEmpty())
			return input.substring(0, 1).toUpperCase() + input.substring(1, input.length());
		else
			return null;
	}

}
