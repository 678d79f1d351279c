// Stand-in for the Google Maps v1 add-on's OverlayItem: a point with its own marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    private final GeoPoint mPoint;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        // Title and snippet are dropped; the add-on keeps both.
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /** A null marker means the overlay's default marker. The drawable's bounds place it around the point. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    Drawable getMarker() {
        return mMarker;
    }
}
