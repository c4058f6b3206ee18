/*
 * Bridges the Amazon in-app purchasing SDK to the app's server check. When the SDK reports it is
 * available, a user id request is started. The user id, item data and purchase updates responses
 * are only logged. A purchase response that carries a receipt is turned into a Purchase, built
 * from the user id and purchase token, and handed to a background task that talks to the server
 * and reports to the listener. A purchase response without a receipt is reported to the listener
 * as a failure.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.listener.CommunicationListener;
import com.welderel.selrino.android.task.IabServerCommunicationTask;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
	
	private final String LOG_TAG						= AmazonPurchaseObserver.class.getSimpleName();
	
	/**
	 * May be null: invokenResponseFailed checks for this, but the server task is given the value
	 * unchanged.
	 */
	private final CommunicationListener mCommunicationListener;
	
	public AmazonPurchaseObserver(Context context, CommunicationListener communicationListener) {
		super(context);
		mCommunicationListener = communicationListener;
	}
	
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(LOG_TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);		
        // The answer to this request arrives in onGetUserIdResponse, which only logs it.
        PurchasingManager.initiateGetUserIdRequest();
	}
	
	/**
	* Called after {@link PurchasingManager#initiateGetUserIdRequest()} has finished. 
	* @param getUserIdResponse A {@link com.amazon.inapp.purchasing.GetUserIdResponse GetUserIdResponse},
	*     which contains the result of the getUserId request.
	*/
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(LOG_TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(LOG_TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(LOG_TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

	}
	
	/** 
	* Called after {@link PurchasingManager#initiateItemDataRequest(java.util.Set)} has finished.
	* @param itemDataResponse A {@link com.amazon.inapp.purchasing.ItemDataResponse ItemDataResponse}, 
	*     which contains the result of the item data request.
	*/
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		Log.v(LOG_TAG, "onItemDataResponse recieved");
		Log.v(LOG_TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(LOG_TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(LOG_TAG, "onPurchaseResponse recieved");
		Log.v(LOG_TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		final Receipt receipt = purchaseResponse.getReceipt();
		// Success or failure is decided only by whether a receipt is present; the request status
		// above is logged but not checked.
		if (receipt == null) {
			invokenResponseFailed();
		} else {
			final Purchase purchase = Purchase.createAmazonPurchase( 
					purchaseResponse.getUserId(), receipt.getPurchaseToken());
			// The receipt's item type picks the task type (see getItemType), and the listener is
			// attached before execution so the task can report back.
			final IabServerCommunicationTask task = new IabServerCommunicationTask(purchase, getItemType(receipt.getItemType()));
			task.setCommunicationListener(mCommunicationListener);
			Utils.executeBackgroundTask(task);
		}
	}
	
	private void invokenResponseFailed() {
		if (mCommunicationListener != null) {
			mCommunicationListener.onResponseCodeFail();
		}
	}
	
	private IabServerCommunicationTask.Type getItemType(Item.ItemType amazonItemType) {
		// ENTITLED maps to EDITION; every other item type falls through to SUBSCRIPTION. A null
		// type throws NullPointerException, because equals is called on it.
		return amazonItemType.equals(Item.ItemType.ENTITLED) ? IabServerCommunicationTask.Type.EDITION
				: IabServerCommunicationTask.Type.SUBSCRIPTION;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(LOG_TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(LOG_TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(LOG_TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
	}
	
	private void logReceipt(Receipt receipt) {
		Log.d(LOG_TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s, Token: %s",
				receipt.getItemType(), receipt.getSku(), 
				receipt.getSubscriptionPeriod(), receipt.getPurchaseToken()));
	}
}
