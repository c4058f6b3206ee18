/*
 * Stand-in for Amazon In-App Purchasing v1's PurchasingManager (the Amazon Appstore's billing
 * service, which can't be had here). It answers unpaid: a purchase request reports no receipt,
 * unless a test's own call to recordPurchase has put the sku among the user's purchases. Responses
 * reach the registered observer on the main thread, as the store's do.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final String USER_ID = "amazon-user";
    private static final Map<String, Item.ItemType> sPurchases = new HashMap<String, Item.ItemType>();
    private static PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    /** For tests only: the store will report the sku as bought by the user. */
    public static synchronized void recordPurchase(String sku, Item.ItemType type) {
        sPurchases.put(sku, type);
    }

    public static synchronized void registerObserver(final PurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            @Override
            public void run() {
                // Always reports sandbox mode here; the store reports false outside its test
                // environment.
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Delivery() {
            @Override
            public void to(PurchasingObserver observer) {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Delivery() {
            @Override
            public void to(PurchasingObserver observer) {
                // Always this status here, even when every sku is known, where the store reports
                // SUCCESSFUL.
                observer.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final Item.ItemType type;
        synchronized (PurchasingManager.class) {
            type = sPurchases.get(sku);
        }
        final Receipt receipt = type == null ? null : new Receipt(sku, type, sku + ":" + requestId);
        deliver(new Delivery() {
            @Override
            public void to(PurchasingObserver observer) {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
                        receipt == null ? PurchaseResponse.PurchaseRequestStatus.FAILED
                                : PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt));
            }
        });
        return requestId;
    }

    private interface Delivery {
        void to(PurchasingObserver observer);
    }

    private static void deliver(final Delivery delivery) {
        final PurchasingObserver observer;
        synchronized (PurchasingManager.class) {
            observer = sObserver;
        }
        if (observer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    delivery.to(observer);
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
