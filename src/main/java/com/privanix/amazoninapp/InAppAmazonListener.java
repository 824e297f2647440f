/*
 * Callback that receives a successful purchase's receipt with the buyer's user data.
 */
package com.privanix.amazoninapp;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

public interface InAppAmazonListener {
	public void onReceivedReceipt(Receipt receipt, UserData userData);
}
