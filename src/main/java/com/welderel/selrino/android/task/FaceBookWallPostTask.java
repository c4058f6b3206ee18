/*
 * Posts a bundle of request parameters through the Facebook SDK on a background thread while a
 * progress dialog is shown. It then dismisses the dialog and shows a toast with the outcome.
 */
package com.welderel.selrino.android.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;

public class FaceBookWallPostTask extends AsyncTask<Bundle, Void, Integer> {

	private static final String LOG_TAG = FaceBookWallPostTask.class.getSimpleName();

	private static final int FAIL = 0;
	private static final int SUCCESS = 1;

	private static final String FACEBOOK_PARAM_MESSAGE = "message";
	private static final String FACEBOOK_PARAM_PICTURE = "picture";

	private ProgressDialog mProgressDialog;

	private final Context mContext;

	private final Facebook mFacebook;

	public FaceBookWallPostTask(Context context, Facebook facebook) {
		this.mContext = context;
		this.mFacebook = facebook;

	}

	@Override
	protected void onPreExecute() {
		// Created on the UI thread before doInBackground runs; onPostExecute dismisses it, so it
		// depends on this having run first.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("Posting Picture & Message on Facebook...");
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(Bundle... param) {
		int result = FAIL;
		try {
			// Only the first bundle is used; the outer catch covers a call with no bundle, where
			// this index throws.
			Bundle params = param[0];

			try {
				mFacebook.request(null, params, "POST");
				result = SUCCESS;
			} catch (Exception e) {
				result = FAIL;
				Log.e(LOG_TAG, "Error at posting on facebook wall: " + e.getMessage(), e);
			}

		} catch (Exception e) {
			result = FAIL;
			Log.e(LOG_TAG, "Error at posting on facebook wall: " + e.getMessage(), e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		mProgressDialog.dismiss();

		if (result == SUCCESS) {
			Toast.makeText(mContext, "WallPost Successfully Done", Toast.LENGTH_SHORT).show();
		} else {
			// Result can only be FAIL here, so the toast always shows 0.
			Toast.makeText(mContext, "Failed to post \n " + result, Toast.LENGTH_SHORT).show();
		}
	}
}
