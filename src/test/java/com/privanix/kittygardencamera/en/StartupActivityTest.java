/*
 * Tests StartupActivity: the storage permission prompt, the first-start copy of the asset
 * database, routing of new-pack notification taps to NewPackActivity, the rate prompt and the home
 * buttons. Permission prompts are answered by sending the activity a result through the
 * activity-result path, using the platform's request-permission extras. The field starts counts
 * builds within one test; the rate-prompt arithmetic depends on the activity counting its starts
 * in a way that persists across those builds.
 */
package com.privanix.kittygardencamera.en;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.privanix.TestSupport;
import com.privanix.helper.PreferenceUtils;
import com.privanix.network.NetworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * answer reads the requested names from these extras and replies with them, together with the
     * results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Application app;
    /**
     * JUnit creates a new test instance per method, so this count starts at 0 in every test.
     */
    private int starts;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartCopiesTheAssetDatabaseStoresItsVersionAndRemovesTheProgressView() throws Exception {
        // Granting storage up front means no prompt holds up the copy.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Version 0 makes this start count as the first, which forces the copy.
        PreferenceUtils.setVersion(app, 0);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        // The copy finishes later than setup, so the test polls until version 1 is stored and the
        // progress fragment is gone.
        TestSupport.idleUntil(() -> PreferenceUtils.getVersion(activity) == 1 && !activity.mProgressFragment.isAdded());
        InputStream asset = app.getAssets().open("StickerDatabase");
        // The copied file must be as long as the asset stream reports.
        assertEquals(asset.available(), app.getDatabasePath("StickerDatabase").length());
        asset.close();
    }

    @Test
    public void theNewPackNotificationOpensThatPack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A notification tap reopens StartupActivity with GROUP_ID, and the activity then forwards
        // that same id to NewPackActivity.
        Intent tap = new Intent(app, StartupActivity.class).putExtra("GROUP_ID", 2);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, tap).setup().get();

        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("GROUP_ID", -1));
    }

    @Test
    public void eachNewPackNotificationOpensItsOwnPack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestSupport.idleUntil(() -> !activity.mProgressFragment.isAdded());
        // The receiver is private, so reflection fetches the ResultReceiver that the download
        // service reports to.
        Field field = StartupActivity.class.getDeclaredField("mPackDownloadReceiver");
        field.setAccessible(true);
        ResultReceiver receiver = (ResultReceiver) field.get(activity);
        for (int groupId : new int[]{2, 3}) {
            Bundle result = new Bundle();
            result.putInt("downloaded_pack_id", groupId);
            // Reports a successful download for group 2 and then for group 3.
            receiver.send(NetworkService.RESULT_SUCCESS, result);
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int groupId : new int[]{2, 3}) {
            // Each pack gets its own notification id, groupId + 100 (102 and 103), so the second
            // does not replace the first, and each tap intent carries its own GROUP_ID.
            Intent tap = shadowOf(shadowOf(nm).getNotification(groupId + 100).contentIntent).getSavedIntent();
            assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(groupId, tap.getIntExtra("GROUP_ID", -1));
        }
    }

    @Test
    public void theRatePromptComesOnEverySeventhStartUntilRateNowOrNoThanks() {
        // Builds six starts with no prompt, and the seventh must show it.
        AlertDialog prompt = startUntil(7);
        assertTrue(prompt.isShowing());
        // Later keeps the cycle, so the fourteenth start prompts again; Rate Now opens a market:
        // URI and ends prompting, so the twenty-first start shows nothing.
        click(prompt, DialogInterface.BUTTON_NEUTRAL, "Later");
        prompt = startUntil(14);
        click(prompt, DialogInterface.BUTTON_POSITIVE, "Rate Now");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        assertNull(startUntil(21));
    }

    @Test
    public void noThanksStopsTheRatePrompt() {
        // No, Thanks ends prompting just as Rate Now does.
        click(startUntil(7), DialogInterface.BUTTON_NEGATIVE, "No, Thanks");
        assertNull(startUntil(14));
    }

    @Test
    public void theCameraButtonNeedsACameraAndTheCameraPermission() throws Exception {
        final StartupActivity activity = start();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        TestSupport.idleUntil(() -> !activity.mProgressFragment.isAdded());
        activity.findViewById(R.id.cameraRootView).performClick();
        // With no camera registered, the button shows no_camera and starts nothing.
        assertEquals(app.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Camera 0 plus a granted permission lets the button open CameraActivity.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.cameraRootView).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.cameraRootView).performClick();
        // Once the permission is revoked the button prompts, and a denial shows
        // required_camera_permission and closes the app.
        answer(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.required_camera_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDeniedStoragePermissionClosesTheApp() {
        StartupActivity activity = start();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.required_storage_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterruptedStoragePromptClosesTheAppAsADenial() {
        StartupActivity activity = start();
        // A prompt cancelled with no data is treated the same as a denial.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.required_storage_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGalleryAndHelpButtonsOpenTheGalleryAndTheVideo() {
        StartupActivity activity = start();
        activity.findViewById(R.id.galleryRootView).performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.help_btn).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("https://youtu.be/vdiEsGtB3xA"), video.getData());
    }

    private StartupActivity start() {
        // Counted before the build, so starts always equals the number of activities built.
        starts++;
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    /** Starts the app until the given start and returns the rate prompt that start shows, or null. */
    private AlertDialog startUntil(int last) {
        // Remembers the last dialog and builds silent starts up to last - 1, asserting no new
        // dialog appeared; from 0, startUntil(7) builds six and then the seventh. The new dialog
        // is returned, or null when the latest dialog is still the one from before.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        while (starts < last - 1) start();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        return prompt == before ? null : prompt;
    }

    private static void click(AlertDialog dialog, int which, String label) {
        // Checks the label first, so the button is identified by its text and not only by its
        // position; the idle lets the click's posted work run before the dialog is checked as
        // closed.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** The user answers the permission prompt the activity opened last. */
    private static void answer(StartupActivity activity, String permission, int result) {
        // Takes the newest for-result intent as the prompt and checks which permission it asks for
        // first.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, prompt.getStringArrayExtra(NAMES)[0]);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, new String[]{permission}).putExtra(RESULTS, new int[]{result}));
        // Cleared so that later checks of started activities see only what happened after the
        // answer, such as the null at the end of the camera test.
        shadowOf(activity).clearNextStartedActivities();
    }
}
