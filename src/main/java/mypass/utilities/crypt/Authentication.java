package mypass.utilities.crypt;

import android.content.Context;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mypass.datasource.DBController;
import mypass.utilities.Utilities;

/**
 * Master password checks using PBKDF2 over a stored salt.
 */
public class Authentication {

    /*
     * Check if password is correct for Access to Application
     */
    public static boolean authenticate(String password, Context context) {

        DBController dbController = DBController.getInstance(context);

        byte [] encryptedPassword = dbController.getAccountEncryptedPassword();
        byte [] salt = dbController.getSalt();
        // If no stored hash or salt exists, authentication always fails.
        if (encryptedPassword != null && salt != null)
            try {
                return authenticate(password, encryptedPassword, salt);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
                Log.e(Utilities.TAG, ex.getMessage());
            }

        return false;
    }

    /*
     * Authenticate with password, and a stored password and salt
     */
    private static boolean authenticate(String attemptedPassword, byte[] encryptedPassword, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] encryptedAttemptedPassword = getEncryptedText(attemptedPassword, salt);

        // The byte arrays must match exactly; a null derived key compares unequal.
        return Arrays.equals(encryptedPassword, encryptedAttemptedPassword);
    }

    /*
     * Derive a key from the text with PBKDF2
     */
    public static byte[] getEncryptedText(String password, byte [] salt)
    {
        byte[] encryptedPassword = null;

        // 10000 iterations and a 160-bit key, which is 20 bytes, the length of one SHA-1 output.
        // Changing either value stops stored hashes from matching.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 160);
        SecretKeyFactory f;
        try {
            f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            encryptedPassword = f.generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(Utilities.TAG, e.getMessage());
        }

        // Returns null when the algorithm is unavailable.
        return encryptedPassword;
    }

    /*
     * Generate a new Salt for Encrypt
     */
    public static byte [] generateSalt() {

        SecureRandom rnGen = null;

        try {
            rnGen = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            Log.e(Utilities.TAG, e.getMessage());
        }

        // 16 bytes are used. If the generator can't be created, the array stays all zeros.
        byte [] randomSalt = new byte[16];
        if (rnGen != null)
            rnGen.nextBytes(randomSalt);

        return randomSalt;
    }

    /*
     * Generate a new random password, shown to the user when the old one was forgotten
     */
    public static String generateRandomPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++)
            password.append(chars.charAt(random.nextInt(chars.length())));

        return password.toString();
    }
}
