package com.privanix.kittygardencamera.en;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.privanix.TestSupport;
import com.privanix.helper.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartCopiesTheAssetDatabaseAndStoresItsVersion() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        final File db = app.getDatabasePath("StickerDatabase");

        TestSupport.idleUntil(() -> PreferenceUtils.getVersion(activity) == 1);
        assertTrue(db.length() > 0);
        assertEquals(1, PreferenceUtils.getVersion(activity));
    }

    @Test
    public void theNewPackNotificationOpensThatPack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent tap = new Intent(app, StartupActivity.class).putExtra("GROUP_ID", 2);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, tap).setup().get();

        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("GROUP_ID", -1));
    }
}
