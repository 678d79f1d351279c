// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: its fix comes from Android's LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
    private final LocationManager mLocationManager;
    private final MapView mMapView;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private volatile Location mFix;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMapView = mapView;
    }

    /** Listens to every enabled provider; a last known location counts as a fix. False if none is enabled. */
    public boolean enableMyLocation() {
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null && (mFix == null || last.getTime() > mFix.getTime())) {
                setFix(last);
            }
            mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
        }
        return !providers.isEmpty();
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(mListener);
    }

    /** The latest fix, or null while there is none. */
    public GeoPoint getMyLocation() {
        Location fix = mFix;
        return fix == null ? null : new GeoPoint((int) Math.round(fix.getLatitude() * 1E6),
                (int) Math.round(fix.getLongitude() * 1E6));
    }

    /** Runs r once on a new thread at the first fix, or at once if there is one; true if it ran at once. */
    public boolean runOnFirstFix(Runnable r) {
        synchronized (mFirstFixRunnables) {
            if (mFix == null) {
                mFirstFixRunnables.add(r);
                return false;
            }
        }
        new Thread(r).start();
        return true;
    }

    private void setFix(Location location) {
        List<Runnable> waiting;
        synchronized (mFirstFixRunnables) {
            mFix = location;
            waiting = new ArrayList<Runnable>(mFirstFixRunnables);
            mFirstFixRunnables.clear();
        }
        for (Runnable r : waiting) {
            new Thread(r).start();
        }
        mMapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (shadow || me == null) {
            return;
        }
        // Draws a plain dot of fixed size; the add-on draws an animated blue dot, with a circle
        // for the fix's accuracy when it has one.
        Point p = mapView.toPixels(me, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF3366CC);
        canvas.drawCircle(p.x, p.y, 6 * mapView.getResources().getDisplayMetrics().density, paint);
    }
}
