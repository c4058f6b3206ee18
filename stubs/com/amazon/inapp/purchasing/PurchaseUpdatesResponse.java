/*
 * Stand-in for Amazon In-App Purchasing v1's PurchaseUpdatesResponse (a billing service no registry serves).
 */
package com.amazon.inapp.purchasing;

/**
 * Lacks the store's receipts and offset.
 */
public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final PurchaseUpdatesRequestStatus mStatus;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }
}
