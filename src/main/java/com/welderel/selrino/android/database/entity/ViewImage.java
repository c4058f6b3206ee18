/*
 * Holds the image path and identifiers of one image on a page.
 */
package com.welderel.selrino.android.database.entity;

public class ViewImage {

    public String mImagePath;
    public long mResourceId;
    public int mPageId;
    public int mPageIndex;

}
