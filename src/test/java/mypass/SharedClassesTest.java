/*
 * Robolectric tests for shared helpers. Crypt must round-trip text under a newly created key and
 * give null for null, plain or damaged input. Account and banking beans must come back from a
 * Parcel with their id and fields. The stored login keyboard setting must map to a password input
 * type, and Authentication must accept the password an app account was created with and reject
 * another. Every test starts from TestSupport.reset, so each one begins without earlier database
 * singletons and with the in-memory keystore installed.
 */
package mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mypass.datasource.AccountBean;
import mypass.datasource.BankingBean;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.crypt.Authentication;
import mypass.utilities.crypt.Crypt;

/**
 * Rules of the shared classes: Crypt, the beans' parcels, the login keyboard type and
 * the password check.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedClassesTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before the context is taken, so the keystore provider is in place and the database
        // singletons are cleared before any test creates a key or opens the database.
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cryptRoundTripAndUnreadableData() throws Exception {
        // A key has to exist before encrypt or decrypt can work; here it lands in the in-memory
        // keystore that reset installed.
        Crypt.createNewKey(context);
        String encrypted = Crypt.encrypt("my secret");
        assertNotNull(encrypted);
        assertNotEquals("my secret", encrypted);
        assertEquals("my secret", Crypt.decrypt(encrypted));

        assertNull(Crypt.encrypt(null));
        assertNull(Crypt.decrypt(null));
        // Text that was never encrypted, and valid output with its last four characters replaced,
        // must both give null instead of throwing.
        assertNull(Crypt.decrypt("not encrypted"));
        assertNull(Crypt.decrypt(encrypted.substring(0, encrypted.length() - 4) + "AAAA"));
    }

    @Test
    public void beansCrossAParcelWithTheirId() {
        AccountBean account = new AccountBean();
        account.setId(42);
        account.setTitle("mail");
        account.setPassword("pw");
        account.setFieldName3("pin");
        account.setType(1);
        account.setPosition(3);
        // The id is written into the parcel as well, so the copy keeps it alongside the visible
        // fields.
        AccountBean accountCopy = throughParcel(account, AccountBean.CREATOR);
        assertEquals(42, accountCopy.getId());
        assertEquals("mail", accountCopy.getTitle());
        assertEquals("pw", accountCopy.getPassword());
        assertEquals("pin", accountCopy.getFieldName3());
        assertEquals(1, accountCopy.getType());
        assertEquals(3, accountCopy.getPos());

        BankingBean bank = new BankingBean();
        bank.setId(7);
        bank.setIban("DE00");
        bank.setSwift("SWIFTX");
        bank.setField3("f3");
        BankingBean bankCopy = throughParcel(bank, BankingBean.CREATOR);
        assertEquals(7, bankCopy.getId());
        assertEquals("DE00", bankCopy.getIban());
        assertEquals("SWIFTX", bankCopy.getSwift());
        assertEquals("f3", bankCopy.getField3());
    }

    @Test
    public void loginKeyboardTypeGivesPasswordInputTypes() {
        // With nothing stored yet, the setting falls back to a text password keyboard.
        int text = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(text, Utilities.getLoginKeyboardType(context));
        // Setting 1 gives a numeric password keyboard, and setting 2 gives the text one again.
        Utilities.setLoginKeyboardType(1, context);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                Utilities.getLoginKeyboardType(context));
        Utilities.setLoginKeyboardType(2, context);
        assertEquals(text, Utilities.getLoginKeyboardType(context));
    }

    @Test
    public void authenticationChecksTheAccountPassword() {
        byte[] salt = Authentication.generateSalt();
        // The account row holds the text derived from the password and this salt, together with
        // the salt, because authenticate gets only the typed password and the context.
        DBController.getInstance(context).createAppAccount("anna",
                Authentication.getEncryptedText("right pw", salt), null, null, salt, 1);

        assertTrue(Authentication.authenticate("right pw", context));
        assertFalse(Authentication.authenticate("wrong pw", context));
    }

    /**
     * The parcel position is rewound to 0 after writing, because otherwise the creator would start
     * reading after the written data; the parcel is then recycled back to its pool.
     */
    private static <T extends Parcelable> T throughParcel(T bean, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
