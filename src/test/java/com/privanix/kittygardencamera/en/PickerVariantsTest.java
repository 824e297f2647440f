/*
 * Runs the same sticker-page picker in three other activities: PickImageActivity, which lets a
 * locked group be picked, and two variants that send an unlock through their own payment flows.
 * Each flow ends unpaid, and the tests check that group 3 stays locked afterwards. The page helper
 * works for every variant, since each exposes mViewPager and mAdapter.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.camera.model.SelectionResultModel;
import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;
import com.privanix.views.ImageGroupAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.MpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerVariantsTest {

    // The third page is group 3, locked behind its SKU in the asset database.
    private static final int LOCKED = 2;

    private Application app;
    private ImageHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = TestSupport.setUpDatabase(app);
    }

    /**
     * Returns the page fragment's root view rather than the grid, because the tests need either
     * the grid or the unlock button from it.
     */
    private static android.view.View page(ViewPager pager, ImageGroupAdapter adapter, int pos) {
        pager.setCurrentItem(pos, false);
        shadowOf(Looper.getMainLooper()).idle();
        return adapter.getFragment(pos).getView();
    }

    @Test
    public void pickImageActivitySelectsFromALockedGroup() {
        PickImageActivity a = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        GridView grid = page(a.mViewPager, a.mAdapter, LOCKED).findViewById(R.id.gridView);
        shadowOf(grid).populateItems();
        // Unlike PickImagePlayActivity, this variant accepts a tap on the locked page as a pick.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        a.findViewById(R.id.doneBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<SelectionResultModel> result = shadowOf(a).getResultIntent()
                .getParcelableArrayListExtra(PickImageActivity.RESULT_EXTRA);
        assertEquals("3", result.get(0).getGroupId());
        // The first cell of group "3" is child "6".
        assertEquals(Arrays.asList("6"), result.get(0).getChildIds());
    }

    @Test
    public void amazonUnlockRunsThroughTheStoreUnpaid() throws Exception {
        PickImageAmazonActivity a = Robolectric.buildActivity(PickImageAmazonActivity.class).setup().get();
        page(a.mViewPager, a.mAdapter, LOCKED).findViewById(R.id.unlockBtn).performClick();
        // The store's answer does not arrive during the click, so the test waits through
        // TestSupport.idleUntil until some toast has been shown.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The unpaid answer shows could_not_purchase, and the group stays locked.
        assertEquals(app.getString(R.string.could_not_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isGroupLocked(3));
    }

    @Test
    public void fortumoUnlockOpensThePaymentScreenWhichEndsUnpaid() {
        PickImageFortumoActivity a = Robolectric.buildActivity(PickImageFortumoActivity.class).setup().get();
        page(a.mViewPager, a.mAdapter, LOCKED).findViewById(R.id.unlockBtn).performClick();
        // The unlock button starts MpActivity for a result; that intent is then used to build the
        // payment screen itself.
        Intent payment = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MpActivity.class.getName(), payment.getComponent().getClassName());

        MpActivity mp = Robolectric.buildActivity(MpActivity.class, payment).setup().get();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Clicking the view with id 4 in the confirm dialog ends the payment screen with
        // RESULT_CANCELED.
        confirm.findViewById(4).performClick();
        assertTrue(mp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mp).getResultCode());

        // Feeds that cancelled result back to the picker, which must leave group 3 locked.
        shadowOf(a).receiveResult(payment, Activity.RESULT_CANCELED, null);
        assertTrue(helper.isGroupLocked(3));
    }
}
