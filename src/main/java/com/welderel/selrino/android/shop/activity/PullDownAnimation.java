/*
 * Animates a view's layout height over the given duration, either opening it toward mEndHeight
 * (PULL_DOWN) or shrinking it to zero and hiding it (PUSH_UP). Each frame, applyTransformation
 * writes a new height into the view's layout params and requests layout, and the last frame sets
 * the final height. setEndHeight has to be called before the animation runs, because mEndHeight
 * starts at 0 and a full pull-down would then stay at zero height.
 */
package com.welderel.selrino.android.shop.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PullDownAnimation extends Animation {
    public static final int PUSH_UP = 0;
    public static final int PULL_DOWN = 1;
    private final View mAnimatedView;
    private final int mStartHeight;
    private int mEndHeight;
    private final int mType;
    private final boolean mIsFullAnimation;

    /**
     * Constructor
     * Pass fullAnimation true to animate across the whole height between zero and the end height. Otherwise the
     * animation starts from the view's current height.
     */
    public PullDownAnimation(View view, int duration, int type, boolean fullAnimation) {
        setDuration(duration);
        mAnimatedView = view;
        // The start height is captured once here, so later changes to the view's height do not
        // affect PUSH_UP without full animation.
        mStartHeight = mAnimatedView.getLayoutParams().height;
        mIsFullAnimation = fullAnimation;

        mType = type;

        // A full pull-down collapses the view to zero and makes it visible first, so the growth
        // starts from nothing.
        if (mType == PULL_DOWN && fullAnimation) {
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {
            if (mType == PULL_DOWN) {
                if (mIsFullAnimation) {
                    mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
                } else if (interpolatedTime > 0.0f) {
                    // Each frame moves the current height toward the end height by the
                    // interpolated fraction of the gap; with a current height of 100, an end
                    // height of 300 and t = 0.5, the new height is 100 + 100 = 200.
                    mAnimatedView.getLayoutParams().height += (int) ((mEndHeight - mAnimatedView.getLayoutParams().height) * interpolatedTime);
                }
            } else {
                if (mIsFullAnimation) {
                    mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime);
                } else if (interpolatedTime > 0.0f) {
                    // Shrinks linearly from the captured start height; with a start of 200 and t =
                    // 0.25, the height becomes 150.
                    mAnimatedView.getLayoutParams().height = (int) (mStartHeight - (mStartHeight * interpolatedTime));
                }
            }

            mAnimatedView.requestLayout();
        } else {
            if (mType == PULL_DOWN) {
                mAnimatedView.getLayoutParams().height = mEndHeight;
                mAnimatedView.requestLayout();
            } else {
                // The view is collapsed and hidden, then its layout height is set back to
                // mEndHeight while it is gone, so a later constructor call reads that value as its
                // start height.
                mAnimatedView.getLayoutParams().height = 0;
                mAnimatedView.setVisibility(View.GONE);
                mAnimatedView.requestLayout();
                mAnimatedView.getLayoutParams().height = mEndHeight;
            }
        }
    }

    /**
     * Sets the expected end height of the view before animation
     * 
     * @param endHeight the view's end height
     */
    public void setEndHeight(int endHeight) {
        this.mEndHeight = endHeight;
    }

}
