/*
 * Stand-in for the Google Maps v1 add-on's MapController: moves and zooms the MapView stand-in.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.invalidate();
        return mMapView.mZoom;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    /**
     * Moves at once with no animation, unlike the Maps add-on, which animates the pan.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int span = Math.max(1, Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6)));
        int zoom = 1;
        while (zoom < 21 && 360000000L >> zoom > span) {
            zoom++;
        }
        setZoom(zoom);
    }
}
