/*
 * Abstract base for store purchases that carries the purchase token used by both subclasses. Its
 * static factories map one to one onto the protected constructors of GooglePurchase and
 * AmazonPurchase. Each subclass defines its own validity rule.
 */
package com.welderel.selrino.android.dom;

/**
 * Purchase representation.
 */
public abstract class Purchase {
  protected String mPurchaseToken;
  
  public static GooglePurchase createGooglePurchase(String googleProductId, String packageName, String purchaseToken) {
    return new GooglePurchase(googleProductId, packageName, purchaseToken);
  }
  
  public static GooglePurchase createGooglePurchase(String purchaseData) {
    return new GooglePurchase(purchaseData);
  }
  
  public static AmazonPurchase createAmazonPurchase(String amazonUserId, String purchaseToken) {
    return new AmazonPurchase(amazonUserId, purchaseToken);
  }
  
  public String getPurchaseToken() {
    return mPurchaseToken;
  }
  
  public abstract boolean isValid();
}
