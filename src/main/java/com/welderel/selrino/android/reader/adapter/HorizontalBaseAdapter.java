/*
 * Common base for the horizontal strip adapters: it holds a fallback cell height, the kind of
 * content the adapter serves, and a switch callers can use to turn thumbnail loading off.
 */
package com.welderel.selrino.android.reader.adapter;

import android.widget.BaseAdapter;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.reader.view.HorizontalListView;

import java.util.ArrayList;

public abstract class HorizontalBaseAdapter extends BaseAdapter {

    /**
     * Fallback height of 250 density-independent pixels in screen pixels, used while the parent
     * has no height yet; at density 2.0 this is 500 px.
     */
    protected static final int LISTVIEW_HEIGHT = (int)(250 * SelriNoApplication.getDisplayMetrics().density);
    public HorizontalListView.AdapterType mAdapterType;
    /**
     * Of the adapters shown, only the page adapter reads this flag.
     */
    protected boolean mShouldLoadImage = true;

    public abstract void setResultList(ArrayList<?> resultList);

    public abstract void setItemHighlighted(int position);

    public void setShouldLoadImage(boolean shouldLoadImage){
        mShouldLoadImage = shouldLoadImage;
    }
}
