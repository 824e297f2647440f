/*
 * Parses the store's purchase JSON once, when the Purchase is constructed.
 */
package com.privanix.play.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON and the SKU read from its productId.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // getString throws JSONException when productId is missing, so a Purchase never exists
        // without a SKU.
        mSku = o.getString("productId");
    }

    public String getSku() { return mSku; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
