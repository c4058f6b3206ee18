/*
 * Stand-in for the Play Store's billing service (Google Play can't be had here). It answers
 * unpaid: nothing is owned, and a buy flow ends without a purchase, unless a test's own call to
 * recordPurchase has put the sku among the user's purchases. The host (the start class or a test)
 * binds it for the bind intent and turns a buy intent into the flow's result with completeBuyFlow.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    /** sku to type ("inapp" or "subs") of what the user may buy; set by tests only. */
    private final Map<String, String> mBuyable = new LinkedHashMap<String, String>();
    /** sku to purchase data JSON of what the user owns. */
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedType = new LinkedHashMap<String, String>();

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    /** For tests only: the next buy flow for this sku ends with a purchase. */
    public synchronized void recordPurchase(String sku, String type) {
        mBuyable.put(sku, type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (mOwned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        // Any sku gets a buy intent here; Play answers an unknown sku with ITEM_UNAVAILABLE.
        Intent buy = new Intent(ACTION_BUY).putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sku.hashCode(), buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * What the Play Store's buy screen hands back for the buy intent: RESULT_OK with the purchase
     * data when a test recorded the sku, else RESULT_CANCELED with USER_CANCELED.
     * @return the result code and data, as {resultCode, Intent}
     */
    public synchronized Object[] completeBuyFlow(Intent buy) {
        String sku = buy.getStringExtra("sku");
        Intent data = new Intent();
        if (!mBuyable.containsKey(sku)) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Object[] { Activity.RESULT_CANCELED, data };
        }
        String purchase;
        try {
            // Play's purchase data also holds orderId and purchaseTime; this JSON has neither.
            purchase = new JSONObject().put("packageName", buy.getStringExtra("packageName"))
                    .put("productId", sku).put("purchaseToken", "token-" + sku + "-" + System.nanoTime())
                    .put("developerPayload", buy.getStringExtra("developerPayload")).put("purchaseState", 0)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwnedType.put(sku, mBuyable.remove(sku));
        mOwned.put(sku, purchase);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Object[] { Activity.RESULT_OK, data };
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            if (!type.equals(mOwnedType.get(owned.getKey()))) {
                continue;
            }
            skus.add(owned.getKey());
            data.add(owned.getValue());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Play gives one signature per purchase; this list stays empty, as does
        // INAPP_DATA_SIGNATURE.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }
}
