package com.welderel.selrino.android.task;

import android.os.AsyncTask;

/**
 * Common interface the download manager uses to start, stop and identify queued downloads.
 */
public interface IDownloadTask {
	
	/**
	 * To start the downloading process
	 */
	public void startDownload();
	
	/**
	 * To stop the downloading process
	 */
	public boolean stopDownload();

	/**
	 * Method to get the current download status.
	 * 
	 * @return the download status
	 */
	public AsyncTask.Status getStatus();

	/**
	 * 
	 * @return the id of the issue that is downloaded
	 */
	public long getDownloadId();
}
