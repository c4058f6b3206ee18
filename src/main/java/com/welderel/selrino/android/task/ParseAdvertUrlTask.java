/*
 * Fetches advertising settings as JSON and stores a template and an enabled flag for each edition
 * in the database. doInBackground GETs the URL in params[0] and reads the "advertising" field as a
 * string that holds a nested JSON object. saveAdvertInfosInDatabase then walks the "editions"
 * object key by key. The task returns SUCCESS or FAIL; no onPostExecute is defined, so nothing
 * here acts on that result.
 */
package com.welderel.selrino.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.util.JsonHelper;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseAdvertUrlTask extends AsyncTask<String, Void, Integer> {
    private static final String LOG_TAG = ParseAdvertUrlTask.class.getSimpleName();
    /**
     * Integer results of doInBackground.
     */
    private static final int FAIL = 0;
    private static final int SUCCESS = 1;

    @Override
    protected Integer doInBackground(String... params) {
        int status = FAIL;

        String advertUrl = params[0];

        try {
            // A failed request yields "", which JSONObject cannot parse, so network errors also
            // end as FAIL through the JSONException.
            JSONObject info = new JSONObject(getJsonResponse(advertUrl));
            JSONObject advertInfo = new JSONObject(JsonHelper.opt(info, "advertising", String.class));
            saveAdvertInfosInDatabase(advertInfo);
            status = SUCCESS;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return status;
    }

    /**
     * Returns the body only for status 200; any other status, I/O error or bad URI gives "".
     */
    private String getJsonResponse(String advertUrl) {
        String jsonResponse = "";

        try {
            HttpGet get = new HttpGet();
            get.setURI(new URI(advertUrl));
            get.addHeader("Content-Type", "application/json");
            get.addHeader("Accept", "application/json");

            PmxHttpClient client = new PmxHttpClient();
            HttpResponse response = client.execute(get);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                jsonResponse = EntityUtils.toString(response.getEntity());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "::getJsonResponse:: " + e.getMessage(), e);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "::getJsonResponse:: " + e.getMessage(), e);
        }

        return jsonResponse;
    }

    private void saveAdvertInfosInDatabase(JSONObject advertInfos) {
        // The top-level template and enabled flag act as defaults for every edition.
        String template = JsonHelper.opt(advertInfos, "template", String.class);
        boolean isEnabled = JsonHelper.opt(advertInfos, "enabled", Boolean.class);

        JSONObject jsonEditions = JsonHelper.opt(advertInfos, "editions", JSONObject.class);
        // Each key is an edition id held as text.
        Iterator<?> keys = jsonEditions.keys();

        while (keys.hasNext()) {
            // The try sits inside the loop, so a bad edition is logged and skipped while the rest
            // are still saved.
            try {
                long editionId = Long.valueOf((String) keys.next());

                JSONObject editionInfos = new JSONObject(JsonHelper.opt(jsonEditions, String.valueOf(editionId), String.class));

                String advertTemplate = JsonHelper.opt(editionInfos, "template", String.class);
                // An empty edition template falls back to the top-level one.
                if (advertTemplate.equals("")) {
                    advertTemplate = template;
                }

                boolean advertsEnabled = JsonHelper.opt(editionInfos, "enabled", Boolean.class);
                // Adverts are on only when both flags are true; for example, global false with
                // edition true stores false.
                advertsEnabled = ((isEnabled && advertsEnabled) ? true : false);

                DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();
                databaseAdapter.setAdvertTemplate(editionId, advertTemplate);
                databaseAdapter.setAdvertEnabled(editionId, advertsEnabled);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "::saveAdvertInfosInDatabase:: " + e.getMessage(), e);
            }
        }
    }
}
