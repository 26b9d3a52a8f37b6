package mypass.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import mypass.controller.LoginActivity;
import mypass.controller.R;
import mypass.datasource.DBController;
import mypass.utilities.biometric.BiometricCallback;
import mypass.utilities.biometric.BiometricManager;
import mypass.utilities.crypt.Authentication;

/**
 * Static helpers shared by the screens: preferences, keyboard, dialogs, logout and the login asked
 * again when a screen comes back after the timeout.
 */
public class Utilities {

    public static final String TAG = "mypass";

    /**
     * True while the login of {@link #login(boolean, Activity)} is shown, so a second resume does
     * not open another one.
     */
    public static boolean viewLoginUp = false;

    /**
     * Used when no timeout was set from the main menu: 30 seconds.
     */
    private static final long DEFAULT_TIMEOUT_SCREEN = 30000;

    public static boolean notEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /*
     * Timeout in milliseconds, as BaseListActivity.setTimeoutScreen stores it
     */
    public static long getTimeoutScreen(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("timeoutscreen", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("timeoutscreen", DEFAULT_TIMEOUT_SCREEN);
    }

    /*
     * Input type of the login password field: stored 1 is numeric, anything else alphanumeric
     */
    public static int getLoginKeyboardType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("keyboard", 2) == 1)
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    /*
     * Save the login keyboard: 2 alphanumeric, 1 numeric
     */
    public static void setLoginKeyboardType(int type, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit();
        editor.putInt("keyboard", type);
        editor.apply();
    }

    /*
     * Show or mask the password, keeping the text or number keyboard, with the cursor at the end
     */
    public static void setPasswordInputType(EditText editText) {
        int inputType = editText.getInputType();
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            else
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        editText.setSelection(editText.getText().length());
    }

    public static void showInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle2);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @SuppressWarnings("deprecation")
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /*
     * Same as the logout button of AccountActivity
     */
    public static void logout(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("logged", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("logged", false);
        editor.apply();
        Intent i = new Intent(activity.getApplicationContext(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Asks the login again over a hidden screen: a password dialog that cannot be cancelled
     * (titled "wrong password" when wrongPassword is true, and asked again until right), or the
     * fingerprint prompt for a fingerprint account. Success brings the screen back through the
     * activity's public showViews().
     */
    public static void login(boolean wrongPassword, Activity activity) {
        viewLoginUp = true;

        if (DBController.getInstance(activity).getLoginType() == LoginActivity.LOGIN_TYPE_FINGERPRINT) {
            loginWithFingerprint(activity);
            return;
        }

        View v = activity.getLayoutInflater().inflate(R.layout.login_from_stop, null);
        final EditText editText = v.findViewById(R.id.login_from_stop);
        final RelativeLayout toggle = v.findViewById(R.id.container_toggle);
        // The keyboard choice is made on the login screen; here the saved one is applied.
        v.findViewById(R.id.keyboard).setVisibility(View.GONE);
        editText.setInputType(getLoginKeyboardType(activity));
        toggle.setOnClickListener(v1 -> setPasswordInputType(editText));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setTitle(wrongPassword ? R.string.wrong_password : R.string.enter_password);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            String password = editText.getText().toString();
            if (!password.isEmpty() && Authentication.authenticate(password, activity.getApplicationContext()))
                showViews(activity);
            else
                login(true, activity);
        });
        builder.show();
    }

    /*
     * A wrong finger or the cancel button asks again; an error or a missing sensor leaves the
     * screen hidden, and the next return to it asks again.
     */
    private static void loginWithFingerprint(Activity activity) {
        new BiometricManager.BiometricBuilder(activity)
                .setTitle(activity.getString(R.string.biometric_subtitle))
                .setDescription(activity.getString(R.string.biometric_description))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build()
                .authenticate(new BiometricCallback() {
                    @Override
                    public void onBiometricAuthenticationNotAvailable() {
                        viewLoginUp = false;
                        Toast.makeText(activity.getApplicationContext(), R.string.biometric_error_fingerprint_not_available, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationPermissionNotGranted() {
                        viewLoginUp = false;
                        Toast.makeText(activity.getApplicationContext(), R.string.biometric_error_permission_not_granted, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Toast.makeText(activity.getApplicationContext(), R.string.biometric_failure, Toast.LENGTH_LONG).show();
                        login(true, activity);
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        login(false, activity);
                    }

                    @Override
                    public void onAuthenticationSuccessful() {
                        showViews(activity);
                    }

                    @Override
                    public void onAuthenticationError() {
                        viewLoginUp = false;
                        Toast.makeText(activity.getApplicationContext(), R.string.biometric_failure, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /*
     * The screens that lock share no type with showViews(), so it is called by name
     */
    private static void showViews(Activity activity) {
        viewLoginUp = false;
        try {
            activity.getClass().getMethod("showViews").invoke(activity);
        } catch (Exception e) {
            Log.e(TAG, "showViews: " + e.getMessage());
        }
    }
}
