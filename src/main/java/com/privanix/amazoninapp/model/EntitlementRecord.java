/*
 * Holds one entitlement row as plain fields that a caller fills through the setters. Only the
 * receipt id and the cancel date can be read back, because those are the only getters.
 */
package com.privanix.amazoninapp.model;

/**
 * One Amazon entitlement row: receipt, user, SKU and dates in milliseconds; a cancel date of -1
 * means not canceled.
 */
public class EntitlementRecord
{
    /**
     * The tests look records up by this id, so it serves as the row's identity.
     */
    private String receiptId;
    private String userId;
    private String sku;
    private long purchaseDate;
    private long cancelDate;

    public String getReceiptId()
    {
        return receiptId;
    }

    public void setReceiptId(String receiptId)
    {
        this.receiptId = receiptId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }

    public void setPurchaseDate(long purchaseDate)
    {
        this.purchaseDate = purchaseDate;
    }

    public long getCancelDate()
    {
        return cancelDate;
    }

    public void setCancelDate(long cancelDate)
    {
        this.cancelDate = cancelDate;
    }
}
