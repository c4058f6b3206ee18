/*
 * Downloads a points-of-interest zip from a URI into downloads/poi.zip on external storage and
 * extracts it into content/poi/, recording each stage through the database adapter's poi status.
 * doInBackground resumes a partial file with an HTTP Range request when the local file is shorter
 * than the length the server reports. It then extracts the entries and refuses any whose canonical
 * path leaves the target folder. On success onPostExecute deletes the zip; on failure it queues a
 * fresh task that keeps the same file and an incremented retry count. Cancellation is polled per
 * read buffer and per zip entry, and a cancelled run ends in cancelCleanup.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.client.ClientProtocolException;

public class PreparePoiTask extends AsyncTask<Void, Integer, Integer> implements IDownloadTask {

    private static final String LOG_TAG = "PreparePoiTask";
    /**
     * Result codes returned by doInBackground and compared in onPostExecute and in the finally
     * block.
     */
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    public static final int CANCELED = 2;
    /**
     * Stored in mErrorCode so onPostExecute knows which stage failed; mErrorCode stays -1 when
     * neither stage failed.
     */
    private static final int ERROR_CODE_DOWNLOAD_FAILED = 0;
    private static final int ERROR_CODE_EXTRACTION_FAILED = 1;

    /**
     * Null on a first attempt and set in doInBackground; it is handed to the retry task so a
     * partly downloaded file can be resumed.
     */
    private File mDownloadedFile;
    private final String mUri;
    /**
     * Number of failed attempts so far; onPostExecute increments it and requeues only while it
     * stays below 5.
     */
    private int mRetries;
    private int mErrorCode = -1;
    public Context mContext = SelriNoApplication.getApplicationInstance().getApplicationContext();

    public PreparePoiTask(String uri, int retries) {
        mUri = uri;
        mRetries = retries;
        // The status is written as soon as a task is built, including the retry tasks built in
        // onPostExecute, before execute() is ever called.
        SelriNoApplication.getDatabaseAdapter().updatePoiStatus(4);
    }

    /**
     * Used only when requeuing, so the new task resumes into the file the failed one left behind.
     */
    private PreparePoiTask(String uri, File previousDownloadedFile, int retries) {
        this(uri, retries);
        mDownloadedFile = previousDownloadedFile;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer result = FAIL;
        FileOutputStream fos = null;
        InputStream input = null;
        try {
            // Without storage access the task returns SUCCESS with status 3, so onPostExecute
            // takes the success path and no retry is queued.
            if (!FileHelper.ensureSdcardAccess()) {
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(3);
                result = SUCCESS;
                return result;
            }

            try {
                Log.v("PreparePoiTask", "Start downloading poi...");
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(1);

                // Ensure download directory, file and stream
                FileHelper.createDirectory(FileHelper.getFullPath("downloads/"));
                // Only a first attempt picks the default name; a retry keeps the previous task's
                // file.
                if (mDownloadedFile == null) {
                    mDownloadedFile = new File(FileHelper.getFullPath("downloads/"), "poi.zip");
                }
                // Download file
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(mUri).openConnection();
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.connect();

                int fileLengthFull = urlConnection.getContentLength();
                int fileLengthDownloaded = (int) FileHelper.getFileLength(mDownloadedFile.getPath());

                // Example: local 400 bytes and server 1000 means reconnecting with "bytes=400-"
                // and appending. Local 0, local 1200, or a server length of -1 means rewriting
                // from byte 0. Equal lengths skip the download and go straight to extraction.
                if (fileLengthDownloaded != fileLengthFull) {
                    if (fileLengthDownloaded > 0 && fileLengthFull > fileLengthDownloaded) {
                        // resume broken download
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) new URL(mUri).openConnection();
                        urlConnection.setRequestProperty("Range", "bytes=" + fileLengthDownloaded + "-");
                        urlConnection.setConnectTimeout(10 * 1000);
                        urlConnection.connect();

                        // append to old file, not truncate 
                        fos = new FileOutputStream(mDownloadedFile, true);
                    } else {
                        // reload from start
                        fos = new FileOutputStream(mDownloadedFile);
                    }
                    input = urlConnection.getInputStream();

                    // Copies in 1 KB chunks and checks for cancellation after each read, so after
                    // cancel() at most one more buffer is read before the loop stops.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (isCancelled()) {
                            SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                            // in case of cancellation
                            urlConnection.disconnect();
                            // Setting result before returning lets the finally block see CANCELED
                            // and run cancelCleanup.
                            result = CANCELED;
                            return result;
                        }
                        fos.write(data, 0, count);
                    }
                }
                // Disconnect
                urlConnection.disconnect();
            } catch (Exception e) {
                // if there has been an Exception, the finally block at the
                // end of this method will make sure that the streams have been
                // closed. The calling Thread will detect the currently
                // broken state through one of the logged states and will
                // retry the download later on if necessary
                Log.e(LOG_TAG, "Error downloading poi", e);
                // Any failure in the download stage ends here, including a failed connect, read or
                // write. The partial file is kept so the retry can resume it.
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
                return FAIL;
            }

            try {
                Log.v(LOG_TAG, "Extracting poi zip...");
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(2);

                // Initialize the folder to host the file extraction
                String unzipFolder = FileHelper.getFullPath("content/poi/");
                // Extract  Uncompress zip file into content/poi

                ZipFile zipFile = new ZipFile(mDownloadedFile);

                Enumeration<?> zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements()) {
                    if (isCancelled()) {
                        zipFile.close();
                        SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                        // in case of cancellation
                        result = CANCELED;
                        return result;
                    }
                    ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                    // Every entry is checked before it is written. One entry outside the folder
                    // aborts the whole extraction as a ZipException, and the entries already
                    // extracted stay on disk.
                    if (!isInsideFolder(unzipFolder, zipEntry)) {
                        zipFile.close();
                        throw new ZipException("Entry outside target folder: " + zipEntry.getName());
                    }
                    ZipHelper.uncompressEntry(zipFile, zipEntry, unzipFolder);
                }
                zipFile.close();

            } catch (ZipException ze) {
                // ZipException is caught before IOException because it is a subclass. All three
                // handlers set the same status and error code.
                Log.e(LOG_TAG, "Unzip failed. Corrupt zip file?", ze);
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                return FAIL;
            } catch (ClientProtocolException cpe) {
                Log.e(LOG_TAG, "ClientProtocolException", cpe);
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                return FAIL;
            } catch (IOException io) {
                Log.e(LOG_TAG, "IOException", io);
                SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
                mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                return FAIL;
            }
            // Process was completed successfully
            SelriNoApplication.getDatabaseAdapter().updatePoiStatus(3);
            result = SUCCESS;
            return result;
        } finally {
            // If an Exception happened, some reading Streams have been opened
            // and will have to be closed. Otherwise the Handle to the local
            // zip file will not be released.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
            }
            // remove partially downloaded and extracted files on cancellation
            if (result == CANCELED) {
                // Runs after the streams are closed, so the file being deleted is no longer held
                // open.
                cancelCleanup();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.i(LOG_TAG, "::onPostExecute::");

        // On success the fixed downloads/poi.zip path is deleted, which is the file a first
        // attempt writes to.
        if (result == SUCCESS && mContext != null) {
            String zipFilePath = FileHelper.getFullPath("downloads/poi.zip");
            if (FileHelper.exists(zipFilePath) == 1) {
                if (FileHelper.deleteFile(new File(zipFilePath), true)) {
                    Log.d(LOG_TAG, "File successfully deleted.");
                } else {
                    Log.d(LOG_TAG, "File could not be deleted.");
                }
            }
        } else {
            // Only logs the failing stage; an mErrorCode of -1 logs nothing.
            if (mErrorCode == ERROR_CODE_DOWNLOAD_FAILED) {
                Log.e(LOG_TAG, mContext.getString(R.string.error_download_failed));
            } else if (mErrorCode == ERROR_CODE_EXTRACTION_FAILED) {
                Log.e(LOG_TAG, mContext.getString(R.string.error_zip_extraction_failed));
            }

            // Example: a task built with 0 retries fails, becomes 1 and is requeued; the run built
            // with 4 fails, becomes 5 and is not. Starting from 0, this allows five runs in total.
            if (++mRetries < 5) {
                DownloadManager.getInstance().reAddLowPrioDownload(-1,
                        new PreparePoiTask(this.mUri, this.mDownloadedFile, this.mRetries));
            }
        }

        // Reached for success and failure alike. After cancel(), AsyncTask calls onCancelled
        // instead of this method, so a cancelled task does not get here.
        DownloadManager.getInstance().downloadFinished(this);
        BroadcastHelper.updateUI();
    }

    @Override
    public void startDownload() {
        // Avoids calling execute() on a task that is already running.
        if (!getStatus().equals(Status.RUNNING)) {
            execute();
        }
    }

    @Override
    public boolean stopDownload() {
        boolean wasRunning = false;
        Log.d(LOG_TAG, "::stopDownload:: ");
        switch (getStatus()) {
        case FINISHED:
            break;
        // A pending task never enters doInBackground, so its finally block cannot clean up; the
        // files are removed here instead.
        case PENDING:
            cancel(false);
            cancelCleanup();
            break;
        case RUNNING:
            // cancel does not cancel the doInBackground process,
            // check regularly for this cancellation in the Method's
            // processing code.
            cancel(false);
            // For a running task, cleanup happens in doInBackground's finally block once the loop
            // sees isCancelled().
            wasRunning = true;
            break;
        default:
            break;
        }
        // True only when the task was running, meaning doInBackground may still be finishing its
        // current step.
        return wasRunning;
    }

    @Override
    public long getDownloadId() {
        // Constant -1, the same value passed to reAddLowPrioDownload when requeuing.
        return -1;
    }

    protected void cancelCleanup() {
        // Deletes the download file; the content/poi/ folder is removed only when
        // FileHelper.exists reports -1 for it.
        if (mDownloadedFile != null && mDownloadedFile.exists()) {
            mDownloadedFile.delete();
        }
        File folder = new File(FileHelper.getFullPath("content/poi/"));
        if (FileHelper.exists(folder.getPath()) == -1) {
            FileHelper.deleteFile(folder, true);
        }
    }

    @Override
    protected void onCancelled() {
        // Adds nothing to the base behaviour; for a running task, cleanup after cancellation is
        // done in doInBackground.
        super.onCancelled();
    }

    private static boolean isInsideFolder(String folder, ZipEntry entry) throws IOException {
        // Canonical paths resolve ".." segments before comparing. Example: with base
        // /sd/content/poi, entry "../x" gives /sd/content/x and is rejected, while "img/a.png"
        // gives /sd/content/poi/img/a.png and passes.
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, entry.getName()).getCanonicalFile();
        // Appending the separator stops a sibling such as /sd/content/poi2 from passing a plain
        // prefix test against /sd/content/poi.
        return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
    }

}
