/*
 * Tests GalleryActivity under Robolectric: a photo is picked through a registered content
 * provider, decorated with stickers and text, and saved. pick answers the gallery button's request
 * with a content Uri whose path is the file path. MediaProvider answers the path query, and the
 * content resolver shadow serves the file's bytes when the file exists. click and touch drive
 * buttons and the decoration view, idling the main looper so posted work finishes. setUp registers
 * the provider before building the activity, so each test starts on a fresh screen.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.camera.model.SelectionResultModel;
import com.privanix.TestSupport;
import com.privanix.helper.FontUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /**
     * Authority under which MediaProvider is registered; pick builds its Uris from it.
     */
    private static final String MEDIA = "gallery.test.media";

    /** The media store's side of a pick: the file path of a content Uri is its path; no file opens here. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {uri.getPath()});
            return c;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.getPath());
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUpDatabase(app);
        Robolectric.setupContentProvider(MediaProvider.class, MEDIA);
        // setup() takes the activity through create, start and resume. The controller is kept so a
        // test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void aPickedPhotoWithAnExifTurnIsShownTurnedAndFitted() throws Exception {
        ImageView shown = activity.findViewById(R.id.capture_image);
        pick(turnedPhoto());

        Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // turnedPhoto is 300 x 200 with a 90 degree EXIF turn, so upright it becomes 200 x 300.
        assertEquals(200, bmp.getWidth());
        assertEquals(300, bmp.getHeight());
        // Padding is 15 dp rounded to pixels; the height is the screen width minus padding on both
        // sides, and the width keeps the 2:3 ratio. Example at density 1 and 320 pixels wide:
        // padding 15, height 290, width 290 x 2 / 3 + 0.5 = 193.8, which truncates to 193.
        int padding = (int) (15 * app.getResources().getDisplayMetrics().density + 0.5f);
        int height = app.getResources().getDisplayMetrics().widthPixels - 2 * padding;
        assertEquals(height, shown.getLayoutParams().height);
        assertEquals((int) (height * 2f / 3f + 0.5f), shown.getLayoutParams().width);
        assertEquals(View.GONE, activity.findViewById(R.id.insText).getVisibility());
    }

    @Test
    public void withoutAPictureTheButtonsSaySoAndBackClosesStraightAway() throws Exception {
        // The file does not exist, so pick registers no stream and loading fails.
        pick(new File(app.getCacheDir(), "missing.jpg"));
        assertEquals(app.getString(R.string.image_load_error), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        for (int id : new int[] {R.id.addImage, R.id.text_btn, R.id.save_btn}) {
            click(id);
            // Each button must add exactly one toast, so a matching text left over from the
            // previous button cannot make this pass.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.image_not_added_yet), ShadowToast.getTextOfLatestToast());
        }
        click(R.id.shareIcon);
        assertEquals(app.getString(R.string.no_images), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no picture loaded, back finishes without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stickersAndTextAreAddedAndSaveWritesTheDecoratedPictureAndClearsThem() throws Exception {
        pick(turnedPhoto());
        View up = activity.findViewById(R.id.upBtn);

        click(R.id.addImage);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickImagePlayActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<SelectionResultModel> selection = new ArrayList<>();
        selection.add(new SelectionResultModel("1", Arrays.asList("1", "2")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("resultExtra", selection));
        assertEquals(View.VISIBLE, up.getVisibility());
        click(R.id.delImage);
        // Deleting the selected sticker hides the edit buttons. A touch at (100, 100), where the
        // other sticker is later expected, selects it and shows them again.
        assertEquals(View.GONE, up.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.VISIBLE, up.getVisibility());

        click(R.id.text_btn);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
        FontUtils fonts = FontUtils.getInstance(app);
        // Only green and alpha are given at 255, so the text renders green, which the letter check
        // below relies on.
        shadowOf(activity).receiveResult(text, Activity.RESULT_OK, new Intent().putExtra("text", "I")
                .putExtra("font_name", fonts.getFontName(fonts.getAllTypefaces().get(0)))
                .putExtra("green", 255).putExtra("alpha", 255));
        // Down at (200, 200) and a move to (100, 230) drag the new text; the pixel check below
        // expects a letter at (100, 230).
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 230);

        click(R.id.save_btn);
        // The save finishes asynchronously; TestSupport.idleUntil repeats until the saved-gallery
        // toast is the latest one.
        TestSupport.idleUntil(() -> app.getString(R.string.saved_gallery).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.storage_path)).listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(200, picture.getWidth());
        // Maps view coordinates to picture pixels. The picture is 200 wide, so a decoration view
        // 400 wide gives a ratio of 0.5, and touch point (100, 100) is checked at pixel (50, 50).
        float ratio = 200f / activity.mDecorView.getWidth();
        int sticker = picture.getPixel((int) (100 * ratio), (int) (100 * ratio));
        // Sticker pixels must be much redder than green and text pixels much greener than red; the
        // hex colour is the failure message.
        assertTrue(Integer.toHexString(sticker), Color.red(sticker) > Color.green(sticker) + 100);
        int letter = picture.getPixel((int) (100 * ratio), (int) (230 * ratio));
        assertTrue(Integer.toHexString(letter), Color.green(letter) > Color.red(letter) + 60);
        // Bottom-right pixel of the 200 x 300 picture, expected to stay near white.
        int corner = picture.getPixel(195, 295);
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 230 && Color.green(corner) > 230);

        assertEquals(View.GONE, up.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A save clears the decorations, so a touch at the old sticker spot selects nothing.
        assertEquals(View.GONE, up.getVisibility());
    }

    @Test
    public void backAsksBeforeClosingOnceAPictureIsLoaded() throws Exception {
        pick(turnedPhoto());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenWhileTheSaveRunsStillWritesThePicture() throws Exception {
        ArrayList<Runnable> saves = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the activity can be finished and
        // destroyed before the save executes.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        pick(turnedPhoto());
        click(R.id.save_btn);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();

        // The held task runs after destroy, and idling delivers its main-thread result. The test
        // then checks that the save still wrote a 200-wide picture and showed its toast.
        saves.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.saved_gallery), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.storage_path)).listFiles();
        assertEquals(200, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    /** A white 300 x 200 JPEG whose EXIF orientation says: turn 90 degrees to show. */
    private File turnedPhoto() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // The EXIF tag is written after compression, into the same file the activity will read.
        exif.saveAttributes();
        return file;
    }

    /** Answers the gallery button's pick with the photo's content Uri; its stream if the file exists. */
    private void pick(File photo) throws Exception {
        click(R.id.gallery_btn);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("image/*", request.getType());
        Uri uri = Uri.parse("content://" + MEDIA + photo.getPath());
        // A stream is registered only for existing files; a missing file leaves the resolver
        // without data, which the missing-picture test relies on.
        if (photo.exists()) shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds an event at the current uptime with no meta state. It is recycled after dispatch
        // because MotionEvent instances are pooled.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Events go straight to the activity's mDecorView rather than through the window, so
        // coordinates are in that view's own space.
        activity.mDecorView.dispatchTouchEvent(e);
        e.recycle();
    }
}
