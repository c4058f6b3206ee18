/*
 * Stand-in for the Google Maps v1 add-on's MapView (a map renderer no registry serves). It keeps the
 * centre, zoom, overlays and satellite mode, pans with a drag, and draws a plain placeholder: a
 * coloured area with the overlays' markers placed around the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private boolean mSatellite;
    private float mLastX;
    private float mLastY;

    /**
     * The API key is ignored, unlike the add-on, which needs a valid key to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
    }

    public MapController getController() {
        return mController;
    }

    public final List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    /**
     * Does nothing, unlike the add-on, which shows its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    /** Pixels per microdegree at the current zoom (256 pixels span the world at zoom 0). */
    private double scale() {
        return 256.0 * (1 << mZoom) / 360000000.0;
    }

    Point toPixels(GeoPoint point) {
        double s = scale();
        return new Point((int) (getWidth() / 2 + (point.getLongitudeE6() - mCenter.getLongitudeE6()) * s),
                (int) (getHeight() / 2 - (point.getLatitudeE6() - mCenter.getLatitudeE6()) * s));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            double s = scale();
            mCenter = new GeoPoint((int) (mCenter.getLatitudeE6() + (event.getY() - mLastY) / s),
                    (int) (mCenter.getLongitudeE6() - (event.getX() - mLastX) / s));
            invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(60, 90, 60) : Color.rgb(225, 235, 210));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
