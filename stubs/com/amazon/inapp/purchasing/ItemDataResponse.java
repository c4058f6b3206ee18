/*
 * Stand-in for Amazon In-App Purchasing v1's ItemDataResponse (a billing service no registry serves).
 */
package com.amazon.inapp.purchasing;

/**
 * Lacks the store's getItemData.
 */
public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;

    ItemDataResponse(String requestId, ItemDataRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }
}
