package com.welderel.selrino.android.task;

/**
 * Callbacks run before a task starts and after it ends, including when it was cancelled.
 */
public interface IAsyncTaskCallback {

	/**
	 * To execute some work before start performing the task (like for instance
	 * initializing the UI)
	 */
	public void preTask();

	/**
	 * To execute some work after the task is done.
	 */
	public void postTaskFinished(final Boolean result, boolean canceled);
}
