/*
 * Receives the purchasing SDK's asynchronous responses and turns each into calls on
 * AmazonInappManager. Product data enables the returned SKUs and disables the unavailable ones;
 * user data sets or clears the current user; purchase and purchase-update responses set the user
 * first and then pass their receipts to handleReceipt. A successful single purchase is also
 * forwarded to an optional InAppAmazonListener. Depending on the request, a failure locks all
 * SKUs, clears the user or shows a toast.
 */
package com.privanix.amazoninapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.privanix.kittygardencamera.en.R;

import java.util.HashSet;
import java.util.Set;

public class InAppPurchasingListener implements PurchasingListener {

	private static final String TAG = "InAppPurchasingListener";

	private AmazonInappManager mInappManager;

	private Context mContext;

	/**
	 * Always true here, so every log helper writes to logcat.
	 */
	private boolean mDebug = true;

	private InAppAmazonListener mPurchaseListener;
	
	public InAppPurchasingListener(AmazonInappManager inappManager, Context ctx) {
		this.mInappManager = inappManager;
		this.mContext = ctx;
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response
				.getRequestStatus();
		// FAILED and NOT_SUPPORTED lock every SKU; any other status leaves state untouched.
		switch (status) {
		case SUCCESSFUL:
			mInappManager.enablePurchaseForSkus(response.getProductData());
			mInappManager.disablePurchaseForSkus(response.getUnavailableSkus());
			break;
		case FAILED:
		case NOT_SUPPORTED:
			mInappManager.disableAllPurchases();
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final PurchaseResponse.RequestStatus status = response
				.getRequestStatus();

		switch (status) {
		// The purchase went through: record the receipt and notify the listener
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();
			// The user is set before the receipt is handled, so a change of user refreshes first
			// and the receipt is saved under the buyer's id.
			mInappManager.setUserData(response.getUserData().getUserId(),
					response.getUserData().getMarketplace());
			mInappManager.handleReceipt(receipt, response.getUserData());
			// The optional listener hears only of successful purchases, and only after
			// handleReceipt has run.
			if (mPurchaseListener != null) {
				mPurchaseListener.onReceivedReceipt(receipt,
						response.getUserData());
			}
			
			break;
		// The user tried to purchase an item they have already purchased
		case ALREADY_PURCHASED:
			logWarning("Tried to purchase already purchased item");
			break;
		// The requested SKU is not known to the store
		case INVALID_SKU:
			logWarning("Item no longer available for purchase, remove it from UI");
			final Set<String> invalidSkus = new HashSet<String>();
			invalidSkus.add(response.getReceipt().getSku());
			mInappManager.disablePurchaseForSkus(invalidSkus);
			break;
		// The purchase was not fulfilled and the user does not own the item
		case FAILED:
		case NOT_SUPPORTED:
			// Failure is the only case with visible feedback; ALREADY_PURCHASED and INVALID_SKU
			// only log.
			Toast.makeText(mContext,
					mContext.getResources().getText(R.string.could_not_purchase),
					Toast.LENGTH_SHORT).show();
			logDebug("Purchased failed");
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:

			// Set up the user for receipts
			mInappManager.setUserData(response.getUserData().getUserId(),
					response.getUserData().getMarketplace());
			for (Receipt r : response.getReceipts()) {
				mInappManager.handleReceipt(r, response.getUserData());
			}
			// if there are more, ask for them
			if (response.hasMore()) {
				// Passing false asks for the updates that follow the last response instead of
				// starting over; each page comes back through this method, so paging stops once
				// hasMore is false.
				PurchasingService.getPurchaseUpdates(false);
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			logDebug("onProductDataResponse failed: should retry request");
			// Locks every SKU; no request is sent again from here.
			mInappManager.disableAllPurchases();
			break;
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		final UserDataResponse.RequestStatus status = response
				.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			// Get user ID
			UserData data = response.getUserData();
			mInappManager.setUserData(data.getUserId(), data.getMarketplace());
			break;
		case FAILED:
		case NOT_SUPPORTED:
			// Clearing the user locks all SKUs, but only if a user had been set.
			mInappManager.setUserData(null, null);
			break;
		}
	}

	/**
	 * Replaces any earlier listener; null turns forwarding off.
	 */
	public void setPurchaseListener(InAppAmazonListener listener) {
		mPurchaseListener = listener;
	}
	
	public void logError(String msg) {
		if (mDebug)
			Log.e(TAG, "Purchase Amazon:" + msg);
	}

	public void logWarning(String msg) {
		if (mDebug)
			Log.w(TAG, "Purchase Amazon:" + msg);
	}

	public void logDebug(String msg) {
		if (mDebug)
			Log.d(TAG, "Purchase Amazon:" + msg);
	}

}
