/*
 * Holds a Google purchase built either from its three fields given directly or from a
 * purchase-data JSON string. The JSON constructor stores the string first, because the three init
 * methods each parse mPurchaseData anew and read one key through JsonHelper.opt. A parse failure
 * is logged and leaves that field as the empty string. isValid requires a product id, a package
 * name and a token that are all non-empty.
 */
package com.welderel.selrino.android.dom;

import android.util.Log;

import com.welderel.selrino.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google purchase representation.
 */
public class GooglePurchase extends Purchase {
	
  private static final String LOG_TAG = GooglePurchase.class.getSimpleName();
  
  private static final String KEY_PACKAGE_NAME = "packageName";
  private static final String KEY_PRODUCT_ID = "productId";
  private static final String KEY_PURCHASE_TOKEN = "purchaseToken"; 
  
  private String mGoogleProductId;
  private String mPackageName;
  private String mPurchaseData;
  
  protected GooglePurchase(String googleProductId, String packageName, String purchaseToken) {
    this.mGoogleProductId = googleProductId == null ? "" : googleProductId;
    this.mPackageName = packageName == null ? "" : packageName;
    this.mPurchaseToken = purchaseToken == null ? "" : purchaseToken;
    // This path has no raw JSON, so the purchase data is set to "" rather than left null, and
    // toString prints nothing for it instead of "null".
    this.mPurchaseData = "";
  }
  
  protected GooglePurchase(String purchaseData) {
    // Must be set before the init calls below, which parse this field. A null input becomes "",
    // which org.json rejects, so all three fields end up "".
    this.mPurchaseData = purchaseData == null ? "" : purchaseData;
    this.mGoogleProductId = initGoogleProductId();
    this.mPurchaseToken = initPurchaseToken();
    this.mPackageName = initPackageName();
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\n googleProductId = ").append(mGoogleProductId)
      .append("\n purchaseData = ").append(mPurchaseData)
      .append("\n purchaseToken = ").append(mPurchaseToken);
    return sb.toString();
  }
  
  public String getProductId() {
    return mGoogleProductId;
  }
  
  public String getPackageName(){
  	return mPackageName ;
  }
  
  private String initPackageName() {
  	String packageName = "";
	  try {
	    JSONObject jsonPurchaseData = new JSONObject(mPurchaseData);
	    packageName = JsonHelper.opt(jsonPurchaseData, KEY_PACKAGE_NAME, String.class);
	  }
	  catch (JSONException e) {
	    Log.e(LOG_TAG, ":: initPackageName ::" + e, e);
	  }
	  return packageName;
  }
  
  private String initGoogleProductId() {
    String productId = "";
    try {
      JSONObject jsonPurchaseData = new JSONObject(mPurchaseData);
      productId = JsonHelper.opt(jsonPurchaseData, KEY_PRODUCT_ID, String.class);
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, ":: initGoogleProductId ::" + e, e);
    }
    return productId;
  }

  private String initPurchaseToken() {
    String purchaseToken = "";
    try {
      JSONObject jsonPurchaseData = new JSONObject(mPurchaseData);
      purchaseToken = JsonHelper.opt(jsonPurchaseData, KEY_PURCHASE_TOKEN, String.class);
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, ":: initPurchaseToken ::" + e, e);
    }
    return purchaseToken;
  }

  public boolean isValid() {
    // The null checks matter on the JSON path, where the fields take whatever JsonHelper.opt
    // returns instead of being normalised to "".
    return mGoogleProductId != null && !mGoogleProductId.equals("") 
        && mPackageName!= null && !mPackageName.equals("")
        	&& mPurchaseToken != null && !mPurchaseToken.equals("");
  }
}
