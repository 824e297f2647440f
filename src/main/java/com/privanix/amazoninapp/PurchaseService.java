/*
 * Keeps a list of IPurchaseListener objects but never notifies them; register and unregister only
 * add to or remove from that list.
 */
package com.privanix.amazoninapp;

import com.privanix.contracts.IPurchaseListener;
import com.privanix.contracts.IPurchaseService;

import java.util.ArrayList;
import java.util.List;

public class PurchaseService implements IPurchaseService {
	List<IPurchaseListener> mListeners = new ArrayList<IPurchaseListener>();

	@Override
	public void registerReceiver(IPurchaseListener purchaseListener) {
		mListeners.add(purchaseListener);
	}

	@Override
	public void unregisterReceiver(IPurchaseListener purchaseListener) {
		mListeners.remove(purchaseListener);
	}
}
