/*
 * Tests CameraActivity under Robolectric with a shadow camera that focuses at once and returns a
 * fixed JPEG, so capture and save run without hardware. Each test opens the screen through open,
 * which also fires the preview surface callbacks and finds the decoration view.
 * addTwoStickersAndAText feeds picker and text-screen results back, and decorations reads the
 * view's list by reflection. click and confirm idle the main looper after acting, so posted work
 * has run before the next assertion.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.camera.model.DecorationModel;
import com.camera.model.GroupModel;
import com.camera.model.SelectionResultModel;
import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;
import com.privanix.helper.FontUtils;
import com.privanix.views.DecorationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.ShadowJpegCamera.class)
public class CameraActivityTest {

    /** The device's camera: it focuses at once and hands the picture callback the JPEG in photo. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * The static field is shared by all tests; each capture test sets it before clicking
         * capture, and the picture callback receives whatever was set last.
         */
        static byte[] photo;
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // The callback runs synchronously inside autoFocus, so whatever the activity does
            // after focusing happens within the same call.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called; only the JPEG callback receives
            // photo.
            jpeg.onPictureTaken(photo, camera);
        }
    }

    private Application app;
    private CameraActivity activity;
    private DecorationView decor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUpDatabase(app);
        // Registers camera 0 so Camera.open(0) finds a device, both in the activity and in tests
        // that configure its parameters first.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void stickersAndTextFromTheirScreensAreDrawnIntoTheCapturedPhoto() throws Exception {
        open(null);
        int[] stickers = addTwoStickersAndAText();
        List<DecorationModel> added = decorations();
        // The picker result adds the two stickers in order; the text result then adds a third
        // decoration whose bitmap is the rendered text.
        assertEquals(3, added.size());
        assertEquals(stickers[0], added.get(0).id);
        assertEquals(stickers[1], added.get(1).id);
        Bitmap text = added.get(2).bmp;
        int[] letters = new int[text.getWidth() * text.getHeight()];
        text.getPixels(letters, 0, text.getWidth(), 0, 0, text.getWidth(), text.getHeight());
        // The text result asked for red 255 with alpha 255, so an exactly red pixel shows the
        // colour extras were applied.
        assertTrue(Arrays.stream(letters).anyMatch(p -> p == Color.RED));

        ShadowJpegCamera.photo = greyPhoto();
        click(R.id.capture_btn);
        // capture_btn being enabled again is taken as the sign that the save finished;
        // TestSupport.idleUntil keeps idling until it is.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.capture_btn).isEnabled());
        assertEquals(app.getString(R.string.saved_gallery), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory()
                + app.getString(R.string.storage_path)).listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 800 x 600 grey photo carries a 90 degree EXIF turn, so the upright saved picture is
        // 600 wide.
        assertEquals(600, picture.getWidth());
        int decorated = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                // A pixel whose red channel is more than 40 away from grey's counts as drawn over.
                // More than 1000 such pixels shows the decorations reached the saved file, not
                // only the screen.
                if (Math.abs(Color.red(picture.getPixel(x, y)) - Color.red(Color.GRAY)) > 40) decorated++;
            }
        }
        assertTrue(decorated > 1000);
    }

    @Test
    public void theEditButtonsMoveDuplicateDeleteAndAfterConfirmingResetTheDecorations() throws Exception {
        open(null);
        addTwoStickersAndAText();
        List<DecorationModel> added = decorations();
        DecorationModel text = added.get(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downBtn).getVisibility());
        // The text, added last, is the selected decoration. Down moves it before the second
        // sticker, giving sticker, text, sticker, and up restores the original order.
        click(R.id.downBtn);
        assertEquals(Arrays.asList(added.get(0), text, added.get(1)), decorations());
        click(R.id.upBtn);
        assertEquals(added, decorations());
        click(R.id.dupBtn);
        // Duplicate appends a distinct object with the same id at index 3; delete then removes
        // that selected copy.
        DecorationModel copy = decorations().get(3);
        assertNotSame(text, copy);
        assertEquals(text.id, copy.id);
        click(R.id.delImage);
        assertEquals(added, decorations());
        click(R.id.resetIcon);
        // Reset only opens a dialog; the list stays unchanged until Yes is pressed.
        assertEquals(added, decorations());
        confirm();
        assertTrue(decorations().isEmpty());
    }

    @Test
    public void shareNeedsASavedPictureAndBackAsksBeforeClosing() throws Exception {
        open(null);
        click(R.id.shareIcon);
        assertEquals(app.getString(R.string.no_images), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // Back first opens a confirmation; the activity finishes only after Yes.
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsListSetsTheFocusModeTheCameraOffers() throws Exception {
        Camera device = Camera.open(0);
        // The focus modes are set on camera 0 and the device released again before the activity
        // opens it.
        shadowOf(device.getParameters()).setSupportedFocusModes("auto", "continuous-picture");
        device.release();
        open(null);
        click(R.id.settings_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu).getVisibility());
        ListView list = activity.findViewById(R.id.settings_list);
        idle();
        // Row 1 is the focus mode setting and shows the camera's current mode, "auto", before any
        // change.
        View row = list.getChildAt(1);
        assertEquals("auto", text(row, R.id.setting_value));
        assertEquals("Focus Mode", text(row, R.id.setting_name));
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));

        RadioGroup modes = activity.findViewById(R.id.options_menu);
        assertEquals(2, modes.getChildCount());
        assertTrue(((RadioButton) modes.getChildAt(0)).isChecked());
        modes.getChildAt(1).performClick();
        assertEquals("continuous-picture", Camera.open(0).getParameters().getFocusMode());
        idle();
        // The click applies the mode to the camera at once; the list row shows it only after the
        // next idle.
        assertEquals("continuous-picture", text(list.getChildAt(1), R.id.setting_value));
    }

    @Test
    public void aMaxDimensionInTheIntentShrinksTheSavedPhoto() throws Exception {
        open(new Intent().putExtra(CameraActivity.KEY_MAX_DIMEN, 200));
        ShadowJpegCamera.photo = greyPhoto();
        click(R.id.capture_btn);
        TestSupport.idleUntil(() -> activity.findViewById(R.id.capture_btn).isEnabled());
        File[] saved = new File(Environment.getExternalStorageDirectory()
                + app.getString(R.string.storage_path)).listFiles();
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // Upright, the photo is 600 x 800. A maximum of 200 scales the long side from 800 to 200,
        // a factor of 0.25, so the width 600 becomes 150.
        assertEquals(150, picture.getWidth());
        assertEquals(200, picture.getHeight());
    }

    @Test
    public void thePreviewStartsOnACameraWithNoPreviewSizeOfThePictureRatio() throws Exception {
        Camera device = Camera.open(0);
        shadowOf(device.getParameters()).initSupportedPreviewSizes();
        // Clearing the default sizes first leaves 1280 x 720 as the only preview size. The test
        // passes if open completes, including its check that the decoration view got a width.
        shadowOf(device.getParameters()).addSupportedPreviewSize(1280, 720);
        device.release();
        open(null); // lays out the preview and decorations once the camera has started
    }

    /** Answers the sticker picker with two stickers of a free group and the text screen with red text. */
    private int[] addTwoStickersAndAText() {
        click(R.id.addImage);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickImagePlayActivity.class.getName(), picker.getComponent().getClassName());
        ImageHelper db = ImageHelper.getInstance(app);
        int group = -1;
        for (GroupModel g : db.getAllImageGroups(false)) {
            // Takes the first group that is unlocked and holds at least two images; once group is
            // no longer -1, later groups cannot replace it.
            if (group == -1 && !db.isGroupLocked(g.id) && db.getAllImagesByGroup(g.id).size() > 1) group = g.id;
        }
        int[] ids = {db.getAllImagesByGroup(group).get(0).id, db.getAllImagesByGroup(group).get(1).id};
        ArrayList<SelectionResultModel> picked = new ArrayList<>();
        // Group and image ids travel as strings in one SelectionResultModel under the
        // "resultExtra" key.
        picked.add(new SelectionResultModel(String.valueOf(group),
                Arrays.asList(String.valueOf(ids[0]), String.valueOf(ids[1]))));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("resultExtra", picked));

        click(R.id.text_btn);
        Intent textScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextActivity.class.getName(), textScreen.getComponent().getClassName());
        String font = FontUtils.getInstance(app).getAllFonts().iterator().next();
        shadowOf(activity).receiveResult(textScreen, Activity.RESULT_OK, new Intent().putExtra("text", "Hello")
                .putExtra("font_name", font).putExtra("red_color", 255).putExtra("green", 0)
                .putExtra("blue", 0).putExtra("alpha", 255));
        return ids;
    }

    /** Opens the camera screen and fires its preview surface's callbacks as the device does. */
    private void open(Intent start) throws Exception {
        activity = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        // The preview SurfaceView is expected as the container's first child. Robolectric's fake
        // holder does not fire callbacks by itself, so surfaceCreated is called on each registered
        // callback.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        // The decoration view is looked up by a fixed id; a positive width confirms layout ran
        // after the camera started.
        decor = activity.findViewById(0x17);
        assertTrue(decor.getWidth() > 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Answers Yes in the confirmation dialog. */
    private void confirm() {
        // Idling first lets the dialog be posted and shown before it is fetched.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private List<DecorationModel> decorations() throws Exception {
        Field list = DecorationView.class.getDeclaredField("mDecorations");
        list.setAccessible(true);
        // Copying freezes a snapshot, so later edits in the view do not change a list already
        // held. The edit test's before-and-after comparisons rely on this.
        return new ArrayList<>((List<DecorationModel>) list.get(decor));
    }

    /** A plain grey photo as the camera hands it over: a JPEG whose EXIF says to turn it upright. */
    private static byte[] greyPhoto() throws Exception {
        Bitmap grey = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            grey.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written into the file after compression, so the returned bytes
        // carry the turn the activity has to apply.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
