package com.welderel.selrino.android.reader.listener;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * A no-op base class, so listeners only override the callbacks they need.
 */
public class PmxAnimationListener implements AnimationListener {

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // NOTHING
    }

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
        // NOTHING
    }

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // NOTHING
    }
}
