// Stand-in for the Google Maps v1 add-on's GeoPoint: a point in microdegrees.
package com.google.android.maps;

/**
 * Equality is identity here; the add-on compares coordinates.
 */
public class GeoPoint {
    private final int mLatE6;
    private final int mLonE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatE6 = latitudeE6;
        mLonE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatE6;
    }

    public int getLongitudeE6() {
        return mLonE6;
    }

    @Override
    public String toString() {
        return mLatE6 + "," + mLonE6;
    }
}
