/*
 * Shows a page's hotzones as a timed overlay above a one- or two-page image spread and routes taps
 * on them to a listener. setHotzones loads the hotzones for both page ids from the database on a
 * background task, which fills the left and right lists on the UI thread. Scale, matrix and the
 * right-page offset are pushed into each hotzone by the setter methods. startAnimation chooses
 * between drawing every eligible hotzone and drawing only one resource's hotzones, then plays an
 * animation whose start makes the view visible and whose end hides it again.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;

import java.util.ArrayList;

// TODO refactor view, set matrix instead of scale.
public class HotzoneOverlayView extends View implements Animation.AnimationListener {

    /**
     * Passed to startAnimation to mean that no single resource is selected, so every eligible
     * hotzone is drawn.
     */
    public static final long ALL_HOTZONES = -1;

    private long mPrimePageId;
    private long mSecondPageId;
    private float mOriginalScale;
    private float mOriginalWidth;

    private long mSearchResultResourceId;

    private ArrayList<ViewHotzone> mLeftHotzones;
    private ArrayList<ViewHotzone> mRightHotzones;
    private final ArrayList<Long> mSearchResultIds;

    private boolean mIsSearchResultAnimation;

    private OnHotzoneClickListener mHotzoneClickListener;

    private final AnimationSet mAnimation;

    public HotzoneOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchResultIds = new ArrayList<Long>();
        mLeftHotzones = new ArrayList<ViewHotzone>();
        mRightHotzones = new ArrayList<ViewHotzone>();
        mIsSearchResultAnimation = false;

        // Loads the show animation, then delays the set's second animation by the configured
        // duration; Long.valueOf throws NumberFormatException if that string is not a whole
        // number.
        mAnimation =
                (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.hotzones_show);
        final long hotzoneShowDuration =
                Long.valueOf(SelriNoApplication.getStringValue("hotzone_show_duration"));
        mAnimation.getAnimations().get(1).setStartOffset(hotzoneShowDuration);
        mAnimation.setAnimationListener(this);
    }

    public void setOnHotzoneClickListener(OnHotzoneClickListener listener) {
        mHotzoneClickListener = listener;
    }

    public void setHotzones(String pageUri, long primePageId, long secondPageId) {
        mPrimePageId = primePageId;
        mSecondPageId = secondPageId;
        new HotzoneTask().execute(primePageId, secondPageId);
    }

    private void drawAllHotzones(Canvas canvas) {
        drawHotzones(canvas, mLeftHotzones);
        drawHotzones(canvas, mRightHotzones);
    }

    /**
     * In search mode only hotzones whose resource id matches the selected one are drawn, and the
     * eligibility filter is bypassed; otherwise every hotzone that passes isHotzoneToDraw is
     * drawn.
     */
    private void drawHotzones(final Canvas canvas, ArrayList<ViewHotzone> hotzones) {
        for (ViewHotzone hotzone : hotzones) {
            if ((mSearchResultResourceId == hotzone.mResourceId) && mIsSearchResultAnimation) {
                hotzone.draw(canvas, mIsSearchResultAnimation);
            }
            else if (!mIsSearchResultAnimation && isHotzoneToDraw(hotzone)) {
                hotzone.draw(canvas, mIsSearchResultAnimation);
            }
        }
    }

    /**
     * Hotzones without a widget type are judged by their old type code, and 1 and 3 are hidden.
     * TEXT and IMAGE widgets are drawn only when they have an icon. Every other case is drawn.
     */
    private boolean isHotzoneToDraw(ViewHotzone viewHotzone) {
        boolean toDraw = true;

        if (viewHotzone.mWidgetType == null) {
            switch (viewHotzone.mOldWidgetType) {
                case 1:
                case 3:
                    toDraw = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (viewHotzone.mWidgetType) {
                case TEXT:
                case IMAGE:
                    toDraw = viewHotzone.mWidgetIcon != null;
                    break;
                default:
                    break;
            }
        }
        return toDraw;
    }
    
    /**
     * Only hotzones already in the lists receive the matrix; lists loaded later by HotzoneTask
     * replace them with new objects.
     */
    public void setHotzoneMatrix(final Matrix matrix) {
        // TODO this needs to be refactored.
        for (ViewHotzone hotzone : mLeftHotzones) {
            hotzone.setMatrix(matrix);
        }
        for (ViewHotzone hotzone : mRightHotzones) {
            hotzone.setMatrix(matrix);
        }
    }
    
    /**
     * Left hotzones are tested before right ones, and only the first hit is reported, so
     * overlapping zones resolve to the left page. A hit is consumed even when no listener is set.
     */
    public void checkHotzoneOnClick(final MotionEvent e) {
        for (ViewHotzone hotzone : mLeftHotzones) {
            if (hotzone.isClicked((int) e.getX(), (int) e.getY())) {
                if (mHotzoneClickListener != null) {
                    mHotzoneClickListener.onHotzoneClicked(hotzone);
                }
                return;
            }
        }
        for (ViewHotzone hotzone : mRightHotzones) {
            if (hotzone.isClicked((int) e.getX(), (int) e.getY())) {
                if (mHotzoneClickListener != null) {
                    mHotzoneClickListener.onHotzoneClicked(hotzone);
                }
                break;
            }
        }
    }

    /**
     * Need to set the original scale when changing pages and/or changing orientation.
     * @param viewWidth
     * @param originalWidth
     */
    public void setOriginalImageScale(float viewWidth, float originalWidth) {
        // For example, a 1080 px wide view showing a 540 px original gives a scale of 2.0. A zero
        // originalWidth gives an infinite or NaN scale under float division.
        mOriginalScale = viewWidth/originalWidth;
        mOriginalWidth = originalWidth;
        setOriginalImageScale(mOriginalScale);
    }
    
    /**
     * Applies the stored mOriginalScale to every hotzone. The right page's hotzones also get the
     * original width as an offset, which places them beside the left page.
     */
    public void setOriginalImageScale(float scale) {
        for (ViewHotzone hotzone : mLeftHotzones) {
            hotzone.setScale(mOriginalScale);
        }
        for (ViewHotzone hotzone : mRightHotzones) {
            hotzone.setScale(mOriginalScale);
            hotzone.setRightOffset(mOriginalWidth);
        }
    }

    /**
     *
     * @param resourceId
     *            currently selected resource id, otherwise -1
     */
    public void startAnimation(long resourceId) {
        // if a resource is used to show hotzones only for the current one, we need to store this
        // with the corresponding hotzone to draw it in the correct color
        mSearchResultResourceId = resourceId;

        // if no resource id is submitted, all are drawn
        if (resourceId != ALL_HOTZONES)
            mIsSearchResultAnimation = true;
        else
            mIsSearchResultAnimation = false;

        // Attaching the set and then starting it triggers onAnimationStart, which makes the
        // overlay visible.
        setAnimation(mAnimation);
        this.startAnimation(mAnimation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the overlay after the animation ends, so hotzones show only for the length of one
        // animation run.
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        setVisibility(View.VISIBLE);
    }

    public interface OnHotzoneClickListener {
        public void onHotzoneClicked(ViewHotzone hotzone);
    }

    private class HotzoneTask extends AsyncTask<Long, Void, ArrayList<ArrayList<ViewHotzone>>> {
        @Override
        protected ArrayList<ArrayList<ViewHotzone>> doInBackground(Long... params) {
            // params[0] is the prime page and becomes the left list, and params[1] is the second
            // page and becomes the right list, so the order of the two adds matters.
            ArrayList<ArrayList<ViewHotzone>> allHotzones = new ArrayList<ArrayList<ViewHotzone>>();
            allHotzones.add(
                    SelriNoApplication.getDatabaseAdapter().getAllPageHotzones(params[0]));
            allHotzones.add(
                    SelriNoApplication.getDatabaseAdapter().getAllPageHotzones(params[1]));
            return allHotzones;
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<ViewHotzone>> result) {
            super.onPostExecute(result);
            // Runs on the UI thread. It swaps in the new lists and reapplies the scale stored
            // earlier, because the new hotzone objects have not been scaled yet.
            mLeftHotzones = result.get(0);
            mRightHotzones = result.get(1);
            setOriginalImageScale(mOriginalScale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawAllHotzones(canvas);
    }
}
