/*
 * Immutable pair of a page number and its bitmap URI, created by Document.getPage; toString reuses
 * one builder and prints only the page number.
 */
package com.welderel.selrino.android.dom;

public class Page {
    private final String mUri;
    private final int mPageNumber;
    private final StringBuilder mStringBuilder = new StringBuilder();

    public Page(int pageNumber, String uri) {
        mUri = uri;
        mPageNumber = pageNumber;
    }

    public String getBitmapUri() {
        return mUri;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public String toString() {
        // Clearing first keeps text from earlier calls from piling up in the shared builder.
        mStringBuilder.delete(0, mStringBuilder.length());
        mStringBuilder.append("Page:{ bitmap ");
        mStringBuilder.append("} PageNr: ");
        mStringBuilder.append(mPageNumber);

        return mStringBuilder.toString();
    }
}
