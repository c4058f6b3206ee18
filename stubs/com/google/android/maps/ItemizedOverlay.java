/*
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws one marker per item at its point
 * on the MapView stand-in.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps add-on, draws nothing in the shadow pass, uses the default marker for every
 * item, and handles no taps.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mPopulated = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected final void populate() {
        mPopulated.clear();
        for (int i = 0; i < size(); i++) {
            mPopulated.add(createItem(i));
        }
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mDefaultMarker == null) {
            return;
        }
        for (Item item : mPopulated) {
            Point point = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(point.x, point.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }
}
