/*
 * Keeps each purchasable SKU locked or unlocked in step with entitlement receipts from the in-app
 * purchasing SDK, storing records and lock flags through the shared ImageHelper. The purchasing
 * listener feeds it: product data enables or disables SKUs, user data sets the current user, and
 * receipts go through handleReceipt to grant or revoke. A change of user triggers
 * refreshPurchases, which relocks or unlocks every available SKU from the latest stored
 * entitlement. After refresh, disable-all and receipt handling, every registered IPurchaseListener
 * gets updatePurchases.
 */
package com.privanix.amazoninapp;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.privanix.amazoninapp.model.EntitlementRecord;
import com.privanix.amazoninapp.model.UserInappModel;
import com.privanix.contracts.IPurchaseListener;
import com.privanix.contracts.IPurchaseService;
import com.privanix.data.ImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInappManager implements IPurchaseService {
	/**
	 * Single shared instance; the context from the first getInstance call is kept for its whole
	 * lifetime.
	 */
	private static AmazonInappManager mInstance;

	private Context mContext;
	private ImageHelper mDataSource;
	private UserInappModel mUserData;
	private List<IPurchaseListener> mListeners;

	private AmazonInappManager(Context context) {
		this.mContext = context;

		mDataSource = ImageHelper.getInstance(mContext);
		mListeners = new ArrayList<IPurchaseListener>();
	}

	/**
	 * Lazy singleton: calls after the first ignore their context argument.
	 */
	public static AmazonInappManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AmazonInappManager(context);
		}
		return mInstance;
	}

	/**
	 * A null id clears the user and relocks everything through refreshPurchases, but only if a
	 * user was set. A non-null id refreshes only when it differs from the stored id; repeating the
	 * same id, even with another marketplace, changes nothing.
	 */
	public void setUserData(String userid, String marketPlace) {
		if (userid == null) {
			if (mUserData != null) {
				mUserData = null;
				refreshPurchases();
			}
		} else if (mUserData == null || !userid.equals(mUserData.getUserId())) {
			mUserData = new UserInappModel();
			mUserData.setUserId(userid);
			mUserData.setMarketPlace(marketPlace);
			refreshPurchases();
		}
	}

	public Set<String> getAvailableSKUs() {
		return ImageHelper.getInstance(mContext).getAvailableSKUs();
	}

	public void enablePurchaseForSkus(Map<String, Product> enabledSkus) {
		mDataSource.makeItemsAvailable(enabledSkus);
	}

	public void disablePurchaseForSkus(Set<String> removedItems) {
		mDataSource.makeItemsUnavailable(removedItems);
	}

	/**
	 * Locks every SKU the data source lists as available, then notifies listeners once.
	 */
	public void disableAllPurchases() {
		Set<String> skus = mDataSource.getAvailableSKUs();
		for (String sku : skus) {
			mDataSource.lockSkuItem(sku);
		}
		updatePurchaseToListeners();
	}

	/**
	 * For the current user, a SKU stays unlocked only when its latest entitlement record exists
	 * and has a cancel date of -1; a missing record or any other cancel date, even one in the
	 * future, locks it. With no user, everything is locked instead.
	 */
	public void refreshPurchases() {
		if (mUserData != null) {
			Set<String> skus = mDataSource.getAvailableSKUs();
			for (String sku : skus) {
				boolean lock;
				EntitlementRecord rec = mDataSource
						.getLatestEntitlementRecordBySku(mUserData.getUserId(),
								sku);
				if (rec == null) {
					lock = true;
				} else if (rec.getCancelDate() == -1) {
					lock = false;
				} else {
					lock = true;
				}

				if (lock)
					mDataSource.lockSkuItem(sku);
				else
					mDataSource.unlockSkuItem(sku);
			}
			updatePurchaseToListeners();
		} else {
			disableAllPurchases();
		}

	}

	/**
	 * Only ENTITLED receipts are handled; other product types are ignored and listeners are not
	 * notified.
	 */
	public void handleReceipt(Receipt receipt, UserData userdata) {
		switch (receipt.getProductType()) {
		case ENTITLED:
			handleEntitlementPurchase(receipt, userdata);
			break;
		}
	}

	/**
	 * Adds without a duplicate check, so a listener registered twice gets two updatePurchases
	 * calls per notification.
	 */
	@Override
	public void registerReceiver(IPurchaseListener purchaseListener) {
		mListeners.add(purchaseListener);
	}

	@Override
	public void unregisterReceiver(IPurchaseListener purchaseListener) {
		mListeners.remove(purchaseListener);
	}

	/**
	 * Grants or revokes according to the receipt's canceled flag, then notifies listeners in
	 * either case.
	 */
	private void handleEntitlementPurchase(Receipt receipt, UserData userData) {
		if (receipt.isCanceled()) {
			revokeEntitlement(receipt, userData.getUserId());
		} else {
			grantEntitlementPurchase(receipt, userData);
		}
		updatePurchaseToListeners();
	}

	/**
	 * Locks the SKU first, whatever the stored record says. A receipt without an id falls back to
	 * the user's latest record for that SKU.
	 */
	private void revokeEntitlement(Receipt receipt, String userid) {
		mDataSource.lockSkuItem(receipt.getSku());
		EntitlementRecord rec;
		String id = receipt.getReceiptId();
		if (id == null) {
			rec = mDataSource.getLatestEntitlementRecordBySku(userid,
					receipt.getSku());
			id = rec.getReceiptId();
		} else {
			rec = mDataSource.getEntitlementRecordByReceiptId(id);
		}
		// Cancels only a record that is not yet cancelled (-1) or whose stored cancel time is
		// still ahead, so a cancellation already in the past is left as is.
		if (rec != null
				&& (rec.getCancelDate() == -1 || rec.getCancelDate() > System
						.currentTimeMillis())) {
			// use the receipt's cancel date, or now if it has none
			long canceldate = receipt.getCancelDate() != null ? receipt
					.getCancelDate().getTime() : System.currentTimeMillis();
			mDataSource.cancelEntitlement(receipt, canceldate);
		}
	}

	/**
	 * Unlocks and stores the record before reporting FULFILLED, so the item is recorded locally
	 * before the store counts it as delivered.
	 */
	private void grantEntitlementPurchase(final Receipt receipt,
			final UserData userData) {
		mDataSource.unlockSkuItem(receipt.getSku());
		saveEntitlementPurchase(receipt, userData.getUserId());
		PurchasingService.notifyFulfillment(receipt.getReceiptId(),
				FulfillmentResult.FULFILLED);
	}

	private void updatePurchaseToListeners() {
		for (IPurchaseListener l : mListeners) {
			l.updatePurchases();
		}
	}

	private void saveEntitlementPurchase(Receipt receipt, String userId) {
		mDataSource.insertOrUpdateEntitlementRecord(receipt, userId);
	}
}
