/*
 * Pages through a document's pages with one PageFragment per screen item. In portrait each path is
 * its own item. In landscape the first page stands alone and the rest are paired into two-page
 * spreads, so getCount counts items while getSinglePagesCount counts page ids. getItem hands the
 * hotzone, gesture and interaction listeners to each fragment as it is created, so they must be
 * set before the pager asks for fragments. setPrimaryItem tracks the visible fragment.
 */
package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.ViewGroup;

import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.reader.view.HotzoneOverlayView;
import com.welderel.selrino.android.reader.view.PageFragment;

import java.util.ArrayList;

public class ReaderPageViewAdapter extends FixedFragmentStatePagerAdapter {
    private final ArrayList<PageInfo> mPages;
    /**
     * Indexed in step with paths; it needs at least as many entries as paths, or createPageInfos
     * throws.
     */
    private final Long[] mPageIds;
    private final String mEmagUri;
    private final Context mContext;

    private HotzoneOverlayView.OnHotzoneClickListener mHotzoneClickListener;
    private GestureDetector mGestureDetector;

    private PageFragment mCurrentFragment;

    private OnInteractionChangedListener mOnInteractionChangedListener;

    public final class PageInfo {
        private final String mTag;
        private final Class<?> mClss;
        private final Bundle mArgs;

        PageInfo(String tag, Class<?> clss, Bundle args) {
            mTag = tag;
            mClss = clss;
            mArgs = args;
        }

        @Override
        public String toString() {
            StringBuilder string = new StringBuilder();
            // StringBuilder appends a missing path as the text null.
            string.append(mArgs.get("prime_path")).append(
                    mArgs.get("second_path"));
            return string.toString();
        }
    }

    public ReaderPageViewAdapter(FragmentManager fm, Context context, String[] paths,
            Long[] pageIds, String emagUri, int orientation) {
        super(fm);
        mContext = context;
        mPages = new ArrayList<ReaderPageViewAdapter.PageInfo>();

        mPageIds = pageIds;
        mEmagUri = emagUri;

        createPageInfos(paths, orientation);

    }

    private void createPageInfos(String[] paths, int orientation) {
        // Landscape trace for 5 paths: i=0 adds page 0 alone and sets i to -1, so the loop step
        // brings it to 1. Then i=1 pairs pages 1 and 2, i=3 pairs 3 and 4, and i=5 ends the loop,
        // giving 3 items. With 4 paths, i=3 is the last index, so page 3 stands alone.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Add the first page as single page
            for (int i = 0; i < paths.length; i += 2) {
                if (i == 0) {
                    // The first page goes into the second slot, with a null first path and id 0.
                    addPageInfo(null, paths[i], 0, mPageIds[i]);
                    // We are saving two pages at a time, so set i to -1 in
                    // order to display the item at position 0
                    // and than start with i=1
                    i = -1;
                } else {
                    if (i == paths.length - 1) {
                        addPageInfo(paths[i], null, mPageIds[i], 0);
                    } else {
                        addPageInfo(paths[i], paths[i + 1], mPageIds[i], mPageIds[i + 1]);
                    }
                }
            }

        } else {
            int i = 0;
            for (String path : paths) {
                // Portrait: one item per path, with the second slot empty and id 0.
                addPageInfo(path, null, mPageIds[i++], 0);
            }
        }
    }

    private void addPageInfo(String firstPage, String secondPage, long firstPageID,
            long secondPageID) {
        Bundle b = new Bundle();
        b.putString("prime_path", firstPage);
        b.putString("second_path", secondPage);
        b.putString("page_uri", mEmagUri);
        b.putLong("prime_page_id", firstPageID);
        b.putLong("second_page_id", secondPageID);
        // The first path becomes the tag, so the tag is null for the opening landscape item.
        mPages.add(new PageInfo(firstPage, PageFragment.class, b));
    }

    @Override
    public Fragment getItem(int position) {
        PageInfo info = mPages.get(position);

        PageFragment frag = (PageFragment) PageFragment.instantiate(mContext, info.mClss.getName(),
                info.mArgs);

        frag.setOnHotzoneClickListener(mHotzoneClickListener);
        frag.setGestureDetector(mGestureDetector);
        frag.setOnInteractionChangedListener(mOnInteractionChangedListener);

        return frag;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final PageFragment frag = (PageFragment) object;
        // The fragment's clearFragment runs before the base class destroys the item.
        frag.clearFragment();
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Recorded before the base call; getCurrentFragment returns this value, which is null
        // until the first call.
        mCurrentFragment = (PageFragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public int getSinglePagesCount() {
        // Counts single pages, which in landscape is more than getCount, e.g. 5 ids against 3
        // items.
        return mPageIds.length;
    }

    public PageFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void setOnHotzoneClickListener(HotzoneOverlayView.OnHotzoneClickListener listener) {
        // Like the other setters, this only reaches fragments that getItem creates afterwards.
        this.mHotzoneClickListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setOnInteractionChangedListener(
            OnInteractionChangedListener onInteractionChangedListener) {
        mOnInteractionChangedListener = onInteractionChangedListener;
    }

}
