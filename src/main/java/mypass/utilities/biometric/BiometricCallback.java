package mypass.utilities.biometric;

/**
 * Outcome of BiometricManager.authenticate. Every method is called on the main thread, and one
 * prompt reports exactly one outcome.
 */
public interface BiometricCallback {

    /** No fingerprint hardware, or no finger enrolled on it. */
    void onBiometricAuthenticationNotAvailable();

    /** The fingerprint permission is not granted to the app. */
    void onBiometricAuthenticationPermissionNotGranted();

    /** A finger was read but not recognised; the prompt is closed. */
    void onAuthenticationFailed();

    /** The user pressed the prompt's negative button. */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    /** The sensor reported an error (for example too many attempts); the prompt is closed. */
    void onAuthenticationError();
}
