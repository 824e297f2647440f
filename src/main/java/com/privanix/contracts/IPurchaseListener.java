/*
 * Listener with one no-argument callback asking it to update purchases.
 */
package com.privanix.contracts;

public interface IPurchaseListener {
	public void updatePurchases();
}
