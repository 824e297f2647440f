/*
 * Tests ShareActivity, which lists saved pictures from the media store and shares a tapped one,
 * either through a system chooser or through the Facebook share dialog. setUp registers an
 * in-memory images provider under the MediaStore authority and fills it with three rows. A shadow
 * counts calls to ShareDialog.show, and tearDown clears the access token so one test's login does
 * not reach the next.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.privanix.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget package is instrumented so that the shadow can replace ShareDialog's static show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActivityTest.ShadowShareDialog.class, instrumentedPackages = "com.facebook.share.widget")
public class ShareActivityTest {

    /** Counts the photo shares handed to the share dialog. */
    @Implements(ShareDialog.class)
    public static class ShadowShareDialog {
        /**
         * Incremented once for each photo share; the Facebook test expects 0 before it logs in and
         * 1 after.
         */
        static int shown;

        @Implementation
        protected static void show(Activity activity, SharePhotoContent content) {
            shown++;
        }
    }

    /** The media store's images table, answering the app's queries as the host does. */
    public static class Media extends ContentProvider {
        /**
         * A database created with a null path lives only in memory, for as long as this provider.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // An INTEGER PRIMARY KEY takes row ids 1, 2 and 3 in insert order, which the expected
            // stream URI relies on.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and hands projection, selection and sort order to the table
            // unchanged, so the activity's own filter and order decide what is listed.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id, so the first insert returns the images URI ending in 1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted or updated here, so these report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        String root = Environment.getExternalStorageDirectory().getPath();
        // Two pictures lie under StickerCamera and one elsewhere; only the two StickerCamera rows
        // are expected in the grid.
        for (String path : new String[] {"/StickerCamera/one.jpg", "/StickerCamera/two.jpg", "/DCIM/other.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, root + path);
            media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Gives every thumbnail an 8×8 bitmap, so grid cells get a non-null drawable.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null);
    }

    private GridView grid(ShareActivity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        // Creates child views from the adapter, since the grid is never laid out.
        shadowOf(grid).populateItems();
        return grid;
    }

    @Test
    public void theSavedPicturesShowAndATapSharesThatOne() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        GridView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // newest first: position 1 is the first picture saved
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingToFacebookAsksForLoginFirstWhenNotLoggedIn() {
        // KEY_USE_FB switches a tap from the chooser to the Facebook path.
        Intent fb = new Intent().putExtra(ShareActivity.KEY_USE_FB, true);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, fb).setup().get();
        GridView grid = grid(activity);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(0, ShadowShareDialog.shown);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareFBActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(ShareFBActivity.KEY_ONLY_LOGIN, false));
        // With no access token, a tap opens ShareFBActivity in login-only mode, shows no dialog
        // and starts nothing else.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once any token is current, the same tap goes straight to the share dialog and starts no
        // activity.
        AccessToken.setCurrentAccessToken(new AccessToken());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowShareDialog.shown);
    }
}
