/*
 * Drives InAppPurchasingListener with hand-built Amazon responses and checks the database lock
 * state that results. setUp copies a fresh database, registers a callback that counts
 * notifications in told, and ties the listener to the manager. The helpers build entitled receipts
 * with a fixed purchase date of 1000 ms, and a cancel date only when one is given.
 */
package com.privanix.amazoninapp;

import android.app.Application;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The asset database sells sticker_pack_3 (group 3) and sticker_pack_9 (group 9), both locked.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonInappManagerTest {

    /**
     * A single user whose receipts most tests use.
     */
    private static final UserData USER = new UserData("user", "US");

    private ImageHelper helper;
    private InAppPurchasingListener listener;
    /**
     * Counts how many times the manager notified its registered receiver.
     */
    private final AtomicInteger told = new AtomicInteger();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        helper = TestSupport.setUpDatabase(app);
        AmazonInappManager manager = AmazonInappManager.getInstance(app);
        manager.registerReceiver(told::incrementAndGet);
        listener = new InAppPurchasingListener(manager, app);
    }

    private static Receipt receipt(String id, String sku, long cancelled) {
        // A positive cancelled value becomes the cancel date, while 0 leaves the receipt open,
        // which the database stores as -1.
        return new Receipt(id, sku, ProductType.ENTITLED, new Date(1000), cancelled > 0 ? new Date(cancelled) : null);
    }

    private void purchase(Receipt receipt) {
        listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, USER, receipt));
    }

    private void updates(UserData user, Receipt... receipts) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Arrays.asList(receipts), false));
    }

    @Test
    public void aPurchaseUnlocksItsSkuAndACancelledReceiptLocksItAgain() {
        // An open receipt for sticker_pack_3 should unlock only group 3, leaving group 9 locked.
        purchase(receipt("r1", "sticker_pack_3", 0));

        assertFalse(helper.isGroupLocked(3));
        assertTrue(helper.isGroupLocked(9));
        assertEquals(-1, helper.getEntitlementRecordByReceiptId("r1").getCancelDate());
        assertTrue(told.get() > 0);

        told.set(0);
        // Sending the same receipt id again, now cancelled at 5000, must lock group 3 again, store
        // 5000, and notify exactly once.
        purchase(receipt("r1", "sticker_pack_3", 5000));

        assertTrue(helper.isGroupLocked(3));
        assertEquals(5000, helper.getEntitlementRecordByReceiptId("r1").getCancelDate());
        assertEquals(1, told.get());
    }

    @Test
    public void aRefreshAppliesEachReceiptAndKeepsEachUsersOwnPurchases() {
        updates(USER, receipt("r1", "sticker_pack_3", 0), receipt("r9", "sticker_pack_9", 0));
        assertFalse(helper.isGroupLocked(3));
        assertFalse(helper.isGroupLocked(9));

        // The second refresh lists only r9, now cancelled. Group 9 locks, while group 3 stays
        // unlocked because r1 is still stored open.
        updates(USER, receipt("r9", "sticker_pack_9", 5000));
        assertFalse(helper.isGroupLocked(3));
        assertTrue(helper.isGroupLocked(9));
        assertEquals(5000, helper.getEntitlementRecordByReceiptId("r9").getCancelDate());

        // another user has bought nothing; back to the first, his records unlock his packs again
        updates(new UserData("other", "US"));
        assertTrue(helper.isGroupLocked(3));
        // An empty refresh for the first user unlocks group 3 again from his stored open r1. Group
        // 9 stays locked because r9 is cancelled.
        updates(USER);
        assertFalse(helper.isGroupLocked(3));
        assertTrue(helper.isGroupLocked(9));
    }

    @Test
    public void aFailedOrUnsupportedAnswerLocksAll() {
        updates(USER, receipt("r1", "sticker_pack_3", 0), receipt("r9", "sticker_pack_9", 0));
        told.set(0);
        // A failed refresh should lock both groups and notify once.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.FAILED, null, null, false));
        assertTrue(helper.isGroupLocked(3) && helper.isGroupLocked(9));
        assertEquals(1, told.get());

        updates(USER, receipt("r1", "sticker_pack_3", 0));
        // An unsupported purchase answer shows the toast but leaves the unlock from the refresh
        // above in place.
        listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null));
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.isGroupLocked(3));

        // An unsupported product data answer, by contrast, locks group 3.
        listener.onProductDataResponse(new ProductDataResponse(
                ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
        assertTrue(helper.isGroupLocked(3));
    }
}
