/*
 * Tests ShareFBActivity, whose login button and two share buttons each store a preference when
 * they succeed. The share view stays invisible until the user is logged in. Each successful share
 * ticks its checkbox, and the unlocked dialog appears only once login and both shares are stored.
 * By default the SDK calls end cancelled; the ShareSucceeds shadow, enabled for the second test,
 * makes every share succeed.
 */
package com.privanix.kittygardencamera.en;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.privanix.TestSupport;
import com.privanix.helper.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFBActivityTest {

    /** The share service answering every share with success, as a signed-in user's share ends. */
    @Implements(ShareDialog.class)
    public static class ShareSucceeds {
        /**
         * show reads the callback saved by registerCallback, so the activity must register before
         * it shows.
         */
        private FacebookCallback<Sharer.Result> callback;

        @Implementation
        protected void show(ShareLinkContent content, ShareDialog.Mode mode) {
            // Success is posted instead of called directly, so it arrives after the click returns;
            // click then idles the looper to deliver it.
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new Sharer.Result()));
        }

        @Implementation
        protected void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
            this.callback = callback;
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void click(ShareFBActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so that posted share results are handled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginAndSharesEndCancelledAndNothingIsStored() {
        ShareFBActivity activity = Robolectric.buildActivity(ShareFBActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shareView).getVisibility());
        click(activity, R.id.fb_login_button);
        click(activity, R.id.like_tut_yt_1);
        click(activity, R.id.like_tut_yt_2);

        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shareView).getVisibility());
        assertFalse(PreferenceUtils.getFBLoggedIn(activity));
        assertFalse(PreferenceUtils.getSharedVideo1(activity) | PreferenceUtils.getSharedVideo2(activity));
        assertFalse(((CheckBox) activity.findViewById(R.id.like_tut1_text)).isChecked());
        // Nothing is stored, nothing is ticked and no dialog appears when every step ends
        // cancelled.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = ShareSucceeds.class, instrumentedPackages = "com.facebook.share.widget")
    public void theUnlockDialogShowsOnceLoginAndBothSharesAreStored() {
        // Set before the activity is built, so it starts logged in and shows the share view at
        // once.
        AccessToken.setCurrentAccessToken(new AccessToken());
        ShareFBActivity activity = Robolectric.buildActivity(ShareFBActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareView).getVisibility());

        click(activity, R.id.like_tut_yt_2);
        assertTrue(((CheckBox) activity.findViewById(R.id.like_tut2_text)).isChecked());
        assertTrue(PreferenceUtils.getSharedVideo2(activity));
        // One share alone ticks its box and stores its flag, but the unlock dialog waits for the
        // other one.
        assertNull(ShadowDialog.getLatestDialog());

        click(activity, R.id.like_tut_yt_1);
        assertTrue(PreferenceUtils.getFBLoggedIn(activity) & PreferenceUtils.getSharedVideo1(activity));
        // After the second share, login and both shares are stored and the unlocked dialog shows.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unlocked), shadowOf(dialog).getTitle());
    }
}
