package com.welderel.selrino.android.task;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.jsonentity.CategoryJSON;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.jsonentity.ServerError;
import com.welderel.selrino.android.jsonentity.Subscription;
import com.welderel.selrino.android.jsonentity.TitleMeta;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.JsonHelper;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.ServerUrlBuilder;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.StringHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the profile (title meta) JSON for one editions page and syncs it into the database,
 * preferences and files. The parameter is the page number, progress values are (key, value) pairs
 * read by onProgressUpdate, and the result is the parsed TitleMeta, or null when nothing was
 * parsed.
 */
public class ParseProfileTask extends AsyncTask<Integer, Long, TitleMeta> implements IDownloadTask, ILoginHelperCallback {

    private final String LOG_TAG = "ParseTitleMetaTask";


    private DatabaseAdapter mDatabase;
    private SharedPreferencesHelper mPreferences;

    private int mCurrentEditionsPage = 0;

    private boolean mExecutedOnce = false;


    /**
     * Keys for publishProgress, so that preference writes and callbacks run on the UI thread in
     * onProgressUpdate. For SPECIAL and SHARING the second value is the new timestamp; CATEGORIES
     * is published alone, so values[1] is only read for the first two keys.
     */
    private final long PUBLISH_KEY_SPECIAL = -1;
    private final long PUBLISH_KEY_SHARING = -2;
    private final long PUBLISH_KEY_CATEGORIES = -3;


    @Override
    public void startDownload() {

        // Without a login, a temporary user is registered first. onPostLogin then calls
        // startDownload again once the login succeeds.
        if (!LoginHelper.getInstance().isLoggedIn()) {

            LoginHelper.getInstance().registerAndLogInTempUser(this);

        } else {

            // A task already running is left alone, so a second call never starts a parallel
            // request.
            if (!this.getStatus().equals(AsyncTask.Status.RUNNING)) {

                // if it's not the first time executing, get new instance
                if (mExecutedOnce) {

                    SelriNoApplication.setParseProfileTask(new ParseProfileTask());
                    SelriNoApplication.getParseProfileTask().startDownload();

                } else {

                    mExecutedOnce = true;
                    execute();
                }
            }
        }
    }

    @Override
    public boolean stopDownload() {
        //not supported for now
        return false;
    }

    @Override
    public long getDownloadId() {
        return -1;
    }

    public static final String SERVER_VERSION_HASH = "server_version_hash";

    protected int mStatusCode;

    private Callback mCallback = null;

    public interface Callback {
        void onBadResponse(int errorCode);

        void onParseEditionsOnlyFinished(final List<Edition> editions);

        void onParseProfileFinished();

        void onParseCategoriesFinished();
    }


    public ParseProfileTask() {
    }


    public ParseProfileTask(Callback callback) {

        mCallback = callback;
    }

    public void setCallback(Callback callback) {

        mCallback = callback;
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        mPreferences = SelriNoApplication.getPreferences();

        mDatabase = SelriNoApplication.getDatabaseAdapter();
    }

    @Override
    protected TitleMeta doInBackground(Integer... params) {

        Log.i(LOG_TAG, "Starting in background");

        // Without an argument the first page is loaded. Any page above 1 parses only the editions,
        // not the complete profile.
        mCurrentEditionsPage = (params != null && params.length > 0) ? params[0] : 1;

        TitleMeta titleMeta = null;

        try {

            HttpGet httpGet = createHttpGet();

            PmxHttpClient client = createPmxHttpClient();

            String response = getHttpResponse(httpGet, client);

            if (response != null) {

                // Pagination info is stored before parsing, so the page size and total count are
                // in the preferences even if parsing fails later.
                parsePaginationInfo(response);

                titleMeta = parseProfileJSON(response);

                // Runs after parseProfileJSON, so this response's editions are already upserted
                // when stale ones are removed.
                findOldEmagsAndDelete(titleMeta, response);

            } else {

                // A 304 also lands here, because getHttpResponse returns null for every status
                // except 200.
                handleBadResponse();
            }

            // Runs for both a parsed and a null response. It is skipped only when an earlier step
            // throws.
            SubscriptionUserInfoParser.parse();

        } catch (Exception e) {

            Log.e(LOG_TAG, "Error at getting the HttpResponse from server: ", e);
        }

        // Outside the try, so queued downloads are resumed even after a network or parse error.
        updateQueuedDownloads();

        return titleMeta;
    }

    @Override
    protected void onPostExecute(TitleMeta tmObj) {

        // When restartTaskIfNeeded cancels the task, onCancelled runs instead of this method, so
        // none of these steps run for the cancelled instance.
        handleCallback(tmObj);

        BroadcastHelper.reloadShop();

        DownloadManager.getInstance().downloadFinished(this);

        if (SelriNoApplication.isUiBlockerVisible()) {

            SelriNoApplication.dismissUiBlocker();
        }

        Log.i(LOG_TAG, "finished in background");
    }

    /**
     * onParseProfileFinished is called on every completion, even with a null result. The editions
     * list is passed only for pages above 1.
     */
    private void handleCallback(TitleMeta tmObj) {

        if (mCallback != null) {

            if (mCurrentEditionsPage > 1 && tmObj != null) {

                mCallback.onParseEditionsOnlyFinished(tmObj.mEditions);
            }

            mCallback.onParseProfileFinished();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {

        super.onProgressUpdate(values);

        if (values[0] == PUBLISH_KEY_SPECIAL) {

            mPreferences.putLong("special_interests_timestamp", values[1]);

        } else if (values[0] == PUBLISH_KEY_SHARING) {

            mPreferences.putLong("sharing_templates_timestamp", values[1]);

        } else if (values[0] == PUBLISH_KEY_CATEGORIES) {

            if (mCallback != null) {

                mCallback.onParseCategoriesFinished();
            }
        }
    }

    /**
     * Reached after restartTaskIfNeeded calls cancel(false) because the authentication requirement
     * changed. doInBackground still runs to its end, and then this method runs.
     */
    @Override
    protected void onCancelled() {

        super.onCancelled();

        // reset the version hash
        mPreferences.remove(SERVER_VERSION_HASH);

        ParseProfileTask newTask = new ParseProfileTask();

        // The new task keeps this task's callback, unlike the replacement made in startDownload.
        newTask.setCallback(mCallback);

        SelriNoApplication.setParseProfileTask(newTask);

        newTask.startDownload();
    }

    /**
     * Do the HttpGet
     *
     * @param httpGet
     * @return the String content of the response or null if there was a bad response of any kind
     * @throws IOException
     */
    protected String getHttpResponse(HttpGet httpGet, PmxHttpClient client) throws IOException {

        String res = null;

        HttpResponse response = client.execute(httpGet);

        mStatusCode = (response.getStatusLine().getStatusCode());

        switch (mStatusCode) { // check status

            case 200: // TitleMeta was updated, process response
                // With the interceptor from createPmxHttpClient, this body is read through a
                // GZIPInputStream.
                res = EntityUtils.toString(response.getEntity());

                // this method may restart the task
                restartTaskIfNeeded(res);

                // update Etag value if header contains one
                if (response.containsHeader("ETag")) {

                    mPreferences.putString(SERVER_VERSION_HASH, response.getFirstHeader("ETag").getValue());

                } else { // if not, generate one from the server response

                    mPreferences.putString(SERVER_VERSION_HASH, getMD5Hash(res.getBytes()));
                }

                break;

            case 304: // TitleMeta wasn't updated, update UI

                BroadcastHelper.updateUI();

                break;

            default:

                break;
        }

        return res;
    }

    /**
     * Builds the request for the current editions page. The stored version hash is sent as a
     * conditional header, and the app version and gzip acceptance are added.
     */
    protected HttpGet createHttpGet() throws URISyntaxException, PackageManager.NameNotFoundException {

        HttpGet httpGet = null;

        String profileUrl = ServerUrlBuilder.buildProfileUrl(mCurrentEditionsPage);

        httpGet = new HttpGet(new URI(profileUrl));

        // If exist an Etag use it to get a 304 response when TitleMeta wasn't updated
        if (mPreferences.contains(SERVER_VERSION_HASH)) {

            httpGet.addHeader("IF_NONE_MATCH", mPreferences.getString(SERVER_VERSION_HASH));
        }

        // Add version name in request headers
        String versionName = SelriNoApplication.getApplicationInstance()
                .getPackageManager()
                .getPackageInfo(SelriNoApplication.getApplicationInstance().getPackageName(), 0)
                .versionName;

        httpGet.addHeader("build-version", versionName);

        // Add Accept-Encoding to the headers, to receive a gzipped response.
        // Used together with createPmxHttpClient to be able to ungzip the response.
        httpGet.addHeader("Accept-Encoding", "gzip");

        return httpGet;
    }

    /**
     * The interceptor wraps every non-null entity in a GZIPInputStream without checking
     * Content-Encoding. So it only fits responses that really are gzipped, as asked for in
     * createHttpGet. The sharing and special interest downloads use a plain PmxHttpClient without
     * this interceptor.
     */
    protected PmxHttpClient createPmxHttpClient() {

        PmxHttpClient client = new PmxHttpClient();

        // add a response interceptor which ungzips the response
        client.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {

                HttpEntity entity = response.getEntity();

                if (entity != null) {

                    response.setEntity(new HttpEntityWrapper(entity) {

                        @Override
                        public InputStream getContent() throws IOException, IllegalStateException {

                            return new GZIPInputStream(wrappedEntity.getContent());
                        }
                    });
                }
            }
        });

        return client;
    }

    /**
     * Checks the given json (from server) for pagination, and if found, stores the relevant info
     *
     * @param response The json from server, as it was received
     * @throws JSONException
     */
    private void parsePaginationInfo(String response) throws JSONException {

        JSONObject pagination = JsonHelper.opt(new JSONObject(response), "pagination", JSONObject.class);

        if (pagination != null) {

            int totalEntries = JsonHelper.opt(pagination, "total_entries", Integer.class).intValue();

            int editionsPerPage = JsonHelper.opt(pagination, "per_page", Integer.class).intValue();

            mPreferences.putInt("editions_per_pagination_page", editionsPerPage);

            mPreferences.putInt("total_pagination_entries", totalEntries);
        }
    }

    /**
     * When authentication is required, only the editions of this response count as valid.
     * Otherwise the ids listed under "pagination", which cover all pages, decide what is kept.
     */
    private void findOldEmagsAndDelete(TitleMeta titleMeta, String response) throws JSONException {

        if (mPreferences.getBoolean("authentication_required", false)) {

            findOldEmagsAndDelete(getEditionIdsFromTitleMeta(titleMeta));

        } else {

            findOldEmagsAndDelete(getPaginationEditionIds(response));
        }
    }

    private ArrayList<Long> getEditionIdsFromTitleMeta(TitleMeta titleMeta) {

        ArrayList<Long> editionOriginalIds = new ArrayList<Long>();

        for (Edition edition : titleMeta.mEditions) {

            editionOriginalIds.add(edition.mId);
        }

        return editionOriginalIds;
    }

    /**
     * Each id is widened to Long, because contains(old_id) boxes a long to Long, and a Long never
     * equals an Integer. When "pagination" is missing the list stays empty, and nothing is
     * deleted.
     */
    private ArrayList<Long> getPaginationEditionIds(String response) throws JSONException {

        JSONObject pagination = JsonHelper.opt(new JSONObject(response), "pagination", JSONObject.class);

        ArrayList<Long> editionOriginalIds = new ArrayList<Long>();

        if (pagination != null) {

            JSONArray ids = JsonHelper.opt(pagination, "ids", JSONArray.class);

            for (int i = 0; i < ids.length(); i++) {

                editionOriginalIds.add(Long.valueOf(((Integer) ids.get(i)).intValue()));
            }
        }

        return editionOriginalIds;
    }

    /**
     * Delete old emags that were no longer present in the new title meta json
     *
     * @param validEditionIds The edition ids from the new title meta
     * @throws JSONException
     */
    private void findOldEmagsAndDelete(List<Long> validEditionIds) throws JSONException {

        Cursor allEmags = mDatabase.getAllEmags();

        while (allEmags.moveToNext()) {

            // Get the emag original id
            long old_id = allEmags.getLong(allEmags.getColumnIndex("original_id"));

            //if emag id is not present in the server response, then
            if (!validEditionIds.isEmpty() && !validEditionIds.contains(old_id)) {

                // set that the emag is no longer in the title meta if file exists,
                if (FileHelper.isEmagDownloaded(old_id, false)) {

                    mDatabase.setEmagIsFromProfileUrl(old_id, false);

                } else {

                    // delete emag
                    mDatabase.deleteCompleteEmag(old_id);
                }
            }
        }

        // The cursor is not closed when a database call throws inside the loop.
        allEmags.close();
    }

    /**
     * Parse the profile json and store/update the title meta data in internal database
     *
     * @param response The full title meta from server
     * @throws JSONException
     */
    private TitleMeta parseProfileJSON(String response) throws JSONException {

        TitleMeta tmObj;

        // Pages after the first carry only editions, so categories, ads and the other profile data
        // are left untouched.
        if (mCurrentEditionsPage > 1) {

            tmObj = parseEditionsOnly(response);

        } else {

            tmObj = parseCompleteProfile(response);
        }

        return tmObj;
    }

    /**
     * Categories are handled before the emags are upserted. PUBLISH_KEY_CATEGORIES is therefore
     * published before the editions of this page are stored.
     */
    private TitleMeta parseCompleteProfile(String response) throws JSONException {

        TitleMeta titleMeta = getTitleMetaFromJSON(JsonHelper.opt(new JSONObject(response), "title_meta", JSONObject.class));

        handleCategories(titleMeta);

        upsertEmags(titleMeta);

        parseAdvertisementJSON(titleMeta);

        // This flag is read from the top level of the response, not from "title_meta".
        storeCategorizedSubscriptionFlag(response);

        return titleMeta;
    }

    private TitleMeta parseEditionsOnly(String response) throws JSONException {

        TitleMeta titleMeta = new TitleMeta();

        titleMeta.mEditions = new ArrayList<Edition>();

        getEditionsFromJson(JsonHelper.opt(new JSONObject(response), "title_meta", JSONObject.class), titleMeta);

        upsertEmags(titleMeta);

        return titleMeta;
    }

    /**
     * 4xx statuses go to the callback, and a 404 also logs the user out. Every other status,
     * including 304 and 5xx, is treated as offline: with no stored emags the no-connection screen
     * is shown, otherwise the UI is only refreshed.
     */
    private void handleBadResponse() {

        if (mStatusCode >= 400 && mStatusCode < 500) {

            if (mStatusCode == Constants.STATUS_CODE_404) {

                LoginHelper.getInstance().logOut(this);
            }

            // If we have a related error tell this to the Ui
            if (mCallback != null) {

                mCallback.onBadResponse(mStatusCode);
            }

        } else { // No connection to the server -> Update the UI

            final Cursor c = mDatabase.getAllEmags();

            if (c != null) {

                if (c.getCount() <= 0) {

                    BroadcastHelper.showNoConnection();

                } else {

                    BroadcastHelper.updateUI();
                }

                c.close();
            }
        }
    }

    private void handleCategories(TitleMeta titleMeta) {

        upsertCategories(titleMeta);

        cleanUpCategories(titleMeta);

        publishProgress(PUBLISH_KEY_CATEGORIES);
    }

    private void upsertCategories(TitleMeta titleMeta) {

        for (CategoryJSON json : titleMeta.mCategories) {

            Category cat = new Category();

            cat.id = Long.valueOf(json.mId);
            cat.name = json.mName;
            cat.cover_url = json.mCover;
            cat.weight = json.mWeight;

            mDatabase.upsertCategory(cat);
        }
    }

    /**
     * The title meta category with id 0 is added by getCategoriesFromJson, so it survives this
     * step as long as the response has a "categories" object.
     */
    private void cleanUpCategories(TitleMeta titleMeta) {

        // remove stored categories that are no longer in the title meta
        Cursor categories = mDatabase.getAllCategories();

        if (categories != null) {

            int idColumnIndex = categories.getColumnIndex("id");

            while (categories.moveToNext()) {

                if (!titleMeta.hasCategoryWithId(categories.getInt(idColumnIndex))) {

                    mDatabase.deleteCategoryById(categories.getInt(idColumnIndex));

                    deleteCategoryFileById(categories.getInt(idColumnIndex));
                }
            }

            categories.close();
        }
    }

    private void deleteCategoryFileById(int id) {

        FileHelper.deleteFile(new File(FileHelper.getFullPath("downloads/categories/" + id + ".png")), false);
    }

    private void upsertEmags(TitleMeta tm) {

        for (Edition edition : tm.mEditions) {

            // Get the emag which is with original id equals to edition id
            Emag emag = mDatabase.getEmag(edition.mId);

            // if emag not found create a new one
            if (emag == null) {

                emag = new Emag();
            }

            emag.authorizeUrl = edition.mAuthorizeUrl;
            emag.emagToken = edition.mToken;
            emag.previewUri = edition.mPreviewUrl;
            emag.titleName = edition.mTitle;
            emag.original_id = edition.mId;
            emag.releaseDate = String.valueOf(edition.mPublishedAt);
            emag.price_value = edition.mPrice;
            emag.price_currency = edition.mCurrency;
            emag.googleProductId = edition.mGoogleProductId;
            emag.amazonProductId = edition.mAmazonProductId;

            // Only a new emag gets the default. An existing purchase state is never overwritten
            // from the profile.
            if (emag.purchased == null) {

                // default to not purchased
                emag.purchased = "No";
            }

            emag.purchase_url = edition.mPurchaseUrl;
            emag.contentHtml = edition.mPreview;
            // An empty category id maps to 0, the id of the title meta category. For example ""
            // gives 0 and "12" gives 12.
            emag.category_id = edition.mCategoryId.equalsIgnoreCase("") ? 0 : Integer.valueOf(edition.mCategoryId);
            emag.isFromProfileUrl = true;
            emag.fileSize = edition.mFileSize;
            emag.archived = edition.mArchive;

            // Check if the cover is new and clear the memory cache
            checkCover(emag, edition);

            //update database
            mDatabase.upsertEmag(emag);
        }
    }

    /**
     * A null or empty cover URL from the server never counts as new, so the stored cover URL and
     * file stay. When the URL changes, the cached file downloads/<id>.png is deleted so the new
     * cover is loaded again.
     */
    private void checkCover(Emag emag, Edition edition) {

        boolean isCoverNew = false;

        if (edition.mCoverUrl != null && !edition.mCoverUrl.isEmpty()) {

            isCoverNew = !edition.mCoverUrl.equals(emag.coverUrl);
        }

        if (isCoverNew) {

            // clear the memory cache
            FileHelper.clearMemoryCache();

            // Set the cover in the emag
            emag.coverUrl = edition.mCoverUrl;

            // path of the stored cover for the current edition
            String pathToImage = FileHelper.getFullPath("downloads/" + edition.mId + ".png");

            // remove the stored cover file
            FileHelper.deleteFile(new File(pathToImage), false);

            // reload covers
            BroadcastHelper.reloadCovers();
        }
    }

    private void parseAdvertisementJSON(TitleMeta titleMeta) {

        // The new timestamp is stored before ParseAdvertUrlTask runs. The same advert is therefore
        // not fetched twice, even if that task fails.
        if ((titleMeta.mAdvertTimestamp != null)
                && !titleMeta.mAdvertTimestamp.equals(mPreferences.getString("advert_timestamp"))) {

            mPreferences.putString("advert_timestamp", titleMeta.mAdvertTimestamp);

            new ParseAdvertUrlTask().execute(titleMeta.mAdvertUrl);
        }
    }

    private void storeCategorizedSubscriptionFlag(String response) throws JSONException {

        JSONObject titleMeta = new JSONObject(response);

        boolean useCategorizedSubscriptions = JsonHelper.opt(titleMeta, "use_category_subscriptions", Boolean.class);

        SelriNoApplication.getPreferences().putBoolean("use_categorized_subscriptions", useCategorizedSubscriptions);
    }

    /**
     * Checks if the ParseProfileTask has to be restarted, basing that on the value of "authorization_required" tag
     *
     * @param res the response returned by HTTP GET
     */
    private void restartTaskIfNeeded(String res) {

        try {

            JSONObject obj = new JSONObject(res);

            boolean authorizationRequired = JsonHelper.opt(obj, "authorization_required", Boolean.class);

            if (authorizationRequired) {

                // The stored default is false, so this cancels only when the previous state was
                // "not required".
                if (authorizationRequired != mPreferences.getBoolean("authentication_required", false)) {

                    mPreferences.putBoolean("authentication_required", true);

                    // task has to be restarted
                    cancel(false);
                }

            } else {

                if (authorizationRequired != mPreferences.getBoolean("authentication_required", false)) {

                    // Removing the key makes the stored value read as false again, the same as
                    // setting it to false.
                    mPreferences.remove("authentication_required");

                    // task has to be restarted
                    cancel(false);
                }
            }

        } catch (JSONException j) {

            Log.e(LOG_TAG, "::restartTaskIfNeeded:: " + j.getMessage(), j);
        }
    }

    /**
     * Starts a PrepareMagTask to make sure we finish downloads that might have been triggered while offline
     */
    private void updateQueuedDownloads() {

        // An emag whose "requested_id_<id>" preference is set was requested earlier. It is queued
        // again only if it is not already in the low-priority queue, which avoids duplicate
        // entries on every profile load.
        final Cursor c = mDatabase.getAllEmags();

        if (c != null) {

            final DownloadManager dm = DownloadManager.getInstance();

            while (c.moveToNext()) {

                final long origId = c.getLong(c.getColumnIndex("original_id"));

                if (mPreferences.contains("requested_id_" + origId) && !dm.isLowPrioDownloadInQueue(origId)) {

                    dm.addLowPrioDownload(origId, new PrepareMagTask(false, c.getString(c.getColumnIndex("authorize_url")), origId, true));
                }
            }

            c.close();
        }
    }

    /**
     * Generate MD5 hash of a given array of bytes
     *
     * @param bytes the bytes to hash
     * @return the MD5 hash, with quote marks at the beginning and the end (eg: "1a2b3c")
     */
    private String getMD5Hash(byte[] bytes) {

        String res = null;

        StringBuilder sb;

        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();

            digest.update(bytes);

            byte[] md5sum = digest.digest();

            int bufLen = md5sum.length;

            // The capacity is 32, two hex digits per byte. The two quotes make the builder grow
            // once.
            sb = new StringBuilder(bufLen << 1).append("\"");

            for (int i = 0; i < bufLen; i++) {

                sb.append(Character.forDigit((md5sum[i] & 0xF0) >> 4, 16));
                sb.append(Character.forDigit((md5sum[i] & 0x0F), 16));
            }

            res = sb.append("\"").toString();

        } catch (NoSuchAlgorithmException ns) {

            Log.e(LOG_TAG, ns.getMessage(), ns);
        }

        return res;
    }

    /**
     * Parses the titleMeta json to extract relevant information which we use in the application
     *
     * @param titleMetaJSONObj
     * @return TitleMeta object containing all details about the titleMeta and editions
     */
    private TitleMeta getTitleMetaFromJSON(final JSONObject titleMetaJSONObj) {

        TitleMeta titleMeta = new TitleMeta();

        // titleMeta.title
        titleMeta.mTitleText = JsonHelper.opt(titleMetaJSONObj, "title_text", String.class);

        // titleMeta.icon
        titleMeta.mIcon = JsonHelper.opt(titleMetaJSONObj, "icon", String.class);

        // titleMeta.hotzones_icon
        final JSONObject settings = JsonHelper.opt(titleMetaJSONObj, "settings", JSONObject.class);

        final String hotzonesIcon = JsonHelper.opt(settings, "hotzones_icon", String.class);

        // Stored each time the complete profile is parsed, overwriting any earlier value.
        mPreferences.putString("show_widget_icon", hotzonesIcon);

        // titleMeta.editions
        titleMeta.mEditions = new ArrayList<Edition>();

        titleMeta.mCategories = new ArrayList<CategoryJSON>();

        // titleMeta.archiveUrl
        mPreferences.putString("archive_url", JsonHelper.opt(titleMetaJSONObj, "archive_url", String.class));

        // Get editions json Array from Json Object
        getEditionsFromJson(titleMetaJSONObj, titleMeta);

        // Get categories json from Json Object
        getCategoriesFromJson(titleMetaJSONObj, titleMeta);

        getAdvertInfoFromJSON(titleMetaJSONObj, titleMeta);

        // Get the subscriptions and insert them into the database. Subscriptions in the
        // database that are not in the current title meta file are deleted.
        handleSubscriptionsFromJSON(titleMetaJSONObj);

        // Get the special interests and insert them into the database. Will delete old
        // interests and then replace them with the ones from the current title
        // meta file.
        handleSpecialInterestsFromJSON(titleMetaJSONObj);

        // Gets the Sharing templates for new sharing options. It is also synchronous
        handleSharingFromJSON(titleMetaJSONObj);

        // If poi is activated, get poi meta info from the title meta
        if (Utils.isPoiActivated(SelriNoApplication.getApplicationInstance().getApplicationContext(), true)) {

            getPoiFromJson(titleMetaJSONObj, titleMeta);
        }

        return titleMeta;
    }

    private void getAdvertInfoFromJSON(JSONObject titleMetaJSONObj, TitleMeta titleMeta) {

        JSONObject advertObj = JsonHelper.opt(titleMetaJSONObj, "advertising", JSONObject.class);

        if (advertObj != null) {

            titleMeta.mAdvertUrl = JsonHelper.opt(advertObj, "url", String.class);

            titleMeta.mAdvertTimestamp = JsonHelper.opt(advertObj, "timestamp", String.class);
        }
    }

    /**
     * A missing "poi" object still yields an empty Poi with timestamp 0, which is upserted when no
     * POI is stored yet.
     */
    private void getPoiFromJson(JSONObject titleMetaJsonObj, TitleMeta titleMeta) {

        JSONObject poiObj = JsonHelper.opt(titleMetaJsonObj, "poi", JSONObject.class);

        Poi poi = new Poi();

        if (poiObj != null) {

            final String timestamp = JsonHelper.opt(poiObj, "timestamp", String.class);

            // An empty timestamp counts as 0, and so never beats a stored POI.
            poi.mTimestamp = timestamp.equalsIgnoreCase("") ? 0 : Integer.valueOf(timestamp);

            poi.mUri = JsonHelper.opt(poiObj, "url", String.class);
        }

        titleMeta.mPoi = poi;

        upsertPoi(poi);
    }

    private void upsertPoi(Poi poi) {

        final Poi storedPoi = mDatabase.getPoi();

        // The POI is replaced when none is stored, when the server timestamp is newer, or when the
        // stored status is -1. The whole content/poi/ directory is deleted first, so old files
        // never mix with the new ones.
        if (storedPoi == null || poi.mTimestamp > storedPoi.mTimestamp || storedPoi.mStatus == -1) {

            //delete existing poi
            FileHelper.deleteFile(new File(FileHelper.getFullPath("content/poi/")), true);

            mDatabase.upsertPoi(poi);

            if (!StringHelper.isEmpty(poi.mUri)) {

                final PreparePoiTask preparePoiTask = new PreparePoiTask(poi.mUri, 0);

                // queued as a low priority download
                DownloadManager.getInstance().addLowPrioDownload(-1L, preparePoiTask);
            }
        }
    }

    /**
     * Extracts relevant information of all the TitleMeta editions.
     *
     * @param titleMetaJSONObj
     * @param titleMeta
     */
    private void getEditionsFromJson(JSONObject titleMetaJSONObj, TitleMeta titleMeta) {

        // Get editions json Array from Json Object
        JSONArray editionsJSONArray = JsonHelper.opt(titleMetaJSONObj, "editions", JSONArray.class);

        if (editionsJSONArray != null) {

            final int editionsNumber = editionsJSONArray.length();

            for (int i = 0; i < editionsNumber; i++) {

                // Edition
                JSONObject editionEntity = JsonHelper
                        .opt(editionsJSONArray.optJSONObject(i), "edition", JSONObject.class);

                Edition curEdition = new Edition();

                // edition.id
                curEdition.mId = JsonHelper.opt(editionEntity, "id", Long.class).longValue();

                // edition.token
                curEdition.mToken = JsonHelper.opt(editionEntity, "token", String.class);

                // edition.title
                curEdition.mTitle = JsonHelper.opt(editionEntity, "title", String.class);

                // edition.publishedAt
                curEdition.mPublishedAt = JsonHelper.opt(editionEntity, "published_at", Long.class).longValue();

                // edition.price.amount
                curEdition.mPrice = JsonHelper.opt(editionEntity, "price", Integer.class).intValue();

                // edition.price.currencyCode
                curEdition.mCurrency = JsonHelper.opt(editionEntity, "currency", String.class);

                // edition.authorizeUrl
                curEdition.mAuthorizeUrl = JsonHelper.opt(editionEntity, "authorize_url", String.class);

                // edition.purchaseUrl
                curEdition.mPurchaseUrl = JsonHelper.opt(editionEntity, "purchase_url", String.class);

                // edition.previewUrl
                curEdition.mPreviewUrl = JsonHelper.opt(editionEntity, "preview_url", String.class);

                // edition.coverUrl
                curEdition.mCoverUrl = JsonHelper.opt(editionEntity, "cover_url", String.class);

                // edition.previewHtml
                curEdition.mPreview = JsonHelper.opt(editionEntity, "preview", String.class);

                // edition.category_id
                curEdition.mCategoryId = JsonHelper.opt(editionEntity, "category_id", String.class);

                curEdition.mArchive = JsonHelper.opt(editionEntity, "archive", Boolean.class).booleanValue();

                curEdition.mFileSize = JsonHelper.opt(editionEntity, "filesize", Long.class).longValue();

                curEdition.mGoogleProductId = JsonHelper.opt(editionEntity, "google_product_id", String.class);

                curEdition.mAmazonProductId = JsonHelper.opt(editionEntity, "amazon_sku", String.class);

                //an edition from profile is not a child edition from subscription
                curEdition.mIsFromProfileUrl = true;

                // add whole edition to the editions array list
                titleMeta.mEditions.add(curEdition);
            }
        }
    }

    /**
     * Extracts relevant information of all the TitleMeta categories.
     *
     * @param titleMetaJSONObj
     * @param titleMeta
     */
    private void getCategoriesFromJson(JSONObject titleMetaJSONObj, TitleMeta titleMeta) {

        JSONObject categoriesEntity = JsonHelper.opt(titleMetaJSONObj, "categories", JSONObject.class);

        if (categoriesEntity != null) {

            JSONObject meta = JsonHelper.opt(categoriesEntity, "meta", JSONObject.class);

            // add the title meta as new category
            CategoryJSON titleMetaCategory = new CategoryJSON();

            // The title meta itself is stored as category 0. Editions with an empty category id
            // point to it.
            titleMetaCategory.mId = "0";

            titleMetaCategory.mName = JsonHelper.opt(meta, "name", String.class);

            titleMetaCategory.mCover = JsonHelper.opt(meta, "cover", String.class);

            titleMetaCategory.mWeight = JsonHelper.opt(meta, "weight", Integer.class).intValue();

            // id 0 is the title meta category
            titleMeta.mCategories.add(titleMetaCategory);

            JSONArray categoriesJSONArray = JsonHelper.opt(categoriesEntity, "data", JSONArray.class);

            if (categoriesJSONArray != null) {

                int categoryNumber = categoriesJSONArray.length();

                for (int i = 0; i < categoryNumber; i++) {

                    // Category
                    JSONObject categoryEntity = JsonHelper
                            .opt(categoriesJSONArray.optJSONObject(i), "category", JSONObject.class);

                    // category entity
                    CategoryJSON category = new CategoryJSON();

                    // category.id
                    category.mId = JsonHelper.opt(categoryEntity, "id", String.class);

                    // category.name
                    category.mName = JsonHelper.opt(categoryEntity, "name", String.class);

                    // category.cover
                    category.mCover = JsonHelper.opt(categoryEntity, "cover", String.class);

                    // category.weight
                    category.mWeight = JsonHelper.opt(categoryEntity, "weight", Integer.class).intValue();

                    // add whole category to the categories array list
                    titleMeta.mCategories.add(category);
                }
            }
        }
    }

    /**
     * Parses the Subscriptions from the profile JSON and adds them into the database.
     *
     * @param titleMetaJSONObj
     */
    private void handleSubscriptionsFromJSON(JSONObject titleMetaJSONObj) {

        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

        JSONArray subscriptionsJSONArray = JsonHelper.opt(titleMetaJSONObj, "subscription_types", JSONArray.class);

        if (subscriptionsJSONArray != null) {

            int subscriptionsNumber = subscriptionsJSONArray.length();

            for (int i = 0; i < subscriptionsNumber; i++) {

                // Subscription
                JSONObject subscriptionJSON = JsonHelper
                        .opt(subscriptionsJSONArray.optJSONObject(i), "subscription", JSONObject.class);

                Subscription subscription = new Subscription();

                subscription.mId = JsonHelper.opt(subscriptionJSON, "id", Long.class).longValue();

                subscription.mGoogleProductId = JsonHelper.opt(subscriptionJSON, "google_product_id", String.class);

                subscription.mAmazonProductId = JsonHelper.opt(subscriptionJSON, "amazon_sku", String.class);

                subscription.mTitle = JsonHelper.opt(subscriptionJSON, "title", String.class);

                subscription.mDurationUnit = JsonHelper.opt(subscriptionJSON, "duration_unit", String.class);

                subscription.mPrice = JsonHelper.opt(subscriptionJSON, "price", Integer.class).intValue();

                subscription.mCurrency = JsonHelper.opt(subscriptionJSON, "currency", String.class);

                // Each subscription is written as soon as it is parsed, so stale ones are removed
                // only after the whole array has been read.
                subscriptions.add(subscription);

                // write the subscription directly in database
                mDatabase.upsertSubscription(subscription);

                // Make sure the categories are up to date
                handleCategoryIdsOfSubscription(subscriptionJSON);
            }

            // Only reached when "subscription_types" exists. A missing array leaves every stored
            // subscription in place.
            findOldSubscriptionsAndDelete(subscriptions);
        }
    }

    /**
     * Brings the category links of one subscription in line with its "category_ids". New links are
     * upserted first, then links absent from the JSON are removed.
     */
    private void handleCategoryIdsOfSubscription(JSONObject subscriptionJSON) {

        try {

            Long subscriptionId = JsonHelper.opt(subscriptionJSON, "id", Long.class);

            ArrayList<Long> categoryIdsFromJson = getCategoryIdsOfSubscription(subscriptionJSON);

            upsertCategoryIdsOfSubscription(subscriptionId, categoryIdsFromJson);

            findOldCategoryIdsOfSubscriptionsAndDelete(subscriptionId, categoryIdsFromJson);

        } catch (JSONException e) {

            Log.e(LOG_TAG, "Error at getting the category ids out of subscription:" + e.getMessage(), e);
        }
    }

    private ArrayList<Long> getCategoryIdsOfSubscription(JSONObject subscriptionJSON) throws JSONException {

        ArrayList<Long> categoryIds = new ArrayList<Long>();

        if (subscriptionJSON != null) {

            JSONArray categoryIdsJSONArray = JsonHelper.opt(subscriptionJSON, "category_ids", JSONArray.class);

            for (int j = 0; j < categoryIdsJSONArray.length(); j++) {

                Long categoryId = Long.valueOf(((Integer) categoryIdsJSONArray.get(j)).intValue());

                categoryIds.add(categoryId);
            }
        }

        return categoryIds;
    }

    private void upsertCategoryIdsOfSubscription(Long subscriptionId, ArrayList<Long> categoryIds) {

        for (long categoryId : categoryIds) {

            mDatabase.upsertCategoryIdOfSubscription(categoryId, subscriptionId);
        }
    }

    /**
     * Removes the category links stored for this subscription that are not in the JSON list. Links
     * of other subscriptions are not touched.
     */
    private void findOldCategoryIdsOfSubscriptionsAndDelete(long subscriptionId, ArrayList<Long> categoryIdsFromJson) {

        ArrayList<Long> categoryIdsFromDb = mDatabase.getAllCategoryIdsOfSubscription(subscriptionId);

        for (long categoryIdFromDb : categoryIdsFromDb) {

            boolean isCategoryIdOld = true;

            for (long categoryIdFromJson : categoryIdsFromJson) {

                if (categoryIdFromDb == categoryIdFromJson) {

                    isCategoryIdOld = false;

                    break;
                }
            }

            if (isCategoryIdOld) {

                mDatabase.deleteCategoryIdOfSubscription(categoryIdFromDb, subscriptionId);
            }
        }
    }

    /**
     * Removes old subscriptions: all subscriptions in the database which are not in the
     * subsFromJson list are removed from the database.
     *
     * @param subsFromJson Subscriptions created from the json.
     */
    private void findOldSubscriptionsAndDelete(ArrayList<Subscription> subsFromJson) {

        ArrayList<Subscription> subsFromDb = mDatabase.getAllSubscriptions();

        for (Subscription subFromDb : subsFromDb) {

            boolean isOld = true;

            // Now we loop thru all subscriptions from the json and check if one
            // of it equals the current subscription from the database.
            for (Subscription subFromJson : subsFromJson) {

                // We compare the id of the subscriptions
                if (subFromJson.mId == subFromDb.mId) {

                    isOld = false;

                    break;
                }
            }

            // The subscription was not found in the json - so remove it also
            // from the db.
            if (isOld) {

                mDatabase.deleteSubscription(subFromDb.mId);
            }
        }
    }

    /**
     * gets the sharing templates from JSON file
     *
     * @param titleMetaJSONObj
     */
    private void handleSharingFromJSON(JSONObject titleMetaJSONObj) {

        JSONObject sharingContainerJObject = JsonHelper.opt(titleMetaJSONObj, "sharing_templates", JSONObject.class);

        // Fail safe to parse json in all cases
        if (sharingContainerJObject != null) {

            JSONObject sharingJObject = null;

            // The default 0 means any positive server timestamp triggers the first download.
            long oldTimeStamp = mPreferences.getLong("sharing_templates_timestamp", 0);
            long newTimeStamp = JsonHelper.opt(sharingContainerJObject, "timestamp", Long.class).longValue();

            //only if time stamp is newer, then we download the json file
            if (newTimeStamp > oldTimeStamp) {

                try {

                    String sharingJsonUrl = JsonHelper.opt(sharingContainerJObject, "url", String.class);

                    String sharingJsonAsString = EntityUtils
                            .toString(new PmxHttpClient().execute(new HttpGet(new URI(sharingJsonUrl))).getEntity());

                    sharingJObject = new JSONObject(sharingJsonAsString);

                } catch (Exception e) {

                    Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);
                }
            }

            // sharingJObject stays null when the timestamp is not newer or the download failed.
            // Nothing is written in that case, and the stored timestamp stays the same.
            if (sharingJObject != null) {

                //write sharing json file
                FileWriter fw = null;

                // Publish the progress of sharing templates successfully updated and won't be parsed again
                publishProgress(PUBLISH_KEY_SHARING, newTimeStamp);

                try {

                    // create the directory and the file
                    String path = FileHelper.getFullPath("sharing/");

                    FileHelper.createDirectory(path);

                    File sharingJsonFile = new File(FileHelper.getFullPath("sharing/sharing_templates.json?"));

                    sharingJsonFile.createNewFile();

                    // write the json file
                    fw = new FileWriter(sharingJsonFile);

                    fw.write(sharingJObject.toString());

                    fw.flush();

                } catch (IOException e) {

                    Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);

                } finally {

                    try {

                        if (fw != null) {

                            fw.close();
                        }

                    } catch (IOException e) {

                        Log.e(LOG_TAG, "::handleSharingFromJSON:: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Parses the Special Interests from the profile JSON and adds them into the database.
     * It will also delete old special interests, which are currently stored in the database.
     *
     * @param titleMetaJSONObj
     */
    protected void handleSpecialInterestsFromJSON(JSONObject titleMetaJSONObj) {

        JSONObject specialInterestsContainerJObject = JsonHelper
                .opt(titleMetaJSONObj, "special_interests", JSONObject.class);

        // Fail safe to parse json in all cases
        if (specialInterestsContainerJObject != null) {

            JSONObject specialInterestsJObject = null;

            //we use this timestamp to decide if we download the json file again or not.
            long oldTimeStamp = mPreferences.getLong("special_interests_timestamp", 0);
            long newTimeStamp = JsonHelper.opt(specialInterestsContainerJObject, "timestamp", Long.class)
                    .longValue();

            //only if time stamp is newer, then we download the json file
            if (newTimeStamp > oldTimeStamp) {

                try {

                    String spiJsonUrl = JsonHelper.opt(specialInterestsContainerJObject, "url", String.class);

                    String spiJsonAsString = EntityUtils
                            .toString(new PmxHttpClient().execute(new HttpGet(new URI(spiJsonUrl))).getEntity());

                    specialInterestsJObject = new JSONObject(spiJsonAsString);

                } catch (Exception e) {

                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }

            if (specialInterestsJObject != null) {

                // Publish the progress of special interests successfully updated and won't be parsed again
                publishProgress(PUBLISH_KEY_SPECIAL, newTimeStamp);

                JSONArray specialInterestsJsonArray = JsonHelper.opt(JsonHelper
                        .opt(specialInterestsJObject, "specialInterests", JSONObject.class), "items", JSONArray.class);

                // Stale entries are removed before the upsert, so afterwards the table holds
                // exactly the items from this JSON.
                deleteOldSpecialInterests(specialInterestsJsonArray);

                upsertSpecialInterests(specialInterestsJsonArray);
            }

        } else {

            // No special interests where added to this titleMeta, so we delete all we
            // have collected so far.
            deleteOldSpecialInterests(new JSONArray());
        }
    }

    /**
     * Will delete old special interests, which are currently stored in the database. If the special
     * interests "spiJsonArray" are null or empty then all special interests will be deleted.
     *
     * @param spiJsonArray All special interests from the titleMeta file.
     */
    protected void deleteOldSpecialInterests(JSONArray spiJsonArray) {

        // Matching is by id only. A null or empty array removes every stored special interest.
        ArrayList<SpecialInterests> specialInterests = mDatabase.getAllSpecialInterests();

        // First we check for all old special interests which are stored in the
        // database, if they are still in the new titleMeta file. If not we remove them.
        for (SpecialInterests oldSpi : specialInterests) {

            boolean notFoundInJSON = true;

            if (spiJsonArray != null) {

                // We loop thru all interests from the titleMeta
                for (int i = 0; i < spiJsonArray.length(); i++) {

                    // We fetch the "item" json object
                    JSONObject spiJSON = JsonHelper.opt(spiJsonArray.optJSONObject(i), "item", JSONObject.class);

                    // If we found a match between the old special interest from the database
                    // and one from the json, we won't delete it!
                    if (oldSpi.mId == JsonHelper.opt(spiJSON, "id", Long.class).longValue()) {

                        notFoundInJSON = false;
                    }
                }
            }

            // If we did not found a match in the json we delete the old special interest from the database!
            if (notFoundInJSON) {

                mDatabase.deleteSpecialInterestById(oldSpi.mId);
            }
        }
    }

    protected void upsertSpecialInterests(JSONArray spiJsonArray) {

        if (spiJsonArray != null) {

            for (int i = 0; i < spiJsonArray.length(); i++) {

                // We fetch the "item" json object
                JSONObject spiJSON = JsonHelper.opt(spiJsonArray.optJSONObject(i), "item", JSONObject.class);

                SpecialInterests spi = new SpecialInterests();

                upsertSpecialInterest(spi, spiJSON);

                checkSpiIconDownload(spi);
            }
        }
    }

    private void upsertSpecialInterest(SpecialInterests spi, JSONObject spiJSON) {

        spi.mId = JsonHelper.opt(spiJSON, "id", Long.class).longValue();

        // The name arrives as HTML and is stored as plain text.
        spi.mName = Html.fromHtml(JsonHelper.opt(spiJSON, "name", String.class)).toString();

        spi.mIconUri = JsonHelper.opt(spiJSON, "iconUri", String.class);

        spi.mAction = JsonHelper.opt(spiJSON, "actionType", Integer.class).intValue();

        spi.mUri = JsonHelper.opt(spiJSON, "uri", String.class);

        //update or insert the special interest to DB
        mDatabase.upsertSpecialInterests(spi);
    }

    /**
     * FileHelper.exists returns an int here. Any value other than 1 queues the icon download as a
     * high-priority download into special/<id>.png.
     */
    private void checkSpiIconDownload(SpecialInterests spi) {

        // Check if the icon is already downloaded. If not we need to add a
        // download task.
        if (1 != FileHelper
                .exists(FileHelper.getFullPath("special/" + spi.mId + ".png"))) {

            DownloadManager.getInstance().addHighPrioDownload(
                    new DownloadEditionCoverTask(spi.mIconUri, String.valueOf(spi.mId), "special/"));
        }
    }

    @Override
    public void onPostRegister(boolean registerSuccessful) {
    }

    /**
     * Called after registerAndLogInTempUser. On success the download is started again, now as a
     * logged-in user. On failure the no-connection screen is shown and the UI blocker is
     * dismissed.
     */
    @Override
    public void onPostLogin(boolean loginSuccessful, ServerError error) {

        if (loginSuccessful) {

            startDownload();

        } else {

            BroadcastHelper.showNoConnection();

            SelriNoApplication.dismissUiBlocker();
        }
    }

    @Override
    public void onPostLogout(boolean logoutSuccessful) {
    }
}
