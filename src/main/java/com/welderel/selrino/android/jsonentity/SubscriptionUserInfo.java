/*
 * Gson-mapped subscription period for a user, holding start and end times and a cancelled flag,
 * which getPurchaseState reduces to one of the Subscription state codes.
 */
package com.welderel.selrino.android.jsonentity;

import com.google.gson.annotations.SerializedName;

public class SubscriptionUserInfo {

	@SerializedName(value="from")
	public long mFrom;
	
	@SerializedName(value="to")
	public long mTo;
	
	@SerializedName(value="cancelled")
	public boolean mCancelled;
	
	@SerializedName(value="subscription_type_id")
	public long mSubscriptionTypeId;
	
	@SerializedName(value="purchase_token")
	public String mPurchaseToken;
	
	public int getPurchaseState() {
		// Expiry is checked before cancellation, so a cancelled subscription past its end is
		// NOT_PURCHASED. For example, with mTo 1000 and a current time of 1001 seconds the result
		// is NOT_PURCHASED, while at 1000 it is still CANCELED or PURCHASED.
		return (getToday() > mTo) ? Subscription.NOT_PURCHASED : 
			   (mCancelled)       ? Subscription.CANCELED : 
				                    Subscription.PURCHASED;
	}
	
	private long getToday() {
		// Seconds since the epoch, so the comparison treats mTo as seconds too.
		return System.currentTimeMillis()/1000;
	}
	
}
