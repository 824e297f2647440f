/*
 * Collects the verified purchases that InAppHelper.getPurchases adds while it reads the pages.
 */
package com.privanix.play.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Owned items InAppHelper.getPurchases found, only those whose signature verified.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    public List<Purchase> getAllPurchases() {
        // Callers get a copy, so changing the returned list does not change the inventory.
        return new ArrayList<Purchase>(mPurchases);
    }
}
