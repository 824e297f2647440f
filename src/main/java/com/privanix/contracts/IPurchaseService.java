/*
 * Service contract for registering and unregistering purchase listeners by reference.
 */
package com.privanix.contracts;

public interface IPurchaseService {

	public void registerReceiver(IPurchaseListener purchaseListener);
	public void unregisterReceiver(IPurchaseListener purchaseListener);
}
