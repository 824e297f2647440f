/*
 * Drives PickImagePlayActivity, a ViewPager with one page per sticker group, each page holding a
 * grid. Tests switch pages with page, pick cells with tap and collect the picks through done,
 * which presses the done button and reads the result list. The helper kept in setUp seeds an extra
 * pack and checks whether a group is still locked after an unlock attempt. Billing setup fails in
 * this environment with the billing-unavailable response, so an unlock never produces a purchase.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.camera.model.SelectionResultModel;
import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;
import com.privanix.model.ImagePack;
import com.privanix.network.NetworkService;
import com.privanix.play.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickImagePlayActivityTest {

    // Pages follow the asset database's groups: 1 and 2 free, 3 and 9 behind their SKUs.
    private static final int FREE = 0, LOCKED = 2, PROMO = 3;

    private Application app;
    private ImageHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = TestSupport.setUpDatabase(app);
    }

    /**
     * Jumps to the page without scrolling, then idles so the page's fragment has created its view
     * before the grid is looked up and filled with child views.
     */
    private static GridView page(PickImagePlayActivity a, int pos) {
        a.mViewPager.setCurrentItem(pos, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = a.mAdapter.getFragment(pos).getView().findViewById(R.id.gridView);
        shadowOf(grid).populateItems();
        return grid;
    }

    private static void tap(GridView grid, int pos) {
        // Passes the same value as view position, adapter position and row id, which matches the
        // grid's one-child-per-item layout.
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
    }

    /**
     * Asserts that done both finishes the activity and reports RESULT_OK, then returns the
     * selection list stored under RESULT_EXTRA.
     */
    private static ArrayList<SelectionResultModel> done(PickImagePlayActivity a) {
        a.findViewById(R.id.doneBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableArrayListExtra(PickImagePlayActivity.RESULT_EXTRA);
    }

    @Test
    public void doneReturnsTheStickersLeftSelected() {
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        // Four groups in the database give four pages before any pack is added.
        assertEquals(4, a.mAdapter.getCount());
        GridView grid = page(a, FREE);
        tap(grid, 0);
        tap(grid, 1);
        // A second tap on cell 0 toggles it off again: select 0, select 1, deselect 0 leaves only
        // cell 1, which is child "2" of group "1".
        tap(grid, 0);

        ArrayList<SelectionResultModel> result = done(a);
        assertEquals(1, result.size());
        assertEquals("1", result.get(0).getGroupId());
        assertEquals(Arrays.asList("2"), result.get(0).getChildIds());
    }

    @Test
    public void aDeselectOnAPageShownAgainTakesEffect() {
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        tap(page(a, FREE), 0);
        // Showing another page and then coming back may rebuild the free page; the second tap must
        // still clear the earlier pick. Group 1 then stays in the result with an empty child list.
        page(a, PROMO);
        tap(page(a, FREE), 0);

        assertEquals(Arrays.asList(), done(a).get(0).getChildIds());
    }

    @Test
    public void aLockedGroupSelectsNothingAndUnlockEndsUnpaid() {
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        // Idles so the billing setup callback runs; its failure is the first entry logged under
        // the activity's tag.
        shadowOf(Looper.getMainLooper()).idle();
        String setupFailed = IabHelper.getResponseDesc(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        assertTrue(ShadowLog.getLogsForTag("PickImagePlayActivity").get(0).msg.contains(setupFailed));

        GridView grid = page(a, LOCKED);
        tap(grid, 0);
        // A tap on a locked page selects nothing and shows the unlock hint as a toast instead.
        assertEquals(app.getString(R.string.unlock_ins_text), ShadowToast.getTextOfLatestToast());

        a.mAdapter.getFragment(LOCKED).getView().findViewById(R.id.unlockBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No purchase screen is launched; the second log entry records a null purchase, group 3
        // stays locked, and the result list is empty because nothing was picked.
        assertNull(shadowOf(a).getLastIntentSenderRequest());
        assertEquals("purchase received:null", ShadowLog.getLogsForTag("PickImagePlayActivity").get(1).msg);
        assertTrue(helper.isGroupLocked(3));
        assertTrue(done(a).isEmpty());
    }

    @Test
    public void cancelAndBackReturnNothing() {
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        tap(page(a, FREE), 0);
        // Cancel gives RESULT_CANCELED and no result intent, even though a sticker was picked;
        // back behaves the same.
        a.findViewById(R.id.cancelBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());

        PickImagePlayActivity b = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        tap(page(b, FREE), 0);
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertNull(shadowOf(b).getResultIntent());
    }

    @Test
    public void theLastPageIsRemembered() {
        ActivityController<PickImagePlayActivity> first = Robolectric.buildActivity(PickImagePlayActivity.class).setup();
        page(first.get(), LOCKED);
        // The first instance is fully destroyed and the second is built fresh without saved state,
        // so the remembered page must be stored outside the activity.
        first.pause().stop().destroy();

        PickImagePlayActivity again = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        assertEquals(LOCKED, again.mViewPager.getCurrentItem());
    }

    @Test
    public void afterRecreationTheRestoredPageIsFoundAndPicks() {
        // recreate rebuilds the activity from saved state; the adapter must hand back the restored
        // fragment, and a tap there still picks child "1".
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().recreate().get();
        tap(page(a, FREE), 0);
        assertEquals(Arrays.asList("1"), done(a).get(0).getChildIds());
    }

    @Test
    public void getItFreeOpensTheFacebookPage() {
        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        page(a, PROMO);
        a.mAdapter.getFragment(PROMO).getView().findViewById(R.id.getFree).performClick();
        // The promo page's get-free button opens ShareFBActivity.
        assertEquals(ShareFBActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadOfflineShowsTheErrorAndOnlineStartsTheDownload() {
        ImagePack pack = new ImagePack();
        pack.setTitle("Lime");
        pack.setGroupNo(20);
        pack.setFree(1);
        helper.saveImagePacks(new ImagePack[] {pack});
        // Seeds group 20 as a free pack, with one preview image taken from group 1's first sticker
        // and marked through updatePreviewPackDownloaded, so it shows up as the fifth page.
        helper.insertPreviewImage(helper.getAllImagesByGroup(1).get(0).imageBlob, "lime", 20);
        helper.updatePreviewPackDownloaded(20, 1);

        PickImagePlayActivity a = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        page(a, 4);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so that the connection can be restored for the online half of the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears services started during setup, so the null check below sees only what the click
        // started.
        shadowOf(app).clearStartedServices();
        a.mAdapter.getFragment(4).getView().findViewById(R.id.downloadBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.no_conn_msg), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Offline, the click shows the no-connection message in a dialog and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Online, the same click starts NetworkService with the purchased-pack download request
        // and group 20 as extras.
        a.mAdapter.getFragment(4).getView().findViewById(R.id.downloadBtn).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), started.getComponent().getClassName());
        assertEquals(NetworkService.RequestTypes.DOWNLOAD_PURCHASED_PACK, started.getIntExtra("request_type", -1));
        assertEquals(20, started.getIntExtra("group_id_key", -1));
    }
}
