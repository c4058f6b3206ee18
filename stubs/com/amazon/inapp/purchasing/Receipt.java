/*
 * Stand-in for Amazon In-App Purchasing v1's Receipt (a billing service no registry serves).
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getSubscriptionPeriod() {
        return null;
    }
}
