/*
 * Wraps the billing service binder. setUpServiceConnection binds it and records whether both
 * one-time and subscription purchases are supported; unbindServiceConnection releases it. The
 * purchase methods start the store's buy flow only while connected, and they remember the request
 * code and purchase type. When the activity gets the result, isValidPurchaseIntent checks it
 * against that code. sendPurchaseResponseDataToServer then hands it, with the remembered type, to
 * a background IabServerCommunicationTask. getPurchasedEditions lists owned one-time items page by
 * page.
 */
package com.welderel.selrino.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.listener.CommunicationListener;
import com.welderel.selrino.android.task.IabServerCommunicationTask;

import java.util.ArrayList;

/**
 * Google Play in-app billing (v3): binds the Play Store's billing service, starts its buy flow and
 * hands bought editions and subscriptions to the server, as AmazonPurchaseObserver does for
 * Amazon. Without a Play Store nothing binds and isIABv3Supported stays false.
 */
public class InAppBillingHelper {

	private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();
	private static final int API_VERSION = 3;
	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * Told once the service is connected and its v3 support is known.
	 */
	public interface ConnectionCallback {
		void onServiceConnected();
	}

	private final Activity mActivity;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConnection;
	private boolean mBound;
	private boolean mIABv3Supported;
	/**
	 * -1 until a buy flow starts; together with mPurchaseType it describes only the latest flow.
	 */
	private int mRequestCode = -1;
	private IabServerCommunicationTask.Type mPurchaseType = IabServerCommunicationTask.Type.EDITION;

	public InAppBillingHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Binds the billing service.
	 * @param callback told on the UI thread once connected; may be null
	 */
	public void setUpServiceConnection(final ConnectionCallback callback) {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Both product types must report OK, and the && chain skips the calls when
					// asInterface gave null.
					mIABv3Supported = mService != null
							&& mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK
							&& mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "::onServiceConnected:: " + e.getMessage(), e);
					mIABv3Supported = false;
				}
				if (callback != null) {
					// The callback goes through runOnUiThread, which runs it at once when already
					// on the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onServiceConnected();
						}
					});
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mIABv3Supported = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package makes the intent explicit, which newer Android versions require for binding.
		// A refused or failed bind leaves mBound false, so unbinding is skipped.
		intent.setPackage("com.android.vending");
		try {
			mBound = mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "::setUpServiceConnection:: " + e.getMessage(), e);
			mBound = false;
		}
	}

	public void unbindServiceConnection() {
		// Unbinds only a successful bind. Clearing mService turns later buy and query calls into
		// no-ops.
		if (mBound) {
			mActivity.unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	public boolean isIABv3Supported() {
		return mIABv3Supported;
	}

	public void purchaseEdition(Activity activity, String googleProductId, int requestCode) {
		startBuyFlow(activity, googleProductId, TYPE_INAPP, requestCode, IabServerCommunicationTask.Type.EDITION);
	}

	public void purchaseSubscription(Activity activity, String subscriptionSku, int requestCode) {
		startBuyFlow(activity, subscriptionSku, TYPE_SUBS, requestCode, IabServerCommunicationTask.Type.SUBSCRIPTION);
	}

	private void startBuyFlow(Activity activity, String sku, String type, int requestCode,
			IabServerCommunicationTask.Type purchaseType) {
		// Before onServiceConnected, or after unbinding, this only logs a warning.
		if (mService == null) {
			Log.w(LOG_TAG, "::startBuyFlow:: billing service not connected");
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, type, "");
			// A non-OK response ends here and leaves the earlier request code and type in place.
			if (buyIntentBundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				Log.w(LOG_TAG, "::startBuyFlow:: response " + buyIntentBundle.getInt("RESPONSE_CODE"));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseType = purchaseType;
			// The result comes back to the activity's onActivityResult with this request code. The
			// empty Intent and the zeros add no fill-in data and change no flags.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "::startBuyFlow:: " + e.getMessage(), e);
		} catch (IntentSender.SendIntentException e) {
			Log.e(LOG_TAG, "::startBuyFlow:: " + e.getMessage(), e);
		}
	}

	/**
	 * @return true for the result of this helper's buy flow that reports a purchase
	 */
	public boolean isValidPurchaseIntent(int requestCode, Intent data) {
		// Rejects results of other requests, results with a non-OK code and results without
		// purchase data.
		return requestCode == mRequestCode && data != null
				&& data.getIntExtra("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK
				&& data.getStringExtra("INAPP_PURCHASE_DATA") != null;
	}

	/**
	 * Sends the bought edition or subscription to the server in the background.
	 */
	public void sendPurchaseResponseDataToServer(Intent data, CommunicationListener listener) {
		// Uses the type of the latest buy flow, so call it for the result that
		// isValidPurchaseIntent accepted, before another flow starts.
		final Purchase purchase = Purchase.createGooglePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
		final IabServerCommunicationTask task = new IabServerCommunicationTask(purchase, mPurchaseType);
		task.setCommunicationListener(listener);
		Utils.executeBackgroundTask(task);
	}

	/**
	 * @return the editions the Play account owns; empty when the service is not connected
	 */
	public ArrayList<Purchase> getPurchasedEditions() {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		if (mService == null) {
			return purchases;
		}
		try {
			String continuationToken = null;
			// Pages through owned items: each page carries a continuation token, and the token is
			// null on the last one. A non-OK page or a RemoteException stops the loop but keeps
			// the purchases already read.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), TYPE_INAPP, continuationToken);
				if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
					break;
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (dataList != null) {
					for (String purchaseData : dataList) {
						purchases.add(Purchase.createGooglePurchase(purchaseData));
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "::getPurchasedEditions:: " + e.getMessage(), e);
		}
		return purchases;
	}
}
