/*
 * Turns a list of purchases into the JSON body for a server call of a given Type by appending
 * hand-built strings to one StringBuilder. Each purchase is validated, then written as an object
 * whose fields depend on whether it is a Google or an Amazon purchase, with the product key chosen
 * by the type. RESTORE wraps the objects in a receipts array; other types get them comma-separated
 * with no brackets.
 */
package com.welderel.selrino.android.util;

import com.welderel.selrino.android.dom.AmazonPurchase;
import com.welderel.selrino.android.dom.GooglePurchase;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.exception.InvalidPurchaseException;
import com.welderel.selrino.android.task.IabServerCommunicationTask.Type;

import java.util.ArrayList;

public class PurchaseJsonBuilder {

	public static final String SERVER_KEY_RECEIPTS = "receipts";
	public static final String SERVER_KEY_PACKAGE_NAME = "package_name";
	public static final String SERVER_KEY_PRODUCT_ID = "product_id";
	public static final String SERVER_KEY_SUBSCRIPTION_ID = "subscription_id";
	public static final String SERVER_KEY_PURCHASE_TOKEN = "purchase_token";
	public static final String SERVER_KEY_AMAZON_USER_ID = "amazon_user_id";

	/**
	 * Shared across calls and never reset, so a second buildPurchaseJson call on the same instance
	 * appends to the earlier output.
	 */
	private final StringBuilder mStringBuilder = new StringBuilder();
	private final Type mType;

	public PurchaseJsonBuilder(Type type) {
		this.mType = type;
	}

	public String buildPurchaseJson(ArrayList<Purchase> purchaseDataList)
			throws InvalidPurchaseException {
		// Order matters: prefix, then entities, then suffix. For RESTORE with two purchases the
		// result is { "receipts" : [{...},{...}]}.
		appendRestorePrefixIfNeeded();
		appendPurchaseEntities(purchaseDataList);
		appendRestoreSuffixIfNeeded();
		return mStringBuilder.toString();
	}

	private void appendRestorePrefixIfNeeded() {
		if (this.mType == Type.RESTORE) {
			mStringBuilder.append("{ \"" + SERVER_KEY_RECEIPTS + "\" : [");
		}
	}

	/**
	 * Appends all purchase entities from the List to the StringBuilder,
	 * separated by ',' where needed.
	 * 
	 * @param purchaseDataList
	 *            The list of {@link Purchase} to create the Json from
	 * @throws InvalidPurchaseException
	 */
	private void appendPurchaseEntities(ArrayList<Purchase> purchaseDataList)
			throws InvalidPurchaseException {
		for (int i = 0; i < purchaseDataList.size(); i++) {
			Purchase purchase = purchaseDataList.get(i);
			String purchaseJson = createPurchaseEntity(purchase);
			mStringBuilder.append(purchaseJson);

			// A comma follows every entity but the last. An empty list writes nothing, giving {
			// "receipts" : []} for RESTORE and an empty string otherwise.
			if (i < purchaseDataList.size() - 1) {
				mStringBuilder.append(",");
			}
		}
	}

	private void appendRestoreSuffixIfNeeded() {
		if (this.mType == Type.RESTORE) {
			mStringBuilder.append("]}");
		}
	}

	private String createPurchaseEntity(Purchase purchase)
			throws InvalidPurchaseException {
		// Throws before this purchase is appended, but entities appended earlier stay in the
		// builder.
		validatePurchase(purchase);
		String purchaseJson = "";
		if (purchase instanceof GooglePurchase) {
			GooglePurchase googlePurchase = (GooglePurchase) purchase;
			// e.g. for EDITION: { "package_name" : "p", "product_id" : "x", "purchase_token" : "t"
			// }.
			purchaseJson = "{ \"" + SERVER_KEY_PACKAGE_NAME + "\" : \""
					+ googlePurchase.getPackageName() + "\", \""
					+ getProductIdJsonKey() + "\" : \""
					+ googlePurchase.getProductId() + "\", \""
					+ SERVER_KEY_PURCHASE_TOKEN + "\" : \""
					+ googlePurchase.getPurchaseToken() + "\" }";
		} else if (purchase instanceof AmazonPurchase) {
			AmazonPurchase amazonPurchase = (AmazonPurchase) purchase;
			purchaseJson = "{ \"" + SERVER_KEY_AMAZON_USER_ID + "\" : \""
					+ amazonPurchase.getAmazonUserId() + "\", \""
					+ SERVER_KEY_PURCHASE_TOKEN + "\" : \""
					+ amazonPurchase.getPurchaseToken() + "\" }";
		}
		// A valid purchase of any other subclass yields an empty string.
		return purchaseJson;
	}

	private void validatePurchase(Purchase purchase)
			throws InvalidPurchaseException {
		if (purchase == null || purchase.isValid() == false) {
			throw new InvalidPurchaseException(purchase);
		}

	}

	/**
	 * Types not listed in the switch leave the key empty.
	 */
	private String getProductIdJsonKey() {
		String productIdJsonKey = "";
		switch (mType) {
		case EDITION:
		case RESTORE:
			productIdJsonKey = SERVER_KEY_PRODUCT_ID;
			break;
		case SUBSCRIPTION:
		case CANCEL_SUBSCRIPTION:
			productIdJsonKey = SERVER_KEY_SUBSCRIPTION_ID;
			break;
		}
		return productIdJsonKey;
	}

}
