/*
 * Builds server URLs from application string values, the default locale and the token stored under
 * the preference key hash. Every URL starts with server_address followed by server_version. The
 * billing and subscriptions URLs always append the token, while the profile URL adds it only when
 * authentication_required is set and a token exists.
 */
package com.welderel.selrino.android.util;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.dom.GooglePurchase;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.task.IabServerCommunicationTask.Type;

import java.util.Locale;

public class ServerUrlBuilder {

	public static String buildIabCommunicationUrl(Purchase purchase, Type type) {
		final StringBuilder stringBuilder = new StringBuilder();
		// e.g. a Google EDITION purchase gives address and version, then
		// gateways/google/editions.json?&auth_token= and the token.
		stringBuilder.append(buildServerAddressAndVersionString())
				.append("gateways/")
				.append(getIabServicePath(purchase))
				.append(getIabProductTypePath(type)).append(".json?")
				.append("&").append("auth_token=")
				.append(getAuthorizeToken());

		return stringBuilder.toString();
	}

	private static String getIabServicePath(Purchase purchase) {
		// Any purchase that is not a GooglePurchase, including null, maps to amazon/.
		return purchase instanceof GooglePurchase ? "google/"
				: "amazon/";
	}

	private static String getIabProductTypePath(Type type) {
		String productTypePath = "";
		switch (type) {
		case EDITION:
			productTypePath = "editions";
			break;
		case SUBSCRIPTION:
		case CANCEL_SUBSCRIPTION:
			productTypePath = "subscriptions";
			break;
		case RESTORE:
			// Types not listed leave the path empty.
			productTypePath = "restorations";
		}
		return productTypePath;
	}

	public static String buildProfileUrl(int currentEditionsPage) {
		StringBuilder stringBuilder = new StringBuilder();
		String token = "";
		if (SelriNoApplication.getPreferences().getBoolean(
				"authentication_required",
				false)) {
			token = getAuthorizeToken();
		}
		// build the server url
		stringBuilder
				.append(buildServerAddressAndVersionString())
				.append(Locale.getDefault().getLanguage()
						.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? Locale.GERMAN
						.getLanguage() : Locale.UK.getLanguage())
				.append(SelriNoApplication
						.getStringValue("server_profiles_path"))
				.append(SelriNoApplication
						.getStringValue("profile_token"))
				.append(SelriNoApplication
						.getStringValue("server_editions_json"))
				.append("page=")
				.append(currentEditionsPage);

		// getAuthorizeToken defaults to an empty string, so with no stored hash nothing is
		// appended even when authentication is required.
		if (token != null && !token.equals("")) {
			stringBuilder.append("&")
					.append("auth_token=")
					.append(token);
		}
		return stringBuilder.toString();
	}
	
	public static String buildSubscriptionsUrl() {
		StringBuilder stringBuilder = new StringBuilder();
		//build the server url
		stringBuilder.append(buildServerAddressAndVersionString())
				.append("subscriptions.json?")
				.append("&")
				.append("auth_token=")
				.append(getAuthorizeToken());

		return stringBuilder.toString();
	}

	private static String buildServerAddressAndVersionString() {
			StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(SelriNoApplication
						.getStringValue("server_address"))
						.append(SelriNoApplication
								.getStringValue("server_version"));
		return stringBuilder.toString();
	}

	private static String getAuthorizeToken() {
		// Returns an empty string when no token is stored, so callers that always append it end
		// the URL with auth_token=.
		return SelriNoApplication.getPreferences().getString(
				"hash", "");
	}
}
