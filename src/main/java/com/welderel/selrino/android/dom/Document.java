/*
 * Models a paged document whose page URIs and page ids are read from the application's database
 * adapter the first time it is opened. DocumentFactory sets mId and mRootFolder, then open loads
 * the content once, and later calls to open do nothing. Page accessors index into mPageUris by
 * position. Image paths are built from the root folder, then "generated/", then the file name of
 * the page URI. The current page number is kept apart from the loaded content and clamped at zero.
 */
package com.welderel.selrino.android.dom;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.internal.Emag;

import java.util.Arrays;

public class Document {
    private static final String LOG_TAG = "Document";

    public long mId;
    public String mRootFolder;
    public String[] mPageUris;
	public Long[] mPageIds;

    /**
     * Guards open so that the database is read at most once per instance.
     */
    private boolean mOpen = false;
    private int mCurrentPageNumber = 0;

    protected void _open(SQLiteDatabase db) {
        getContent(db);
    }

    private void getContent(SQLiteDatabase db) {
        // If either lookup throws, mPageUris is reset to null, which makes pageExists return
        // false; mPageIds keeps whatever it held before the failure.
        try {
        	mPageUris = SelriNoApplication.getDatabaseAdapter().getPagesUri(db, mRootFolder);
			mPageIds = SelriNoApplication.getDatabaseAdapter().getPageIds(db);
        } catch(Exception e) {
        	mPageUris = null;
        	Log.e(LOG_TAG, "[Error in getContent()]", e);
        }
    }

    /* Return pdf title name */
    public String getTitleName() {
    	String titleName;
    	// Ids up to 2 get a fixed title without a database lookup. For example, mId 2 gives
    	// "help_emag", while mId 5 looks up its Emag row and yields "" if there is none.
    	if (mId <= 2) {
    		titleName = "help_emag";
    	} else {
        	Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(mId);    	
        	titleName = emag == null ? "" : emag.titleName;    		
    	}
    	return titleName;
    }
    
    public Page getPage(int pageNumber) {
        return new Page(pageNumber, mPageUris[pageNumber]);
    }

    /**
     * Gets the current page.
     * 
     * @return The page at the current page number.
     */
    public Page getCurrentPage() {
        return getPage(mCurrentPageNumber);
    }

    public long getPageId(int pagePosition) {
			// Returns 0 when ids were not loaded or the position is past the end of the array.
			return mPageIds != null && pagePosition < mPageIds.length ? mPageIds[pagePosition] : 0;
    }

	public int getPagePosition(long pageId) {
			// indexOf compares the boxed Long values with equals, so it returns -1 when no page
			// has that id.
			return Arrays.asList(mPageIds).indexOf(pageId);
	}

    public String getSmallPageImagePath() {
    	String uri = null;
    	// When the current page number is at or past the array length, the entry before it is
    	// used; e.g. with 3 URIs and page number 3 it takes index 2.
    	if (mCurrentPageNumber < mPageUris.length) {
    		uri = mPageUris[mCurrentPageNumber];
    	} else {
    		uri = mPageUris[mCurrentPageNumber-1];
    	}
    	// Keeps only the text after the last slash, so "a/b/p1.jpg" becomes mRootFolder +
    	// "generated/p1.jpg". A URI without a slash is kept whole, because lastIndexOf returns -1
    	// and substring(0) returns everything.
    	int slash = uri.lastIndexOf("/");
    	uri = uri.substring(slash + 1);
		return mRootFolder + "generated/" + uri;
	}
    public String getPageImagePath(int position) {
    	String uri = mPageUris[position] ;
    	int slash = uri.lastIndexOf("/");
    	uri = uri.substring(slash + 1);
		return mRootFolder + "generated/" + uri;
	}

    public void open(SQLiteDatabase db) {    
        if (!mOpen) {
            _open(db);
            mOpen = true;
        }
    }

    public boolean pageExists(int pageNumber) {
        return (mPageUris == null) ? false : (pageNumber >= 0 && pageNumber <= mPageUris.length);
    }

    public void setCurrentPageNumber(int pageNumber) {
        // Negative numbers are clamped to 0; no upper bound is applied here.
        if (pageNumber < 0) {
            pageNumber = 0;
        }
        mCurrentPageNumber = pageNumber;
    }

    public int getCurrentPageNumber() {
        return mCurrentPageNumber;
    }
}
