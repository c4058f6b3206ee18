/*
 * Parses a product-details JSON string into five string fields that are read once at construction
 * and then exposed through getters. Each field is read through JsonHelper.opt using the matching
 * KEY_ constant.
 */
package com.welderel.selrino.android.dom;

import android.util.Log;

import com.welderel.selrino.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the product details represented in JSON format.
 */
public class SkuDetails {

    public SkuDetails(String json) {
        // The string is parsed again for each field. If it is not valid JSON, the first new
        // JSONObject already throws, so every field stays null and the error is only logged.
        try {
            this.mTitle = JsonHelper.opt(new JSONObject(json), KEY_TITLE, String.class);
            this.mPrice = JsonHelper.opt(new JSONObject(json), KEY_PRICE, String.class);
            this.mType = JsonHelper.opt(new JSONObject(json), KEY_TYPE, String.class);
            this.mDescription = JsonHelper.opt(new JSONObject(json), KEY_DESCRIPTION, String.class);
            this.mProductId = JsonHelper.opt(new JSONObject(json), KEY_PRODUCT_ID, String.class);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, ":: SkuDetails ::" + e, e);
        }
    }
    
    /**
     * These fields have no initialisers, so declaring them after the constructor does not
     * overwrite the values it assigns.
     */
    private String mTitle;
    private String mPrice;
    private String mType;
    private String mDescription;
    private String mProductId;
    
    public static final String KEY_TITLE = "title";
    public static final String KEY_PRICE = "price";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PRODUCT_ID = "productId";
    
    public static final String LOG_TAG = SkuDetails.class.getSimpleName();
    
    public String getTitle() {
      return mTitle;
    }
    
    public String getPrice() {
      return mPrice;
    }
    
    public String getType() {
      return mType;
    }
    
    public String getDescription() {
      return mDescription;
    }
    
    public String getProductId() {
      return mProductId;
    }
}
