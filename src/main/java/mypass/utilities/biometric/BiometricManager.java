package mypass.utilities.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import mypass.controller.R;

/**
 * Fingerprint prompt on the framework FingerprintManager: a dialog with the builder's texts stays
 * open while the sensor listens, and the first outcome closes it and goes to the callback.
 */
@SuppressWarnings("deprecation")
public class BiometricManager {

    private final Context context;
    private final String title, description, negativeButtonText;

    private BiometricManager(BiometricBuilder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.description = builder.description;
        this.negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(BiometricCallback callback) {
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }

        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }

        // Cancelling the signal stops the sensor; it also marks the prompt as finished, so the
        // error the framework reports after a cancel is not passed on.
        CancellationSignal cancellationSignal = new CancellationSignal();

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(description)
                .setCancelable(false)
                .setNegativeButton(negativeButtonText, (d, which) -> {
                    cancellationSignal.cancel();
                    callback.onAuthenticationCancelled();
                })
                .create();

        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onAuthenticationSuccessful();
            }

            @Override
            public void onAuthenticationFailed() {
                cancellationSignal.cancel();
                dialog.dismiss();
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (cancellationSignal.isCanceled())
                    return;
                dialog.dismiss();
                callback.onAuthenticationError();
            }
        }, new Handler(Looper.getMainLooper()));

        dialog.show();
    }

    /**
     * Collects the prompt's texts; build() makes the manager that shows them.
     */
    public static class BiometricBuilder {

        private final Context context;
        private String title, description, negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
