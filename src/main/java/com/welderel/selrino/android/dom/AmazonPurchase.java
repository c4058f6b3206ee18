/*
 * Holds a purchase identified by a user id and a token, turning null inputs into empty strings so
 * that isValid can compare with "" without null checks.
 */
package com.welderel.selrino.android.dom;

/**
 * Amazon purchase representation.
 */
public class AmazonPurchase extends Purchase {

  private String mAmazonUserId;

  protected AmazonPurchase(String amazonUserId, String purchaseToken) {
    this.mAmazonUserId = amazonUserId == null ? "" : amazonUserId;
    this.mPurchaseToken = purchaseToken == null ? "" : purchaseToken;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\n amazonUserId = ").append(mAmazonUserId)
      .append("\n purchaseToken = ").append(mPurchaseToken);
    return sb.toString();
  }
  
  public String getAmazonUserId() {
    return mAmazonUserId;
  }
  
  /**
   * Valid only when both the user id and the token are non-empty; a null given to the constructor
   * counts as empty.
   */
  public boolean isValid() {
    return !this.mAmazonUserId.equals("")
        && !this.mPurchaseToken.equals("");
  }
}
