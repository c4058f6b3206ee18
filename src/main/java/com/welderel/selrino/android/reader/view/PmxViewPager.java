/*
 * Paging is toggled by setPagingEnabled. While it is off, the pager neither intercepts nor
 * consumes touches, so events go straight to the child views. While it is on, touches behave as in
 * ViewPager, except that an IllegalArgumentException thrown during interception is swallowed.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@code ViewPager} subclass that makes it possible to disable scrolling
 * through the pages.
 */
public class PmxViewPager extends ViewPager {

    private boolean mIsPagingEnabled = true;

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mIsPagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.mIsPagingEnabled) {
            try {
                // A swallowed exception falls through to return false, so the child view keeps the
                // gesture.
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                /* ignore */
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean isEnabled) {
        this.mIsPagingEnabled = isEnabled;
    }

}
