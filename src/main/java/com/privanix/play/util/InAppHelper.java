/*
 * Talks to the store's billing service in stages. beginSetup binds to the service and checks that
 * inapp billing v3 is supported, and sets mSetupDone on success. getPurchases then reads owned
 * items page by page. launchPurchaseFlow opens the store's buy screen, whose answer must be handed
 * back through handleActivityResult from the activity's result callback. All these paths share
 * mService and mSetupDone, and each one checks mSetupDone before touching the service. Only one
 * purchase flow is tracked at a time, in mRequestCode, mPurchasingItemType and mPurchaseListener.
 * Every purchase passes verifyPurchase before a Purchase object is built. dispose ends the
 * binding, and beginSetup may be called again afterwards.
 */
package com.privanix.play.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (v3) through the Play store app's billing service. Purchases count only when
 * their signature verifies against the app's public key; with no usable key nothing verifies.
 */
public class InAppHelper {
    private static final String TAG = "InAppHelper";
    /**
     * Every service call sends this version, so the store answers under the v3 rules.
     */
    private static final int API_VERSION = 3;
    /**
     * This type is used only for the support check in setup. Queries and purchases take the
     * caller's item type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * These are the Bundle and Intent keys the v3 service uses, and they must match its spelling
     * exactly.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * This key is present when more owned items remain than fit in one page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Receives the outcome of a setup. The result is OK only when the bind succeeded and v3 inapp
     * billing is supported.
     */
    public interface IBeginSetupListener {
        public void setupFinished(IabResult result);
    }

    /**
     * Receives the outcome of a purchase flow. The Purchase is non-null only on an OK result.
     */
    public interface IPurchaseListener {
        public void onPurchaseCompleted(IabResult result, Purchase info);
    }

    /**
     * Binding and unbinding both use this application context, so the helper keeps no activity
     * alive.
     */
    Context mContext;
    /**
     * This is null when the key could not be read, and verifyPurchase then rejects every purchase.
     */
    PublicKey mPublicKey;
    /**
     * Set when the service connects and cleared by dispose or by a disconnect. It is read only
     * after mSetupDone has been checked.
     */
    IInAppBillingService mService;
    /**
     * The current binding. Callbacks compare themselves to it so that those from an older binding
     * do nothing.
     */
    ServiceConnection mServiceConn;
    /**
     * True only from a successful support check until a disconnect or dispose.
     */
    boolean mSetupDone = false;

    // The purchase flow waiting for its activity result
    int mRequestCode;
    String mPurchasingItemType;
    /**
     * A non-null value means a flow is waiting for its answer.
     */
    IPurchaseListener mPurchaseListener;

    /**
     * The key is the base64 X.509 RSA public key; an empty or unreadable key leaves no key, so no
     * purchase verifies.
     */
    public InAppHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is why that
            // exception is caught next to the key errors.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo that holds an RSA key.
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "No usable public key: " + e);
            // A null key is the single marker that verifyPurchase checks.
            mPublicKey = null;
        }
    }

    /**
     * Binds to the store's billing service; the result comes to setupFinished. A bind done before
     * is let go first, so each call reports afresh.
     */
    public void beginSetup(final IBeginSetupListener listener) {
        // Dropping the old binding first means its connection object is no longer current, so its
        // late callbacks are ignored.
        if (mServiceConn != null) {
            dispose();
        }

        // A fresh connection object is created on each call, which gives every setup its own
        // identity for the staleness checks.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection let go by dispose or by a later beginSetup reports nothing.
                if (this != mServiceConn) return;

                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.setupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // For example, a store answer of 3 reaches the listener as code 3, and
                    // mSetupDone stays false.
                    if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        listener.setupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    // A binder failure during the check is reported as -1001 instead of being
                    // thrown to the caller.
                    listener.setupFinished(new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // The flag is set before the listener runs, so the listener can call getPurchases
                // or launchPurchaseFlow right away.
                mSetupDone = true;
                listener.setupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (this != mServiceConn) return;
                // Clearing both fields makes later calls fail at the mSetupDone check instead of
                // using a dead binder.
                mSetupDone = false;
                mService = null;
            }
        };

        // Service intents must name their package, because Android 5 and later rejects implicit
        // service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback follows, so the listener is told
        // here instead.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.setupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Lets the billing service go; the helper is no longer set up.
     */
    public void dispose() {
        // The flag is cleared first, so no method can reach the service while it is being unbound.
        mSetupDone = false;
        if (mServiceConn != null) {
            // unbindService must be given the same connection object that was passed to
            // bindService.
            mContext.unbindService(mServiceConn);
        }
        // With the field nulled, any callback from the old binding fails its identity check.
        mServiceConn = null;
        mService = null;
    }

    /**
     * The owned items of the type whose signature verifies, or null when not set up or the store
     * fails.
     */
    public Inventory getPurchases(String itemType) {
        if (!mSetupDone) return null;

        Inventory inv = new Inventory();
        // A null token asks for the first page.
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                // Any non-OK page discards the whole inventory, including pages that were already
                // read.
                if (getResponseCode(ownedItems) != IabHelper.BILLING_RESPONSE_RESULT_OK) return null;

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Both lists are required. Without them the result is null rather than an empty
                // inventory.
                if (purchaseDataList == null || signatureList == null) return null;

                // The two lists are parallel, so signature i belongs to purchase data i.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    // An item that fails verification is only logged and skipped, and the rest of
                    // the page is still read.
                    if (verifyPurchase(purchaseData, signatureList.get(i))) {
                        // If the JSON lacks productId, the Purchase constructor throws and the
                        // catch below returns null for the whole query.
                        inv.addPurchase(new Purchase(itemType, purchaseData));
                    } else {
                        Log.w(TAG, "Purchase signature verification failed, not added: " + purchaseData);
                    }
                }
                // For example, a page that carries a token triggers another request with that
                // token. A missing or empty token ends the loop.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Getting purchases failed: " + e);
            return null;
        }
        return inv;
    }

    /**
     * Asks the store for a buy intent and starts it for result under requestCode; the answer comes
     * through handleActivityResult. Where it can't start, the listener gets a failure at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            IPurchaseListener listener, String extraData) {
        // A flow cannot start before setup, and the listener hears this at once with a null
        // Purchase.
        if (!mSetupDone) {
            listener.onPurchaseCompleted(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up."), null);
            return;
        }
        try {
            // extraData is handed to the store unchanged together with the sku and item type.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseCompleted(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // An OK answer without a pending intent is reported as -1002 (bad response).
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            if (pendingIntent == null) {
                listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "No buy intent"), null);
                return;
            }
            // The flow state is stored before the intent is started, because its result may arrive
            // as soon as it launches.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The empty fill-in intent and zero flags add nothing to the store's intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            // This clears the state stored just above, so a stray result with the same request
            // code is not taken as this flow's answer.
            mPurchaseListener = null;
            listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent can throw here, which happens before any flow state is stored.
            listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Turns the store's answer to the waiting purchase flow into onPurchaseCompleted; results for
     * other request codes are left alone. A purchase is given only when its signature verifies.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a waiting listener, or with a different request code, the result belongs to
        // someone else.
        if (mPurchaseListener == null || requestCode != mRequestCode) return;

        IPurchaseListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so each flow reports exactly once and the
        // listener may start a new flow.
        mPurchaseListener = null;

        if (data == null) {
            listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return;
        }

        // A missing RESPONSE_CODE counts as OK, as getResponseCode defines.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);

        // The outcomes are as follows. RESULT_OK with code 0 leads to verification. RESULT_OK with
        // code 7 gives "Problem purchasing item." with code 7. RESULT_CANCELED gives -1005, and
        // any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return;
            }
            // A purchase that fails verification is never returned, even though the store reported
            // success.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return;
            }
            Purchase purchase;
            try {
                // The item type comes from the launch, because the result intent does not carry
                // it.
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return;
            }
            listener.onPurchaseCompleted(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseCompleted(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseCompleted(new IabResult(IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
    }

    /**
     * SHA1withRSA over the purchase JSON, checked with the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Without a key or a signature the check fails without attempting any cryptography.
        if (mPublicKey == null || signature == null) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(mPublicKey);
            // The JSON is hashed as UTF-8 bytes, which must match the bytes the store signed.
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            // Malformed base64 in the signature throws IllegalArgumentException, which the catch
            // below turns into false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The store sends RESPONSE_CODE as an int or a long; a missing code means OK.
     */
    private static int getResponseCode(Bundle b) {
        // A null bundle is treated the same as a missing code.
        Object o = (b == null) ? null : b.get(RESPONSE_CODE);
        if (o == null) return IabHelper.BILLING_RESPONSE_RESULT_OK;
        // Using Number accepts both Integer and Long values. For example, a Long of 7 becomes 7.
        return ((Number) o).intValue();
    }
}
