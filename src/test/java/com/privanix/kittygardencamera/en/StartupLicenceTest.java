/*
 * Checks that the start screen finishes itself when a licence check refuses access. The test
 * builds StartupActivity and reads its private licence callback by reflection. It runs a
 * LicenseChecker against that callback and drains the main looper before asserting that the screen
 * is finishing.
 */
package com.privanix.kittygardencamera.en;

import android.os.Looper;

import com.privanix.TestSupport;

import net.fet.android.licensing.AESObfuscator;
import net.fet.android.licensing.LicenseChecker;
import net.fet.android.licensing.LicenseCheckerCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence check runs only in FET_PAID builds and BuildConfig fixes PLAY_FREE, so the start screen never makes
 * its LicenseChecker here: the test hands the screen's own callback to the licence stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupLicenceTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void aRefusedLicenceClosesTheStartScreen() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The callback is a private field, so reflection is the only way in; renaming it in
        // StartupActivity makes getDeclaredField throw and fails the test.
        Field field = StartupActivity.class.getDeclaredField("mLicenceCheckedCB");
        field.setAccessible(true);
        LicenseCheckerCallback callback = (LicenseCheckerCallback) field.get(activity);
        assertFalse(activity.isFinishing());

        new LicenseChecker(activity, new AESObfuscator(new byte[20], activity.getPackageName(), "device"))
                .checkAccess(callback);
        // Drains the main looper so any answer posted there reaches the callback before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
