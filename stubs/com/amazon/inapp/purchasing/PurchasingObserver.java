/*
 * Stand-in for Amazon In-App Purchasing v1 (a billing service no registry serves): what the
 * PurchasingManager stand-in reports to.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
    void onSdkAvailable(boolean isSandboxMode);

    void onGetUserIdResponse(GetUserIdResponse response);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
