package com.welderel.selrino.android.reader.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This class is for gesture which need subclass implementation.
 *
 */
public abstract class PmxGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_MIN_DISTANCE = 60;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100; // power of gesture.

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // GestureDetector can hand a null start event, so both events are checked before reading
        // coordinates.
        if (e1 == null || e2 == null) {
            return false;
        }

        // Upward fling: start lies more than 60 px below the end and vertical speed exceeds 100
        // px/s in either direction.
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            onBottomToTop();
            return true;
        }

        // Downward case is checked only after the upward one fails; horizontal movement is never
        // considered.
        if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            onTopToBottom();
            return true;
        }
        return false;
    }

    /**
     * Fire when user done gesture with bottom to top.
     */
    public void onBottomToTop() {}

    /**
     * Fire when user done gesture with top to bottom.
     */
    public void onTopToBottom() {}
}
