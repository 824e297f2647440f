package com.privanix.amazoninapp;

import com.privanix.contracts.IPurchaseListener;
import com.privanix.contracts.IPurchaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Only stores listeners; nothing in this class ever notifies them.
 */
public class PurchaseService implements IPurchaseService {
	List<IPurchaseListener> mList = new ArrayList<IPurchaseListener>();

	@Override
	public void registerReceiver(IPurchaseListener obj) {
		mList.add(obj);
	}

	@Override
	public void unregisterReceiver(IPurchaseListener obj) {
		mList.remove(obj);
	}
}
