/*
 * Sends a GCM registration id to the server's push-token endpoint for the current profile and
 * records the outcome with GCMRegistrar. doInBackground sends the POST built by createHttpPost and
 * getServerUrl, and treats only statuses 200 and 201 as success. onPostExecute, on the UI thread,
 * marks the device registered on the server after a success and otherwise unregisters it from GCM.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class PostGCMRegistrationIdTask extends AsyncTask<String, Boolean, Boolean> {
    private static final String LOG_TAG = PostGCMRegistrationIdTask.class.getSimpleName();

    private final Context mContext;

    public PostGCMRegistrationIdTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Stays false unless the status is 200 or 201; any exception, including one while building
        // the URL, also leaves it false.
        boolean result = false;

        String regId = params[0];

        try{
            PmxHttpClient client = new PmxHttpClient();
            HttpResponse response = client.execute(createHttpPost(regId));

            // 422 and 400 are logged with their own messages; every other status other than 200
            // and 201 counts as a server error.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                    //422
                    Log.e(LOG_TAG, ":: unprocessable -> missing regId or already registered | regId = " + regId);
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                    //400
                    Log.e(LOG_TAG, ":: profile not found");
                    break;
                case HttpStatus.SC_OK:
                    //200
                    result = true;
                    Log.i(LOG_TAG, ":: successfully registered on server with id: " + regId);
                    break;
                case HttpStatus.SC_CREATED:
                    //201
                    result = true;
                    Log.i(LOG_TAG, ":: successfully registered on server with id: " + regId);
                    break;
                default:
                    Log.e(LOG_TAG, ":: server error with response status code : "
                            + response.getStatusLine().getStatusCode());
                    break;
            }

        } catch (Exception e){
            // Catches every Exception, including URI, encoding, I/O and runtime errors from
            // building the URL.
            Log.e(LOG_TAG, ":: doInBackground :: Exception message:" + e.getMessage(), e);
        }

        return result;
    }

    private HttpPost createHttpPost(String regId) throws URISyntaxException, UnsupportedEncodingException {
        HttpPost post = new HttpPost();

        URI uri = new URI(getServerUrl());

        post.setURI(uri);
        post.addHeader("Content-Type", "application/json");
        post.addHeader("Accept", "application/json");

        // Gson escapes the id into a JSON string before it goes into the body.
        StringEntity se  = new StringEntity("{ \"token\" : " + new Gson().toJson(regId) + " }");
        post.setEntity(se);

        return post;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A failed post also removes the device's GCM registration, not just the server flag.
        if(result) {
            GCMRegistrar.setRegisteredOnServer(mContext, true);
        }else{
            GCMRegistrar.unregister(mContext);
        }

        super.onPostExecute(result);
    }

    private String getServerUrl() {
        StringBuilder url = new StringBuilder();
        // Drops the last slash after the version, e.g. "base/" plus "v1/" gives "base/v1" before
        // the profiles path, profile token and "/push_tokens" are added. If neither part has a
        // slash, deleteCharAt(-1) throws and the task returns false.
        url.append(SelriNoApplication.getStringValue("server_address"))
           .append(SelriNoApplication.getStringValue("server_version"))
           .deleteCharAt(url.lastIndexOf("/"))
           .append(SelriNoApplication.getStringValue("server_profiles_path"))
           .append(SelriNoApplication.getStringValue("profile_token"))
           .append("/push_tokens");
        return url.toString();
    }
}
