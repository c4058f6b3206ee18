/*
 * Keeps marker items in a list that ItemizedOverlay reads through size and createItem. populate
 * runs after construction and after each add so that the overlay rebuilds its items from that
 * list.
 */
package com.welderel.selrino.android.reader.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay drawing one marker per POI.
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {

    private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public PoiOverlay(Drawable defaultMarker) {
        // Anchors each marker at its bottom centre.
        super(boundCenterBottom(defaultMarker));
        populate();
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }
}
