/*
 * Stand-in for Amazon In-App Purchasing v1's GetUserIdResponse (a billing service no registry serves).
 */
package com.amazon.inapp.purchasing;

/**
 * Lacks the store's getUserId.
 */
public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final GetUserIdRequestStatus mStatus;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }
}
