/*
 * Downloads a cover image over HTTP, passing each read chunk through a decryption helper and
 * writing it to a file named after the id plus ".png" in a folder under the application's storage
 * path. The download manager starts the task through startDownload and is told through
 * downloadFinished when each attempt ends. A failed attempt deletes the partial file and queues a
 * fresh task with a raised retry count. Success, or running out of retries, gives the optional
 * callback the file path, while a file already present at full length only ends the task.
 */
package com.welderel.selrino.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class DownloadEditionCoverTask extends AsyncTask<String, Void, Integer> implements IDownloadTask {

	private static final String LOG_TAG = "DownloadEditionCoverTask";

	/**
	 * the URL of the cover image and the id used as its file name
	 */
	private final String mUrl;
	private final String mId;

	/**
	 * the number of download attempts made so far
	 */
	private int mRetries;

	/**
	 * name of the folder to download into
	 */
	private final String mFolder;

	/**
	 * Set just before the output file is opened, so it stays null when an attempt ends earlier or
	 * finds the file already complete.
	 */
	private File mDownloadedFile;

	private Callback mCallback;

	/**
	 * Result codes from doInBackground; ALREADY_DONE reaches the default branch in onPostExecute,
	 * so it neither retries nor notifies the callback.
	 */
	public final int FAIL = 0;
	public final int SUCCESS = 1;
	public final int ALREADY_DONE = -1;

	/**
	 * Lets a retry carry the attempt count forward; the public constructors start at zero.
	 */
	private DownloadEditionCoverTask(final String url, final String id, final String folder, final int retries) {
		mUrl = url;
		mId = id;
		mRetries = retries;
		mFolder = folder;
	}

	public DownloadEditionCoverTask(final String url, final String id, final String folder) {
		this(url, id, folder, 0);
	}

	public DownloadEditionCoverTask(final String url, final String id, final String folder, final Callback callback) {
		this(url, id, folder, 0);
		mCallback = callback;
	}

	/**
	 * params[0] is the URL and params[1] the id used as file name, in the order startDownload
	 * passes them.
	 */
	protected Integer doInBackground(String... params) {
		Integer result = FAIL;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			HttpURLConnection connection;
			String downloadFolderPath;
			String completePhotoName;
			int fileLength = 0;
			if (FileHelper.ensureSdcardAccess()) {
				downloadFolderPath = FileHelper.getFullPath(mFolder);
				FileHelper.createDirectory(downloadFolderPath);
				completePhotoName = params[1] + ".png";
				Log.d(LOG_TAG, "downloading cover image: " + params[0]);
				if (FileHelper.ensureSdcardAccess()) {
					final URL url = new URL(params[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					fileLength = connection.getContentLength();
					final File downloadedFile = new File(downloadFolderPath, completePhotoName);
					/**
					 * If the file already exists and the length is correct then
					 * the download is considered finished.
					 */

					if (downloadedFile.exists()) {
						// A file whose length matches the reported content length ends the task
						// early; the finally block still closes streams, but the cleanup after it
						// is not reached.
						if (fileLength == downloadedFile.length()) {
							return ALREADY_DONE;
						} else {
							// If file already exists but is incomplete then
							// delete it
							if (downloadedFile.canWrite()) {
								downloadedFile.delete();
							}
						}
					}

					mDownloadedFile = new File(downloadFolderPath, completePhotoName);

					output = new FileOutputStream(mDownloadedFile);
					input = new BufferedInputStream(connection.getInputStream(), 8192);
					final byte[] data = new byte[1024];
					int count = 0;
					while ((count = input.read(data)) > 0) {
						byte[] decryptedBuffer = EncryptionHelper.decryptByteArray(data);
						output.write(decryptedBuffer, 0, count);
					}
					output.flush();
					connection.disconnect();
					// Success needs the written length to equal a non-zero content length, so an
					// unknown length of -1 or an empty response counts as a failure.
					if (mDownloadedFile.length() == fileLength && fileLength != 0) {
						result = SUCCESS;
					} else {
						result = FAIL;
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			result = FAIL;
		} catch (IOException e) {
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			result = FAIL;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (final IOException e) {
				Log.e(LOG_TAG, "IOException", e);
			}
		}
		/**
		 * If the download failed due to errors remove the partly downloaded
		 * photo's additionally.
		 */
		if (result == 0) {
			// Reached on every FAIL, including caught exceptions, to delete whatever part of the
			// cover was written; 0 is the FAIL code.
			final String downloadFolderPath = FileHelper.getFullPath(mFolder);
			File downloadFolder = new File(downloadFolderPath);
			if (downloadFolder.exists()) {
				File coverFile = new File(downloadFolder, params[1] + ".png");
				if (coverFile.exists()) {
					coverFile.delete();
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		switch (result) {
		case FAIL:
			// From a first task at 0, failures raise the count to 1, 2, 3 and 4, each queuing a
			// retry; the fifth failure reaches 5 and stops, making five attempts in all.
			mRetries++;
			if (mRetries < 5) {
				final DownloadEditionCoverTask retryTask = new DownloadEditionCoverTask(mUrl, mId, mFolder, mRetries);
				retryTask.mCallback = mCallback;
				// A new task is queued because an AsyncTask can be executed only once.
				DownloadManager.getInstance().addHighPrioDownload(retryTask);
				break;
			}
			// retries exhausted: fall through and notify the callback
		case SUCCESS:
			if (mCallback != null) {
				mCallback.onCoverDownloadFinished(mDownloadedFile.getAbsolutePath());
			}
			break;
		default:
			break;
		}
		// Runs for every result, including attempts that queued a retry.
		DownloadManager.getInstance().downloadFinished(DownloadEditionCoverTask.this);

	}

	@Override
	public void startDownload() {
		this.execute(mUrl, mId);
	}

	@Override
	public boolean stopDownload() {
		return false;
	}

	@Override
	public long getDownloadId() {
		// Long.valueOf parses the id, so a non-numeric id throws NumberFormatException.
		return Long.valueOf(mId);
	}

	public interface Callback {
		public void onCoverDownloadFinished(final String path);
	}
}
