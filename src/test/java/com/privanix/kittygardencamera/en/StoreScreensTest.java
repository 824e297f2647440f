/*
 * Runs both purchase screens with no billing store present and checks that every attempt ends
 * unpaid. On PurchaseAmazonActivity, each button shows the could_not_purchase toast and groups 3
 * and 9 stay locked. On MarketActivity, setup logs billing as unavailable, four of the six test
 * buttons log a null purchase, and no purchase intent is ever started.
 */
package com.privanix.kittygardencamera.en;

import android.app.Application;
import android.os.Looper;

import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;
import com.privanix.play.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    private Application app;
    private ImageHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so the lock checks below read a database set up anew for that
        // test.
        helper = TestSupport.setUpDatabase(app);
    }

    @Test
    public void amazonPurchaseButtonsEndUnpaid() {
        PurchaseAmazonActivity a = Robolectric.buildActivity(PurchaseAmazonActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.purchaseBirthday).performClick();
        a.findViewById(R.id.purchaseChristmas).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // There is one toast per click, so two clicks give two toasts, and the latest must carry
        // the could_not_purchase text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.could_not_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isGroupLocked(3));
        assertTrue(helper.isGroupLocked(9));
    }

    @Test
    public void marketQueryAndTestPurchasesFailWithNoStore() {
        MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.test1, R.id.test2, R.id.test3, R.id.test4, R.id.test5, R.id.test6}) {
            a.findViewById(id).performClick();
        }

        // The first line logged under this tag carries the setup result, which must name billing
        // as unavailable.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MarketActivity");
        assertTrue(logs.get(0).msg.contains(IabHelper.getResponseDesc(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)));
        int failed = 0;
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.equals("purchase received:null")) failed++;
        }
        // Exactly four of the six clicks log the literal "purchase received:null"; more or fewer
        // fails the count.
        assertEquals(4, failed);
        // No intent sender request was recorded, so no store purchase screen was opened.
        assertNull(shadowOf(a).getLastIntentSenderRequest());
    }
}
