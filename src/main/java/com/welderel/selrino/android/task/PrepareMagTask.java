/*
 * Downloads one e-magazine or preview archive over HTTPS, unpacks it, post-processes its contents
 * and reports progress, running as an AsyncTask that a DownloadManager starts, stops and requeues.
 * When built with an unresolved URI, the task only resolves the real download URI through
 * ParseArchiveUrlTask and then queues a fresh task. Otherwise doInBackground runs, in order, the
 * network wait, the download, extraction (unzip, open the bundled database, widget folder
 * processing, page thumbnails), preview bookkeeping and search-index queueing. Per-magazine status
 * and progress live in static maps keyed by magazine id, which the UI reads through the static
 * getters after each broadcast. onPostExecute, on the UI thread, removes the zip on success, or
 * requeues a copy of the task with a raised retry count after a failure, giving up after the fifth
 * attempt. Cancellation deletes the zip and content folder, clears the progress entries and resets
 * the purchased flag when this task was the one that set it.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * startDownload, stopDownload and getDownloadId fulfil IDownloadTask for the DownloadManager,
 * while onResponse and onSearchIndexingFinished receive the results of the helper tasks this class
 * starts.
 */
public class PrepareMagTask extends AsyncTask<Object, PrepareMagTask.DownloadValues, Void> implements IDownloadTask,
        ParseArchiveUrlTask.Callback, SearchIndexingTask.Callback {

    /**
     * The dedicated tag for logging purposes.
     */
    private static final String LOG_TAG = PrepareMagTask.class.getSimpleName();

    /**
     * States of task's progress to inform UI about the current state of progress.
     */
    public static enum PreperationStatus {
        /**
         * Each value is stored per magazine id in the static status map and broadcast; NONE is
         * what getProgressStatus returns when no entry exists.
         */
        NONE, WAITING, CONNECTING, DOWNLOADING, EXTRACTING
    };

    /**
     * Target thumbnail height before display density is applied: getDimensions scales each page so
     * its height becomes this value times the density, keeping the aspect ratio.
     */
    public static final int PREFERRED_PAGETUMBNAIL_SIZE = 225;

    /**
     * The task state.
     */
    private static enum TaskState {
        /**
         * FAILED is the default and stays set unless the work reaches its end; AUTHENTICATED means
         * only the download URI was resolved, and onPostExecute must queue a new task to do the
         * actual download.
         */
        FAILED, SUCCEEDED, AUTHENTICATED
    };

    /**
     * Possible Error Codes if task failed.
     */
    private static enum ErrorCode {
        /**
         * Set by handleException from the caught exception type and by onResponse when resolution
         * returned nothing; handleErrorCode turns it into a log message.
         */
        NONE, DOWNLOAD_FAILED, EXTRACTION_FAILED, PAGE_SCALING_FAILED, AUTH_FAILED
    };

    /**
     * A static map of <E-magazineId, PreperationStatus> to keep track of task's progress.
     */
    private static final HashMap<Long, PreperationStatus> mProgressStatusMap = new HashMap<Long, PreperationStatus>();
    /**
     * Latest DownloadValues per magazine id: seeded in onPreExecute, replaced whenever the whole
     * percent rises, removed on success or by cancel cleanup.
     */
    private static final HashMap<Long, DownloadValues> mProgressValuesMap = new HashMap<Long, PrepareMagTask.DownloadValues>();

    /**
     * A static copy of the format used to format the download progress.
     */
    private static final DecimalFormat mProgressTwoDigitsFormat = new DecimalFormat("#0.0");

    /**
     * A static copy of the format used to format the download remaining time to complete.
     */
    private static final SimpleDateFormat mRemainingTimeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Queue to hold remaining {@link SearchIndexingTask}.
     */
    private static final LinkedList<SearchIndexingTask> mSearchIndexingQueue = new LinkedList<SearchIndexingTask>();

    /**
     * Connection to the emag.db shipped inside the archive; it is opened by setDatabase after
     * unzipping, used for widget and page queries, and closed in doFinalWork.
     */
    private SQLiteDatabase mDb;
    /**
     * Set in prepareDownload; it stays null when the task never reached the download step, which
     * cancelCleanup checks before deleting.
     */
    private File mDownloadedFile;
    /**
     * Read in onPostExecute to choose between finishing, requeueing after URI resolution, or
     * retrying.
     */
    public TaskState mTaskState = TaskState.FAILED;

    // helper flag to decide if magazine was purchased before download and preperation
    private boolean mEmagWasPurchased = false;

    private ErrorCode mErrorCode = ErrorCode.NONE;
    /**
     * Highest whole percent already published, so progress is broadcast at most once per percent
     * step, about 100 times per download.
     */
    private int mLastPercentUiUpdate = 0;
    /**
     * Count of failed attempts before this one; requeued copies receive it through the private
     * constructor.
     */
    private int mRetries = 0;
    /**
     * Reset right after connecting, so remaining-time estimates cover transfer time only and
     * exclude the waiting and connecting phases.
     */
    private long mStartTime = System.currentTimeMillis();
    /**
     * Application context used for strings, toasts and the search database helper, so the task
     * holds no reference to an activity.
     */
    public Context mContext = SelriNoApplication.getApplicationInstance().getApplicationContext();

    private final boolean mIsPreviewEmag;
    private final long mId;
    private String mUri;
    /**
     * Volatile because onResponse clears it from the resolver's callback while parseArchiveUrl
     * loops on it in the background thread; without volatile the loop is not guaranteed to see the
     * change.
     */
    private volatile boolean mIsAuthUri;
    private final DownloadManager mDownloadManager;

    /**
     * Public entry point; isAuthUri true means uri must first be resolved into the real archive
     * URI before anything is downloaded.
     */
    public PrepareMagTask(boolean isPreviewEmag, String uri, long emagId, boolean isAuthUri) {
        mIsPreviewEmag = isPreviewEmag;
        mId = emagId;
        mUri = uri;
        mIsAuthUri = isAuthUri;
        // show the waiting progress immediately and later switch to more
        // sophisticated progress notifications
        setPreperationStatus(PreperationStatus.WAITING);

        // A purchased value of "Yes", in any letter case, means the magazine was owned before this
        // task. Full editions not yet owned are marked purchased at once, and cancelCleanup
        // reverts that if the preparation is abandoned.
        Emag currentDownload = SelriNoApplication.getDatabaseAdapter().getEmag(emagId);
        if (currentDownload.purchased.equalsIgnoreCase("Yes")) {
            // current magazine was already purchased before preparation
            mEmagWasPurchased = true;
        } else if (!mIsPreviewEmag) {
            // previews do not need the purchased flag, for all others set magazine to purchased
            SelriNoApplication.getDatabaseAdapter().setEmagPurchased(emagId, true);
        }
        mDownloadManager = DownloadManager.getInstance();
    }

    /**
     * Used for retries: it skips URI resolution and restores the original purchased flag, because
     * the delegated constructor re-reads a database flag that the first task may already have
     * changed.
     */
    private PrepareMagTask(boolean isPreviewEmag, String uri, long emagId, boolean wasPurchased, int retries) {
        this(isPreviewEmag, uri, emagId, false);
        mEmagWasPurchased = wasPurchased;
        mRetries = retries;
    }

    @Override
    protected void onPreExecute() {
        // Seeds progress with one byte of the stored size; using 1 rather than 0 keeps the
        // remaining-time calculation in DownloadValues from dividing by zero.
        mProgressValuesMap.put(mId, new DownloadValues(1, getContentLength()));
        // Flag as "connecting"
        setPreperationStatus(PreperationStatus.CONNECTING);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Without storage access nothing runs and mTaskState stays FAILED, so onPostExecute treats
        // it as a failed attempt and retries.
        if (FileHelper.ensureSdcardAccess()) {
            try {
                // A task holding an unresolved URI only resolves it here; the download itself
                // happens in the follow-up task queued by onPostExecute.
                if (mIsAuthUri) {
                    parseArchiveUrl();
                } else {
                    // Order matters: extraction reads the zip written by download, handlePreview
                    // and indicateSearch assume the content folder is complete, and SUCCEEDED is
                    // set only after every step has returned.
                    waitIfRetry();
                    waitIfConnectionIsLost();
                    download();
                    extract();
                    handlePreview();
                    indicateSearch();

                    mTaskState = TaskState.SUCCEEDED;
                }
            } catch (InterruptedException e) {
                handleException(ErrorCode.DOWNLOAD_FAILED, e);
            } catch (DownloadCanceledException e) {
                handleException(ErrorCode.DOWNLOAD_FAILED, e);
            } catch (PrepareCanceledException e) {
                handleException(ErrorCode.EXTRACTION_FAILED, e);
            } catch (ZipException e) {
                handleException(ErrorCode.EXTRACTION_FAILED, e);
            } catch (ClientProtocolException e) {
                handleException(ErrorCode.EXTRACTION_FAILED, e);
            } catch (IOException e) {
                handleException(ErrorCode.EXTRACTION_FAILED, e);
            } catch (PageScalingException e) {
                handleException(ErrorCode.PAGE_SCALING_FAILED, e);
            } finally {
                // Runs after success and after every caught exception, so the embedded database
                // opened during extraction gets closed.
                doFinalWork();
            }
        }

        return null;
    }

    /**
     * Static so other code can set a magazine's status without a task instance; each change is
     * broadcast so listeners re-read it through getProgressStatus.
     */
    public static void setPreperationStatus(PreperationStatus preperationStatus, long emagId) {
        mProgressStatusMap.put(emagId, preperationStatus);
        BroadcastHelper.publishDownloadProgress(emagId, false);
    }

    private void setPreperationStatus(PreperationStatus preperationStatus) {
        setPreperationStatus(preperationStatus, mId);
    }

    private void doFinalWork() {
        if (mDb != null) {
            mDb.close();
        }
    }

    /**
     * The steps depend on each other: the database opened by setDatabase lives inside the unzipped
     * folder, and both decryptWidgets and generateScaledPagesImages query it through mDb.
     */
    private void extract() throws IOException, PrepareCanceledException, PageScalingException {
        // Flag as "extracting"
        setPreperationStatus(PreperationStatus.EXTRACTING);

        logFlurryEventPrepare();

        // unzip file
        unzipFile();
        setDatabase();

        decryptWidgets();

        generateScaledPagesImages();

        logFlurryEventPrepareComplete();

    }

    /**
     * The download analytics event is logged as timed before the transfer and closed inside
     * downloadEmag, then the completion event follows.
     */
    private void download() throws IOException, DownloadCanceledException {
        // Create the downloads folder
        prepareDownload();

        logFlurryEventDownload();

        // Start file download
        downloadEmag();

        logFlurryEventDownloadComplete();
    }

    /**
     * Records the failure and refreshes the UI; whether to retry or give up is decided later in
     * onPostExecute.
     */
    private void handleException(ErrorCode errorCode, Exception e) {
        Log.e(LOG_TAG, e.getClass().getSimpleName(), e);
        mErrorCode = errorCode;
        BroadcastHelper.updateUI();
        mTaskState = TaskState.FAILED;
    }

    /**
     * Creates downloads/ before the zip FileOutputStream is opened inside it.
     */
    private void prepareDownload() {
        final String path = "downloads/";
        FileHelper.createDirectory(FileHelper.getFullPath(path));

        mDownloadedFile = new File(getZipFilePath());
    }

    /**
     * For id 42 this yields downloads/preview_42.zip for a preview and downloads/42.zip for a full
     * edition, so both archives can exist side by side.
     */
    private String getZipFilePath() {
        StringBuilder path = new StringBuilder();
        path.append("downloads/");
        if (mIsPreviewEmag) {
            path.append("preview_");
        }
        path.append(mId);
        path.append(".zip");

        return FileHelper.getFullPath(path.toString());
    }

    /**
     * Yields content/preview/42 for a preview and content/42 otherwise; cancel cleanup and retries
     * delete this folder as a whole.
     */
    private String getEmagFolderPath() {
        StringBuilder path = new StringBuilder();
        path.append("content/");
        if (mIsPreviewEmag) {
            path.append("preview/");
        }
        path.append(mId);

        return FileHelper.getFullPath(path.toString());
    }

    /**
     * Cancellation is checked before each entry, so a cancel stops extraction at the next entry
     * boundary with the zip closed; entries already written are removed by cancelCleanup when
     * onCancelled runs.
     */
    private void unzipFile() throws IOException, PrepareCanceledException {
        final ZipFile zipFile = new ZipFile(mDownloadedFile);
        final Enumeration<?> zipEntries = zipFile.entries();

        while (zipEntries.hasMoreElements()) {
            if (isCancelled()) {
                zipFile.close();
                logFlurryEventPrepareCancled();
                throw new PrepareCanceledException("Unzipping Canceled");
            }
            final ZipEntry entry = (ZipEntry) zipEntries.nextElement();
            ZipHelper.uncompressEntry(zipFile, entry, getEmagFolderPath());
        }

        zipFile.close();
    }

    /**
     * Opens the archive's emag.db through the shared adapter; the handle is kept in mDb until
     * doFinalWork.
     */
    private void setDatabase() {
        mDb = SelriNoApplication.getDatabaseAdapter().open(3,getEmagFolderPath() + "emag.db");
    }

    /**
     * The 10 second timeout covers connecting only. Status switches to DOWNLOADING once connected,
     * and the timed analytics event is ended after the stream has been read to the end.
     */
    private void downloadEmag() throws IOException, DownloadCanceledException {
        final HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(mUri).openConnection();
        urlConnection.setConnectTimeout(10 * 1000);
        // Connect to the server
        urlConnection.connect();
        mStartTime = System.currentTimeMillis();

        setPreperationStatus(PreperationStatus.DOWNLOADING);

        downloadAndWriteFileOnDisk(urlConnection.getInputStream());
        urlConnection.disconnect();

        logFlurryEndTimedEvent();
    }

    /**
     * Opens with append false, so any file left by an earlier attempt is truncated and a retry
     * starts from zero. Progress is measured against the size stored in the database, not a size
     * reported by the server.
     */
    private void downloadAndWriteFileOnDisk(InputStream inputStream) throws IOException, DownloadCanceledException {
        FileOutputStream outputStream = new FileOutputStream(mDownloadedFile, false);
        int bytesRead = 0;
        int totalBytesRead = 0;

        final long contentLength = getContentLength();

        final byte[] buffer = new byte[1024];

        while ((bytesRead = inputStream.read(buffer)) > 0) {
            if (isCancelled()) {
                logFlurryDownloadCanceled();
                throw new DownloadCanceledException("Download Canceled");
            }

            outputStream.write(buffer, 0, bytesRead);

            totalBytesRead += bytesRead;

            DownloadValues downloadValues = new DownloadValues(totalBytesRead, contentLength);

            // Example: with 10,000,000 expected bytes, 2,510,000 bytes read give 25 percent, which
            // is broadcast only if the last published value was 24 or less.
            if (downloadValues.mDownloadPercent > mLastPercentUiUpdate) {
                mProgressValuesMap.put(mId, downloadValues);
                BroadcastHelper.publishDownloadProgress(mId, false);
                mLastPercentUiUpdate = downloadValues.mDownloadPercent;
            }
        }

        // Failures while closing are logged and do not fail the download.
        try {
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException", e);
        }
    }

    /**
     * Falls back to 10000 when no record is found, so progress math still has a nonzero total.
     */
    private long getContentLength() {
        final Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(mId);
        long contentLength = 10000;

        if (emag != null) {
            contentLength = emag.fileSize;
        }
        return contentLength;
    }

    /**
     * The first attempt starts at once; retried tasks pause one second before reconnecting.
     */
    private void waitIfRetry() throws InterruptedException, DownloadCanceledException {
        // Retrying -> Wait some time before retry
        if (mRetries > 0) {
            Thread.sleep(1000);
        }
    }

    /**
     * Polls once a second for up to about 10 seconds while the network is reported down, honouring
     * cancellation; after the timeout it proceeds to download anyway, and a connection error then
     * goes through the usual failure handling.
     */
    private void waitIfConnectionIsLost() throws DownloadCanceledException, InterruptedException {
        final long timeout = System.currentTimeMillis() + 10000;
        // Wait until times out or network connection is available again.

        while (!SelriNoApplication.isNetworkAvailable() && timeout > System.currentTimeMillis()) {
            if (isCancelled()) {
                logFlurryDownloadCanceled();
                throw new DownloadCanceledException("Download Canceled");
            }
            Thread.sleep(1000);
        }
    }

    private void logFlurryEndTimedEvent() {
        final String eventKey = mIsPreviewEmag ? "preview_download" : "edition_download";
        FlurryAgent.endTimedEvent(eventKey);
    }

    /**
     * The third argument true starts a timed event, which logFlurryEndTimedEvent ends using the
     * same key.
     */
    private void logFlurryEventDownload() {
        final HashMap<String, String> eventParamsTimed = new HashMap<String, String>();
        eventParamsTimed.put("editionId", getFlurryEditionIdValue());
        final String eventKey = mIsPreviewEmag ? "preview_download" : "edition_download";
        FlurryHelper.logEvent(eventKey, FlurryHelper.collectParams(eventParamsTimed), true);
    }

    private void logFlurryEventDownloadComplete() {
        final HashMap<String, String> eventParamsTimed = new HashMap<String, String>();
        eventParamsTimed.put("editionId", getFlurryEditionIdValue());
        final String eventKey = mIsPreviewEmag ? "preview_download_complete" : "edition_download_complete";
        FlurryHelper.logEvent(eventKey, FlurryHelper.collectParams(eventParamsTimed));
    }

    private void logFlurryEventPrepareComplete() {
        final HashMap<String, String> eventPrepareCancleParams = new HashMap<String, String>();
        eventPrepareCancleParams.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent("edition_prepare_complete", FlurryHelper.collectParams(eventPrepareCancleParams));
    }

    private void logFlurryEventPrepare() {
        final HashMap<String, String> eventPrepareParams = new HashMap<String, String>();
        eventPrepareParams.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent("edition_prepare", FlurryHelper.collectParams(eventPrepareParams));
    }

    /**
     * Reports how many bytes of the zip were on disk when the download was cancelled.
     */
    private void logFlurryDownloadCanceled() {
        final HashMap<String, String> eventDlCancleParams = new HashMap<String, String>();
        eventDlCancleParams.put("editionId", getFlurryEditionIdValue());
        long length = FileHelper.getFileLength(getZipFilePath());
        eventDlCancleParams.put("bytes", String.valueOf(length));
        FlurryHelper.logEvent("edition_download_cancel", FlurryHelper.collectParams(eventDlCancleParams));
    }

    /**
     * Starts the resolver task with this as callback and spins on mIsAuthUri until onResponse
     * clears it; on cancel it cleans up at once and throws, so doInBackground records the failure.
     */
    private void parseArchiveUrl() throws DownloadCanceledException {
        new ParseArchiveUrlTask(this, 0).execute(mUri);

        // wait until onResponse delivers the resolved download URI
        while (mIsAuthUri) {
            if (isCancelled()) {
                cancelCleanup();
                throw new DownloadCanceledException("Download Canceled");
            }
        }

        // Set even when onResponse reported AUTH_FAILED; onPostExecute then queues a new task that
        // starts again from URI resolution.
        mTaskState = TaskState.AUTHENTICATED;
    }

    /**
     * Previews reset their last opened page to 0 so reading starts at the beginning.
     */
    private void handlePreview() {
        if (mIsPreviewEmag) {
            // preview is downloaded, new one can be read now
            SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mId, 0);
            deleteOldPreviewIfExists();
        } else {
            // full version is downloaded, preview can be deleted
            deletePreviewVersionIfExists();
        }
    }

    /**
     * Runs after a full edition is prepared: when FileHelper.exists returns -1 for the preview
     * folder, that folder, the search rows for this id and the stored old-preview id are removed.
     */
    private void deletePreviewVersionIfExists() {
        // first: check if preview version exists
        final String previewEmagContentPath = FileHelper.getFullPath("content/preview/" + mId);
        if (FileHelper.exists(previewEmagContentPath) == -1) {
            new SearchResultDatabaseHelper(mContext).deleteRowsOfEmag(mId);
            deleteFolder(previewEmagContentPath);
            SelriNoApplication.getPreferences().remove("old_preview_emag_id");
        }

    }

    /**
     * Keeps a single preview on disk: the folder of the previously stored preview id is deleted
     * and this id becomes the stored one. With nothing stored, the lookup uses id 0.
     */
    private void deleteOldPreviewIfExists() {
        final SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        final long oldPreviewId = preferences.getLong("old_preview_emag_id", 0);
        // first: check if there is an old preview version to delete
        final String oldPreviewEmagContentPath = FileHelper.getFullPath("content/preview/" + oldPreviewId);
        if (FileHelper.exists(oldPreviewEmagContentPath) == -1) {

            FileHelper.deleteFile(new File(oldPreviewEmagContentPath), true);
            new SearchResultDatabaseHelper(mContext).deleteRowsOfEmag(mId);
        }

        preferences.putLong("old_preview_emag_id", mId);
    }

    /**
     * Example: full edition 42 stores the value 42 under emag_needs_search_indication42. The new
     * indexing task joins the shared queue and is started only if it is at the head.
     */
    private void indicateSearch() {
        final SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        // set preference flag for search indexing (done on complete unzip,
        // so search is no longer possible for half-loaded content
        final String prefKey = mIsPreviewEmag ? "preview_needs_search_indication" : "emag_needs_search_indication";
        preferences.putLong(prefKey + mId, mId);
        // queue search indexing
        mSearchIndexingQueue.add(new SearchIndexingTask(mId, getEmagFolderPath(), mIsPreviewEmag, this));
        executeRemainingSearchIndexingTasks();
    }

    /**
     * A non-null body becomes the download URI and null marks AUTH_FAILED; mIsAuthUri is cleared
     * last so the loop in parseArchiveUrl sees the result already stored.
     */
    @Override
    public void onResponse(int status, String responseEntity) {
        if (responseEntity != null) {
            mUri = responseEntity;
        } else {
            mErrorCode = ErrorCode.AUTH_FAILED;
        }

        mIsAuthUri = false;
    }

    private void logFlurryEventPrepareCancled() {
        final HashMap<String, String> eventPrepareCancleParams = new HashMap<String, String>();
        eventPrepareCancleParams.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent("edition_prepare_cancel", FlurryHelper.collectParams(eventPrepareCancleParams));
    }

    /**
     * For each widget resource row with real content, calls
     * EncryptionHelper.toggleEncryptionOnFolderContent on the folder that holds the file and skips
     * the row when that returns false. Otherwise it creates a .decrypted marker file in the folder
     * and cleans up encryption backups there; marker errors are printed and ignored.
     */
    private void decryptWidgets() {
        Cursor c = SelriNoApplication.getDatabaseAdapter().getAllWidgetResources(mDb);
        if (c != null) {
            while (c.moveToNext()) {
                String content = c.getString(c.getColumnIndex("content"));
                // Excludes both SQL NULL and the literal text "null".
                if (content != null && !content.equals("null")) {
                    File f = new File(getEmagFolderPath() + content);
                    File parent = f.getParentFile();

                    if (parent != null && parent.exists()) {
                        if (!EncryptionHelper.toggleEncryptionOnFolderContent(parent)) {
                            continue;
                        }
                    }

                    try {
                        new File(parent, ".decrypted").createNewFile();
                        FileHelper.cleanUpEncryptionBackups(parent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            c.close();
        }

    }

    /**
     * Runs on the UI thread after doInBackground unless the task was cancelled, in which case
     * onCancelled runs instead.
     */
    @Override
    protected void onPostExecute(Void result) {
        switch (mTaskState) {
        case SUCCEEDED:
            // magazine successfully downloaded and extracted
            deleteZipFile();
            mProgressStatusMap.remove(mId);
            mProgressValuesMap.remove(mId);
            break;
        // The new task receives the resolved mUri; its isAuthUri is true only when resolution
        // failed, so that case resolves again.
        case AUTHENTICATED:
            mDownloadManager.reAddLowPrioDownload(mId, new PrepareMagTask(mIsPreviewEmag, mUri, mId, mErrorCode
                    .equals(ErrorCode.AUTH_FAILED)));
            break;
        case FAILED:
            handleErrorCode();
            // mRetries now includes this failure, so attempts with 0 to 3 earlier failures are
            // retried and the fifth failure gives up, allowing at most five attempts. Partial
            // content is deleted first so the next unzip starts clean.
            if (++mRetries < 5) {
                // keep trying
                deleteFolder();
                // add current preview to high priority queue
                if (mIsPreviewEmag) {
                    // Previews restart through the manager's preview path, while full editions go
                    // back into the low-priority queue under their id.
                    mDownloadManager.startPreviewDownload(new PrepareMagTask(mIsPreviewEmag, mUri, mId,
                            mEmagWasPurchased, mRetries));
                } else {
                    mDownloadManager.reAddLowPrioDownload(mId, new PrepareMagTask(mIsPreviewEmag, mUri, mId,
                            mEmagWasPurchased, mRetries));
                }
            } else {
                cancelCleanup();
                Toast.makeText(mContext, R.string.error_download_failed, Toast.LENGTH_LONG).show();
            }
            break;
        }
        // Reported for every outcome so the manager can release this task, and the final broadcast
        // lets the UI re-read the status.
        mDownloadManager.downloadFinished(this);
        BroadcastHelper.publishDownloadProgress(mId, false);
    }

    /**
     * Besides logging, the zip is deleted for every error code, including NONE.
     */
    private void handleErrorCode() {
        switch (mErrorCode) {
        case DOWNLOAD_FAILED:
            Log.e(LOG_TAG, mContext.getString(R.string.error_download_failed));
            break;
        case EXTRACTION_FAILED:
            Log.e(LOG_TAG, mContext.getString(R.string.error_zip_extraction_failed));
            break;
        case PAGE_SCALING_FAILED:
            Log.e(LOG_TAG, mContext.getString(R.string.error_scaled_pages_generation_failed));
            break;
        default:
            break;
        }
        // always try to delete zip, in case it exists
        deleteZipFile();
    }

    private void deleteZipFile() {
        FileHelper.deleteFile(new File(getZipFilePath()), true);
    }

    private void deleteFolder() {
        FileHelper.deleteFile(new File(getEmagFolderPath()), true);
    }

    private void deleteFolder(String path) {
        FileHelper.deleteFile(new File(path), true);
    }

    /**
     * Starts only the queue head and only if it has never run, so indexing tasks run one at a time
     * in queue order; onSearchIndexingFinished removes the head and calls this again.
     */
    private void executeRemainingSearchIndexingTasks() {
        if (!mSearchIndexingQueue.isEmpty()) {
            SearchIndexingTask searchIndexingTask = mSearchIndexingQueue.getFirst();
            if (searchIndexingTask != null && searchIndexingTask.getStatus() == Status.PENDING) {
                Utils.executeBackgroundTask(searchIndexingTask);
            }
        }
    }

    /**
     * Generates scaled images of the pages listed in the e-magazine database into the 'generated' folder.
     *
     * @throws IOException
     * @throws PrepareCanceledException
     * @throws PageScalingException
     */
    private void generateScaledPagesImages() throws IOException, PrepareCanceledException, PageScalingException {
        // Rechecked because extraction can take long after the check in doInBackground.
        if (!FileHelper.ensureSdcardAccess()) {
            throw new PrepareCanceledException("No SD-Card accessible");
        }

        Log.v(LOG_TAG, "Generating scaled pages...");

        final String unzipFolder = getEmagFolderPath();

        final String generateFolderPath = "generated/";
        FileHelper.createDirectory(unzipFolder + generateFolderPath);

        // Page image paths come from the archive's database, resolved against the unzip folder.
        final String[] pdfUris = SelriNoApplication.getDatabaseAdapter().getPagesUri(mDb, unzipFolder);

        // Stops early as soon as FileHelper.exists no longer returns -1 for the unzip folder.
        for (String pdfUri : pdfUris) {
            if (FileHelper.exists(unzipFolder) == -1) {
                generateScaledImage(pdfUri);
            } else {
                break;
            }
        }
    }

    /**
     * Any exception from a single page aborts the whole preparation as PageScalingException, which
     * doInBackground maps to PAGE_SCALING_FAILED.
     */
    private void generateScaledImage(String pdfUri) throws PageScalingException {
        try {
            rescaleImage(pdfUri);
        } catch (Exception ex) {
            handleRescaleErrors(ex);
        }
    }

    private void handleRescaleErrors(Exception ex) throws PageScalingException {
        Log.e(LOG_TAG, "Exception while scale page images", ex);
        logFlurryEventPrepareCancled();
        throw new PageScalingException("Download Canceled");
    }

    /**
     * Decodes the page through EncryptionInputStream, sampled by 4 in RGB_565, scales it to the
     * getDimensions size without filtering and writes it; a null decode result writes nothing.
     */
    private void rescaleImage(String pdfUri) throws IOException {
        BitmapFactory.Options opts = getOptions(false, 4);
        final Pair<Integer, Integer> dimensions = getDimensions(pdfUri);
        InputStream is = new EncryptionInputStream(new FileInputStream(pdfUri));
        Bitmap image = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        if (image != null) {
            image = Bitmap.createScaledBitmap(image, dimensions.first, dimensions.second, false);
            writeScaledBitmap(pdfUri, image);
        }
        mTaskState = TaskState.SUCCEEDED;
    }

    /**
     * Reads the bounds only. Example: bounds of 500 by 400 give the factor 225/400 = 0.5625, and
     * at density 2.0 the result is 562 by 450 after truncation, so the height always ends up as
     * 225 times the density.
     */
    private Pair<Integer, Integer> getDimensions(String pdfUri) throws IOException {
        final DisplayMetrics displayMetrics = SelriNoApplication.getDisplayMetrics();
        final BitmapFactory.Options bfOptions = getOptions(true, 4);
        final InputStream fileIn = new EncryptionInputStream(new FileInputStream(new File(pdfUri)));
        BitmapFactory.decodeStream(fileIn, null, bfOptions);
        fileIn.close();
        final float scaleFactor = PREFERRED_PAGETUMBNAIL_SIZE / ((float) bfOptions.outHeight);
        final int scaledWidth = (int) (bfOptions.outWidth * scaleFactor * displayMetrics.density);
        final int scaledHeight = (int) (bfOptions.outHeight * scaleFactor * displayMetrics.density);

        final Pair<Integer, Integer> dimensions = new Pair<Integer, Integer>(scaledWidth, scaledHeight);
        return dimensions;
    }

    /**
     * outOnly true fills in dimensions without allocating pixels; RGB_565 stores two bytes per
     * pixel.
     */
    private BitmapFactory.Options getOptions(boolean outOnly, int sampleSize) {
        final BitmapFactory.Options newOptions = new BitmapFactory.Options();
        newOptions.inJustDecodeBounds = outOnly;
        newOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        newOptions.inSampleSize = sampleSize;
        return newOptions;
    }

    /**
     * The output name is the last path segment, so a page at .../pages/p3.jpg becomes
     * generated/p3.jpg in the content folder. The JPEG bytes at quality 80 pass through
     * EncryptionHelper.decryptByteArray before being written.
     */
    private void writeScaledBitmap(String pdfUri, Bitmap image) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        final FileOutputStream fileOutputStream = new FileOutputStream(getEmagFolderPath() + "generated/"
                + pdfUri.substring(pdfUri.lastIndexOf("/") + 1));
        fileOutputStream.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
        fileOutputStream.flush();
        image.recycle();

        try {
            fileOutputStream.close();
            baos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception at closing stream", e);
        }
    }

    /**
     * Does nothing while running. From Honeycomb on, plain execute runs tasks one after another,
     * so the thread pool executor is used to let downloads run side by side.
     */
    @Override
    public void startDownload() {
        if (!getStatus().equals(Status.RUNNING)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                execute(mUri, mId);
            } else {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUri, mId);
            }
        }
    }

    /**
     * A running task is only flagged: cancel(false) does not interrupt it, the isCancelled checks
     * in the loops stop it, and onCancelled cleans up. A pending task will never run, so it is
     * cleaned up here. Returns true only for a running task.
     */
    @Override
    public boolean stopDownload() {
        boolean running = false;
        switch (getStatus()) {
        case RUNNING:
            cancel(false);
            running = true;
            break;
        case PENDING:
            cancel(false);
            cancelCleanup();
            break;
        default:
            break;
        }
        return running;
    }

    @Override
    public long getDownloadId() {
        return mId;
    }

    /**
     * Removes the zip and content folder, drops both progress entries, broadcasts the change,
     * reverts the purchase flag where this task set it, and asks the shop to reload.
     */
    protected void cancelCleanup() {
        if (mDownloadedFile != null && mDownloadedFile.exists()) {
            mDownloadedFile.delete();
        }

        deleteFolder();
        deleteZipFile();
        mProgressStatusMap.remove(mId);
        mProgressValuesMap.remove(mId);

        BroadcastHelper.publishDownloadProgress(mId, true);

        // Only a flag set by this task's constructor is reverted; magazines owned beforehand stay
        // purchased.
        if (!mEmagWasPurchased) {
            SelriNoApplication.getDatabaseAdapter().setEmagPurchased(mId, false);
        }

        BroadcastHelper.reloadShop();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        cancelCleanup();
    }

    @Override
    protected void onCancelled(Void result) {
        // Both cancel callbacks run the same cleanup, so whichever the platform invokes removes
        // the partial files.
        super.onCancelled(result);
        cancelCleanup();
    }

    /**
     * Looks up the title in the database on each call and combines it with the app name and id.
     */
    private String getFlurryEditionIdValue() {
        final String titleName = SelriNoApplication.getDatabaseAdapter().getEmag(mId).titleName;
        return FlurryHelper.concatenateValueParams(mContext.getString(R.string.app_name), titleName, mId);
    }

    public static PreperationStatus getProgressStatus(long emagId) {
        PreperationStatus status = PreperationStatus.NONE;
        if (mProgressStatusMap.containsKey(emagId)) {
            status = mProgressStatusMap.get(emagId);
        }
        return status;
    }

    /**
     * Returns true only when an entry with a non-null value was removed.
     */
    public static boolean removeProgressStatus(long emagId) {
        boolean success = false;
        if (mProgressStatusMap.containsKey(emagId)) {
            success = mProgressStatusMap.remove(emagId) != null;
        }
        return success;
    }

    /**
     * Returns the shared list itself, so callers see and change the same queue.
     */
    public static LinkedList<SearchIndexingTask> getSearchIndexingQueue() {
        return mSearchIndexingQueue;
    }

    /**
     * Returns null when no progress has been recorded for the id.
     */
    public static DownloadValues getDowloadValues(long emagId) {
        DownloadValues values = null;
        if (mProgressValuesMap.containsKey(emagId)) {
            values = mProgressValuesMap.get(emagId);
        }
        return values;
    }

    /**
     * The head is the finished task because only the head is ever started.
     */
    @Override
    public void onSearchIndexingFinished() {
        mSearchIndexingQueue.remove();
        executeRemainingSearchIndexingTasks();

    }

    /**
     * Inner class so it can read mContext and mStartTime from the task that builds it.
     */
    public class DownloadValues {
        public int mDownloadPercent = 0;
        public String mDownloadRemainingText = "";

        private DownloadValues(int bytesLoaded, long bytesTotal) {
            // Example: 2,500,000 of 10,000,000 bytes gives 25 and the text 2.5, the
            // download_progress_of string, then 10.0 MB; after 30,000 ms the remaining time is
            // 7,500,000 × 30,000 / 2,500,000 = 90,000 ms, formatted as a Date with the mm:ss
            // pattern.
            mDownloadPercent = (int) (bytesLoaded * 1.0f / bytesTotal * 100f);
            mDownloadRemainingText = mProgressTwoDigitsFormat.format(bytesLoaded / 1000000f) 
                    + mContext.getResources().getString(R.string.download_progress_of) 
                    + mProgressTwoDigitsFormat.format(bytesTotal / 1000000f) 
                    + " MB (~" 
                    + mRemainingTimeFormat.format(new Date((bytesTotal - bytesLoaded)*(System.currentTimeMillis() - mStartTime) / bytesLoaded))
                    + ")";
        }

    }

    /**
     * Thrown from the download and resolution loops on cancel; doInBackground maps it to
     * DOWNLOAD_FAILED.
     */
    @SuppressWarnings("serial")
    public class DownloadCanceledException extends Exception {
        public DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when unzipping is cancelled or storage is inaccessible; doInBackground maps it to
     * EXTRACTION_FAILED.
     */
    @SuppressWarnings("serial")
    public class PrepareCanceledException extends Exception {
        public PrepareCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Wraps any failure while scaling a page image; doInBackground maps it to PAGE_SCALING_FAILED.
     */
    @SuppressWarnings("serial")
    public class PageScalingException extends Exception {
        public PageScalingException(String message) {
            super(message);
        }
    }

}
