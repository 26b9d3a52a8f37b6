package mypass.utilities.biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class BiometricUtils {

    private BiometricUtils() {
    }

    /**
     * True when the device has fingerprint hardware; whether a finger is enrolled is checked only
     * when a prompt is started.
     */
    @SuppressWarnings("deprecation")
    public static boolean isHardwareSupported(Context context) {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }
}
