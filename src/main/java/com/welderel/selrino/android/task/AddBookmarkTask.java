/*
 * Inserts a bookmark into the application database on a background thread and, if given, saves a
 * thumbnail on disk named after the new row id. Back on the UI thread it hides the application's
 * UI blocker and reports success to an optional callback.
 */
package com.welderel.selrino.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.FileHelper;

public class AddBookmarkTask extends AsyncTask<Void, Void, Boolean> {

	private final Bookmark mBookmark;

	private final Callback mCallBack;

	private final Bitmap mThumbnailBitmap;

	/**
	 * A Listener to listen when the task was finished.
	 * 
	 */
	public interface Callback {
		public void bookmarkAddingFinished(boolean success);
	}

	public AddBookmarkTask(Bookmark bookmark, Bitmap thumbnailBitmap, Callback callBack) {
		mBookmark = bookmark;
		mThumbnailBitmap = thumbnailBitmap;
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		long result = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
		// Only a positive insert result counts as success, so the thumbnail is written only for a
		// stored bookmark; a null bitmap is skipped.
		if (result > 0 && mThumbnailBitmap != null) {
			FileHelper.saveBitmapOnDisk(String.valueOf(result), FileHelper.getFullPath(Constants.BOOKMARK_FOLDER), mThumbnailBitmap, 200);
		}
		return result > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
		if (mCallBack != null) {
			mCallBack.bookmarkAddingFinished(result);
		}
		super.onPostExecute(result);
	}
}
