/*
 * Gives Robolectric tests a fresh app state and a way to wait on asynchronous work.
 * resetSingletons closes the database and then nulls each singleton's static field through
 * reflection, so the next getInstance builds it again. setUpDatabase uses that reset to give every
 * test a newly copied asset database. idleUntil drains the main looper repeatedly until a
 * condition holds or 20 seconds have passed.
 */
package com.privanix;

import android.content.Context;
import android.os.Looper;

import com.privanix.amazoninapp.AmazonInappManager;
import com.privanix.camera.AppCamera;
import com.privanix.data.DatabaseHelper;
import com.privanix.data.ImageHelper;
import com.privanix.helper.DataUtil;
import com.privanix.helper.FontUtils;
import com.utility.camera.parameters.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static fields from test to test in one JVM, so the app's singletons would keep
 * an earlier test's context and database: each test starts them anew here.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() {
        // The open database is closed before its reference is dropped, so the old connection does
        // not stay open across tests.
        DatabaseHelper db = (DatabaseHelper) field(DatabaseHelper.class, "instance");
        if (db != null) db.closeDatabase();
        setField(DatabaseHelper.class, "instance", null);
        ImageHelper.dispose();
        // These names must match the private static fields exactly. A renamed field makes setField
        // throw IllegalStateException.
        setField(AmazonInappManager.class, "mInstance", null);
        setField(DataUtil.class, "mInstance", null);
        setField(FontUtils.class, "mInstance", null);
        setField(Settings.class, "mInstance", null);
        setField(AppCamera.class, "mAppCamera", null);
    }

    /** Copies the asset database and opens it, as StartupActivity does on its first run. */
    public static ImageHelper setUpDatabase(Context context) {
        // Resetting first ensures getInstance builds a new helper bound to this test's context.
        resetSingletons();
        ImageHelper helper = ImageHelper.getInstance(context.getApplicationContext());
        // The asset copy must happen before the open, as on the app's first run.
        helper.createDatabase();
        helper.openDatabase();
        return helper;
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline keeps a condition that never becomes true from hanging the build.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The short sleep gives other threads time to post their results before the looper is
            // drained again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            // The singleton fields are private, so access has to be forced.
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so a wrong field name fails the test
            // immediately.
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
