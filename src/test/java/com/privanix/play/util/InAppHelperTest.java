/*
 * Tests InAppHelper first with no billing service and then with a local IInAppBillingService bound
 * for it. Two fresh RSA key pairs are made per test. The helper gets only the public key of ours,
 * so data signed with other's key must be rejected, both in the owned-items list and in a purchase
 * answer. A purchase runs as launchPurchaseFlow, which starts the buy intent, then
 * handleActivityResult with the same request code and an intent shaped like the store's answer.
 */
package com.privanix.play.util;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppHelperTest {

    private Application app;
    private KeyPair ours;
    private KeyPair other;
    /**
     * Set by the setup and purchase listeners, so each assertion reads the latest callback.
     */
    private IabResult result;
    private Purchase purchase;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        ours = gen.generateKeyPair();
        // The public half of other is never given to the helper, so anything it signs must fail
        // verification.
        other = gen.generateKeyPair();
    }

    private static String json(String sku) {
        // Only productId is set; getSku returns it below.
        return "{\"productId\":\"" + sku + "\"}";
    }

    private static String sign(String data, PrivateKey key) throws Exception {
        // The signature is SHA1withRSA over the UTF-8 bytes, Base64 without line breaks, and it
        // must match what the helper verifies.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    /** A store that owns two items, only the first signed with our key, and hands out buy intents. */
    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing OK response, so setup succeeds whatever API version is asked for.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // FLAG_IMMUTABLE is given because recent Android releases refuse a PendingIntent with
            // no mutability flag.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            try {
                // Data and signatures are listed in the same order. Only the first signature is
                // made with ours, so only "good" should survive verification.
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(json("good"), json("forged"))));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(
                        sign(json("good"), ours.getPrivate()), sign(json("forged"), other.getPrivate()))));
            } catch (Exception e) {
                // The Stub method cannot throw checked exceptions, so a signing failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return b;
        }
    };

    private InAppHelper setUpHelper() {
        // The helper receives the public key of ours as Base64 of its X.509 encoding.
        InAppHelper helper = new InAppHelper(app, Base64.encodeToString(ours.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.beginSetup(r -> result = r);
        // The bind and the setup callback complete only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    private Intent answer(String sku, PrivateKey key) throws Exception {
        // Mimics the store's result intent: response code 0, the purchase data and its signature.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(sku))
                .putExtra("INAPP_DATA_SIGNATURE", sign(json(sku), key));
    }

    @Test
    public void withNoStoreSetupFailsAndNothingIsBought() {
        InAppHelper helper = setUpHelper();
        assertTrue(result.isFailure());
        assertEquals("Billing service unavailable on device. (response: "
                + IabHelper.getResponseDesc(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) + ")", result.getMessage());
        // With setup failed, getPurchases answers null rather than an empty inventory.
        assertNull(helper.getPurchases("inapp"));

        helper.launchPurchaseFlow(Robolectric.buildActivity(Activity.class).setup().get(), "good", "inapp", 1001,
                (r, p) -> { result = r; purchase = p; }, "");
        // The purchase fails at once through the listener, with a null purchase.
        assertTrue(result.isFailure());
        assertNull(purchase);
    }

    @Test
    public void withAStoreOnlyVerifiedPurchasesCount() throws Exception {
        // Binding to this component now connects to the local store defined above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        InAppHelper helper = setUpHelper();
        assertTrue(result.isSuccess());

        Inventory inv = helper.getPurchases("inapp");
        // Two items are owned, but only one verifies, so the inventory holds one.
        assertEquals(1, inv.getAllPurchases().size());
        assertEquals("good", inv.getAllPurchases().get(0).getSku());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppHelper.IPurchaseListener listener = (r, p) -> { result = r; purchase = p; };
        helper.launchPurchaseFlow(activity, "good", "inapp", 1001, listener, "");
        // The buy intent is started with the caller's request code, which handleActivityResult
        // must be given back.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        helper.handleActivityResult(1001, Activity.RESULT_OK, answer("good", ours.getPrivate()));
        assertTrue(result.isSuccess());
        assertEquals("good", purchase.getSku());

        helper.launchPurchaseFlow(activity, "forged", "inapp", 1001, listener, "");
        helper.handleActivityResult(1001, Activity.RESULT_OK, answer("forged", other.getPrivate()));
        // The answer says OK but the signature fails, so the result is
        // IABHELPER_VERIFICATION_FAILED and the purchase is null.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result.getResponse());
        assertNull(purchase);
    }
}
