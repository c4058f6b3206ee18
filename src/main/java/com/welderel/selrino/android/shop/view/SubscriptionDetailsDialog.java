/*
 * Lists every stored subscription as a row with its title, a monthly or yearly label and a
 * purchase button, all built once in the constructor. Each button is tagged with its subscription
 * id and kept in mPurchaseButtons. Clicking a button that is not yet purchased records that id and
 * passes the store's product id to the listener. The caller later marks that same button pending
 * or purchased through the public setters, which find it again by the recorded id.
 */
package com.welderel.selrino.android.shop.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.jsonentity.Subscription;
import com.welderel.selrino.android.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscriptionDetailsDialog extends Dialog {
	
	/**
	 * Holds one button per row, in database order, so getClickedButton can search them.
	 */
	private ArrayList<Button> mPurchaseButtons;
	private final OnClickPurchaseSubscriptionListener mOnClickPurchaseSubscriptionListener;
	/**
	 * Set only by a purchase button click; it stays 0 until then.
	 */
	private long mClickedSubscriptionId;
	private Context mContext;
	
	public SubscriptionDetailsDialog(Context context, OnClickPurchaseSubscriptionListener onClickPurchaseSubscriptionListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_subscription_details);
		setCanceledOnTouchOutside(true);
		adjustDialogSize();
		mContext = context;
		mOnClickPurchaseSubscriptionListener = onClickPurchaseSubscriptionListener;
		mPurchaseButtons = new ArrayList<Button>();
		initSubscriptionRows();
	}

	public void setPurchaseButtonPurchased() {
		Button clickedButton = getClickedButton();
		if (clickedButton != null) {
			setButtonPurchased(clickedButton);
		}
	}

	public void setPurchaseButtonPending() {
		Button clickedButton = getClickedButton();
		if (clickedButton != null) {
			clickedButton.setText(mContext.getString(R.string.please_wait));
			clickedButton.setEnabled(false);
		}
	}
	
	/**
	 * Searches the list linearly and compares each button's Long tag to the recorded id by value
	 * after unboxing. It returns null if no tag matches.
	 */
	private Button getClickedButton() {
		Iterator<Button> iter = mPurchaseButtons.iterator();
		while (iter.hasNext()) {
			Button button = iter.next();
			Long buttonId = (Long) button.getTag();
			if (buttonId == mClickedSubscriptionId) {
				return button;
			}
		}
		return null;
	}
	
	private void adjustDialogSize() {
		if (Utils.isScreenSmall()) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			// On larger screens the dialog is 200 pixels narrower than the display, so a
			// 1280-pixel display gives a width of 1080.
			int width = SelriNoApplication.getDisplayMetrics().widthPixels - 200;
			getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}		
	}
	
	private void initSubscriptionRows() {
		ArrayList<Subscription> subscriptions = SelriNoApplication.getDatabaseAdapter().getAllSubscriptions();
		ViewGroup subscriptionTable = (ViewGroup) findViewById(R.id.dialog_subscription_table);
		final LayoutInflater inflater = getLayoutInflater();

		for (Subscription subscription : subscriptions) {
			// Inflated without a parent; addView below attaches the row to the table.
			View subscriptionRow = inflater.inflate(R.layout.dialog_details_subscription_row, null);
			TextView subscriptionTitle = (TextView) subscriptionRow.findViewById(R.id.dialog_subscription_title);
			TextView subscriptionDuration = (TextView) subscriptionRow.findViewById(R.id.dialog_subscription_duration);
			subscriptionTitle.setText(subscription.mTitle);
			subscriptionDuration.setText(getDurationText(subscription));
			
			initPurchaseButton(subscription, subscriptionRow);
			subscriptionTable.addView(subscriptionRow);
		}
		
	}

	private String getDurationText(Subscription subscription) {
		// Any unit other than "months" is shown as yearly.
		if (subscription.mDurationUnit.equals("months")) {
			return mContext.getString(R.string.monthly);
		} else {
			return mContext.getString(R.string.yearly);
		}
	}

	private void initPurchaseButton(final Subscription subscription, View subscriptionLine) {
		Button purchaseButton = (Button) subscriptionLine.findViewById(R.id.dialog_subscription_purchase_button);
		// The price is stored in cents, so 999 becomes 9.99 before formatting.
		String priceText = Utils.formatPrice(((double)subscription.mPrice / 100), subscription.mCurrency);
		
		// 0 = not purchased, 1 = purchased, 2 = canceled
		switch (subscription.mPurchaseState) {
		// Only rows that are not yet purchased get a click listener. Unknown states show the price
		// but cannot be clicked to buy.
		case 0:
			purchaseButton.setText(priceText);
			setPurchaseButtonListener(subscription, purchaseButton);
			break;
		case 1:
			setButtonPurchased(purchaseButton);
			break;

		case 2:
			setButtonCanceled(purchaseButton);
			break;
		default:
			purchaseButton.setText(priceText);
			break;
		}
		
		// Every row is tagged and listed, including purchased and canceled rows.
		purchaseButton.setTag(subscription.mId);
		mPurchaseButtons.add(purchaseButton);
	}

	private void setButtonCanceled(Button purchaseButton) {
		purchaseButton.setText(mContext.getString(R.string.subscription_canceled));
		purchaseButton.setBackgroundResource(R.drawable.button_gray_light_pressed);
		purchaseButton.setTextColor(getContext().getResources().getColor(R.color.font));
	}

	private void setButtonPurchased(Button purchaseButton) {
		purchaseButton.setText(mContext.getString(R.string.subscription_purchased));
		purchaseButton.setBackgroundResource(R.drawable.button_gray_light_pressed);
		purchaseButton.setTextColor(getContext().getResources().getColor(R.color.font));
	}

	private void setPurchaseButtonListener(final Subscription subscription, Button purchaseButton) {
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickedSubscriptionId = subscription.mId;
				if (mOnClickPurchaseSubscriptionListener != null) {
					// The product id is chosen by device type: Amazon devices get the Amazon id,
					// all others the Google one.
					if (Utils.isAmazonDevice()) {
						mOnClickPurchaseSubscriptionListener.onClickPurchaseSubscription(subscription.mAmazonProductId);
					} else {
						mOnClickPurchaseSubscriptionListener.onClickPurchaseSubscription(subscription.mGoogleProductId);
					}
					
				}
			}
		});
	}

	public interface OnClickPurchaseSubscriptionListener {
		void onClickPurchaseSubscription(String productId);
	}
	
}
