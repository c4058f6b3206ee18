package com.welderel.selrino.android.exception;

import com.welderel.selrino.android.dom.Purchase;

/**
 * Exception class which is thrown when the purchase is not in valid state.
 */
public class InvalidPurchaseException extends Exception {

  private Purchase mPurchase;
  
  public InvalidPurchaseException(Purchase purchase) {
    mPurchase = purchase;
  }
  
  @Override
  public String getMessage() {
    // A null purchase gets its own message instead of a NullPointerException.
    return mPurchase == null ? "purchase object is null" : "purchase object is not valid: " + mPurchase.toString();
  }
}
