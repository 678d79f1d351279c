/*
 * Draws one fixed marker, the map_marker drawable anchored at its bottom centre, at the given
 * point on a classic Google map. size always reports 1 and createItem returns the same item for
 * any index. populate must run after mItem is set, because populate asks the overlay for its
 * items.
 */
package com.cybemex.common.util;

import android.content.res.Resources;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.cybemex.R;

public class GoogleMapClassicMarkerOverlay extends ItemizedOverlay<OverlayItem> {
    private GeoPoint mGeoPoint;

    private OverlayItem mItem;

    public GoogleMapClassicMarkerOverlay(Resources res, GeoPoint geoPoint) {
        super(boundCenterBottom(new SafeBitmapDrawable(res, R.drawable.map_marker)));

        mGeoPoint = geoPoint;
        mItem = new OverlayItem(mGeoPoint, "", "");
        populate();
    }

    @Override
    protected OverlayItem createItem(int index) {
        return mItem;
    }

    @Override
    public int size() {
        return 1;
    }
}
