package com.welderel.selrino.android.task;

import com.welderel.selrino.android.jsonentity.ServerError;

/**
 * Receives the results of the login, logout and register operations.
 */
public interface ILoginHelperCallback {

	/**
	 * callback implemented to get callback after post login operation completed. 
	 * 
	 * @param refreshIss
	 *            the flag to refresh the issue list from server.
	 * @param error
	 *            the error if any error occurred.
	 */
	public void onPostLogin(boolean refreshIss,final ServerError error);
	
	/**
	 * Called once logout has finished, with a flag describing the outcome.
	 */
	public void onPostLogout(boolean logout);
	
	/**
	 * The flag says whether the issue list should be refreshed after registering.
	 */
	public void onPostRegister(boolean refreshIssue);	
}
