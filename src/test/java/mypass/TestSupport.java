package mypass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mypass.controller.BaseListActivity;
import mypass.datasource.DBController;
import mypass.datasource.Database;
import mypass.stubs.AndroidKeyStoreProvider;
import mypass.utilities.Utilities;

/**
 * Shared set-up for the Robolectric tests: the keystore stand-in, fresh singletons, and waits for Task work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Call first in every test's set-up. */
    public static void reset() {
        AndroidKeyStoreProvider.install();
        setStatic(DBController.class, "dbController", null);
        setStatic(DBController.class, "db", null);
        setStatic(Database.class, "instance", null);
        Utilities.viewLoginUp = false;
        BaseListActivity.activeUser = true;
    }

    /** Idles the main looper until the condition holds (Task work runs on its own executor), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
