/*
 * Contract to purchase the item at a given int index.
 */
package com.privanix.contracts;

public interface IDataPurchaser {

	public void purchaseItem(int itemIndex);
}
