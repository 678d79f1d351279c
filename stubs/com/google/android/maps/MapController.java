// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Returns the zoom level set, clamped to the map's range. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    /** Centres the map on the point; callable from any thread. */
    public void animateTo(GeoPoint point) {
        // Jumps at once; the add-on animates the pan.
        mMapView.setCenter(point);
    }

    /** Picks the closest zoom level that shows the given spans around the centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
