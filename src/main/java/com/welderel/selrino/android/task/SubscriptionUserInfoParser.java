/*
 * Fetches subscription user info from the server and stores it locally. parse builds a GET request
 * with JSON headers for the subscriptions URL and executes it synchronously on the calling thread.
 * On status 200 or 201 it reads the body as a string, deserializes it with Gson into a list of
 * SubscriptionUserInfo and hands each entry to the database adapter. Other statuses are only
 * logged, and an IOException from the request or the body read is logged by parse instead of being
 * thrown.
 */
package com.welderel.selrino.android.task;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.jsonentity.SubscriptionUserInfo;
import com.welderel.selrino.android.util.HttpRequest;
import com.welderel.selrino.android.util.ServerUrlBuilder;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class SubscriptionUserInfoParser {

    private static final String LOG_TAG = SubscriptionUserInfoParser.class.getSimpleName();

    /**
     * Callers get neither a result nor an exception, so success shows only in the updated rows.
     */
    public static void parse() {
        try {
            sendSubscriptionRequestAndHandleResponse();
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: parse ::" + e, e);
        }
    }

    private static void sendSubscriptionRequestAndHandleResponse() throws IOException {
        HttpResponse response = getHttpResponse();
        int statusCode = response.getStatusLine().getStatusCode();
        // 201 falls through to the 200 branch; any other code leaves the stored data untouched.
        switch (statusCode) {
            case 200:
            case 201:
                String json = getJsonFromResponse(response);
                parseSubscriptionJson(json);
                break;

            default:
                Log.e(LOG_TAG,
                        ":: server error with response status code : " + statusCode);
        }
    }

    private static HttpResponse getHttpResponse() throws IOException {
        PmxHttpClient httpClient = new PmxHttpClient();
        HttpUriRequest httpRequest = createHttpRequest();
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        return httpResponse;
    }

    private static HttpUriRequest createHttpRequest() {
        String url = ServerUrlBuilder.buildSubscriptionsUrl();
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader("Content-Type", "application/json");
        httpRequest.addHeader("Accept", "application/json");
        httpRequest.setMethod("GET");
        return httpRequest;
    }

    private static String getJsonFromResponse(HttpResponse response) throws IOException {
        HttpEntity httpEntity = response.getEntity();
        String json = EntityUtils.toString(httpEntity);
        return json;
    }

    private static void parseSubscriptionJson(String json) {
        Gson gson = new Gson();
        // The TypeToken keeps the list's element type, which a plain List.class would lose to
        // erasure, so Gson builds SubscriptionUserInfo objects.
        List<SubscriptionUserInfo> subscriptionUserInfos =
                gson.fromJson(json, new TypeToken<List<SubscriptionUserInfo>>() {}.getType());
        for (SubscriptionUserInfo subscriptionUserInfo : subscriptionUserInfos) {
            SelriNoApplication.getDatabaseAdapter().updateUserInfoOfSubscription(subscriptionUserInfo);
        }
    }
}
