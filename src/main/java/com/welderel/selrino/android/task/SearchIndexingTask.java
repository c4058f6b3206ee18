/*
 * Rebuilds the search index of one emag off the main thread. It first deletes the emag's existing
 * rows and then indexes its unzipped folder. On success it removes the preference flag whose key
 * joins a preview or emag prefix with the id, for example "emag_needs_search_indication42". The
 * callback fires after a successful run and after cancellation, but not when indexing reports
 * failure.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.welderel.selrino.android.SelriNoApplication;

/**
 * AsyncTask indexing the search words of an emag
 */
public class SearchIndexingTask extends AsyncTask<Void, Void, Boolean> {

    private final long mEmagId;
    private final String mUnzipFolder;
    private final boolean mIsPreviewEmag;
    private final Callback mCallback;

    public interface Callback {
        void onSearchIndexingFinished();
    }

    public SearchIndexingTask(long emagId, String unzipFolder, boolean isPreview, Callback callback) {
        mEmagId = emagId;
        mUnzipFolder = unzipFolder;
        mIsPreviewEmag = isPreview;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = SelriNoApplication.getApplicationInstance().getApplicationContext();
        SearchResultDatabaseHelper searchResultDatabaseHelper = new SearchResultDatabaseHelper(context);
        // delete old rows in search db
        searchResultDatabaseHelper.deleteRowsOfEmag(mEmagId);
        boolean success = searchResultDatabaseHelper.createAndInsertSearchResultInDb(mEmagId, mUnzipFolder);
        if (success) {
            // remove flag as now finished
            String toRemove = (mIsPreviewEmag ? "preview_needs_search_indication"
                    : "emag_needs_search_indication") + mEmagId;
            SelriNoApplication.getPreferences().remove(toRemove);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A failed run leaves the preference flag in place and does not notify the callback.
        if (success && mCallback != null) {
            mCallback.onSearchIndexingFinished();
        }

        super.onPostExecute(success);
    }

    @Override
    protected void onCancelled(Boolean result) {

        if (mCallback != null) {
            mCallback.onSearchIndexingFinished();
        }

        super.onCancelled(result);
    }

}
