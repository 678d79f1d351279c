// Stand-in for the Google Maps v1 add-on's Overlay: something drawn over a MapView that sees its touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Sees every touch on the map first; true consumes it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Called for a tap on the map at point; true consumes it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
