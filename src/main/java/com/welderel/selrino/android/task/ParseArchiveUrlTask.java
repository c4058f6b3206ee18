/*
 * Trades a stored auth token for a download URL. doInBackground POSTs JSON holding the "hash"
 * preference as auth_token to the URL in params[0] and returns the response body. onPostExecute
 * hands that body, or null, to the Callback together with the request code given at construction,
 * so one callback can tell several requests apart.
 */
package com.welderel.selrino.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class ParseArchiveUrlTask extends AsyncTask<String, Void, String> {
    private static final String LOG_TAG = ParseArchiveUrlTask.class.getSimpleName();

    /**
     * Stays null when no callback is given; the result is then dropped.
     */
    private Callback mCallback;
    private final int mRequest;


    public ParseArchiveUrlTask(Callback callback, int request) {
        if (callback != null) {
            mCallback = callback;
        }
        mRequest = request;
    }

    @Override
    protected String doInBackground(String... params) {
        // A null or empty URL returns null without any request, and that null still reaches the
        // callback.
        if (params[0] != null && !(params[0].equalsIgnoreCase(""))) {
            return getDownloadUrl(params[0]);
        } else {
            return null;
        }
    }

    private String getDownloadUrl(String authUrl) {
        String downloadUrl = null;

        try {
            HttpPost postRequest = new HttpPost();
            postRequest.setURI(new URI(authUrl));
            postRequest.addHeader("Content-Type", "application/json");
            postRequest.addHeader("Accept", "application/json");
            String authToken = SelriNoApplication.getPreferences().getString("hash");
            // Gson.toJson quotes and escapes the token as a JSON string; a null token becomes JSON
            // null.
            StringEntity se = new StringEntity("{\"auth_token\":" + new Gson().toJson(authToken) + "}");
            postRequest.setEntity(se);

            PmxHttpClient client = new PmxHttpClient();
            HttpResponse response = client.execute(postRequest);

            // Only status 200 yields a body; other statuses, I/O errors and bad URIs leave null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                downloadUrl = EntityUtils.toString(response.getEntity());
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "::getDownloadUrl:: " + e.getMessage(), e);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "::getDownloadUrl:: " + e.getMessage(), e);
        }

        return downloadUrl;
    }

    @Override
    protected void onPostExecute(String downloadUrl) {
        // Runs on the UI thread with the request code from the constructor.
        if(mCallback != null){
            mCallback.onResponse(mRequest, downloadUrl);
        }
        super.onPostExecute(downloadUrl);
    }

    public interface Callback {
        void onResponse(int request, String responseData);
    }
}
