/*
 * Adds a recorded location to an image entity and can fetch a static map image of that spot.
 * Coordinates, accuracy, altitude and a timestamp are public fields given defaults at
 * construction. equals extends the image entity comparison with exact checks on all of them.
 */
package com.cybemex.common.entity;

import android.graphics.Bitmap;

import com.cybemex.common.util.GoogleMapServiceHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.http.HttpHelper;
import com.cybemex.common.view.LogEntryListItem;

import java.util.Date;

public abstract class BaseLogEntry extends BaseImageEntity implements LogEntryListItem {
    private static final long serialVersionUID = -3560750742778365421L;

    public static final String _LOGENTRY_DATA = "LogEntryData";

    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public Date locationTimestamp;

    {
        latitude = 0.0;
        longitude = 0.0;
        // Accuracy starts at -1 while the coordinates start at 0; the timestamp is the
        // construction time, not the time of a location fix.
        accuracy = -1;
        altitude = 0.0;
        locationTimestamp = new Date();
    }

    @Override
    public Bitmap getStaticMap(Integer zoom, String size) {
        // A null zoom or size falls back to the helper's defaults before the URL is built from the
        // stored coordinates.
        zoom = null == zoom ? GoogleMapServiceHelper.DEFAULT_MAP_ZOOM : zoom;
        size = null == size ? GoogleMapServiceHelper.DEFAULT_DELIVERED_MAP_SIZE : size;

        String url = GoogleMapServiceHelper.buildMapSnippetURL(latitude, longitude, zoom, size);

        Log.d("Retrieve delivered static map from URL: " + url);
        return HttpHelper.simpleHttpRequestBitmap(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseLogEntry)) return false;
        BaseLogEntry receivedLogEntry = (BaseLogEntry) obj;
        // Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as different from
        // -0.0. Unlike in the base class, the timestamp is compared strictly, and null matches
        // only null.
        return super.equals(obj) &&
                (Double.compare(latitude, receivedLogEntry.latitude) == 0) &&
                (Double.compare(longitude, receivedLogEntry.longitude) == 0) &&
                (Float.compare(accuracy, receivedLogEntry.accuracy) == 0) &&
                (Double.compare(altitude, receivedLogEntry.altitude) == 0) &&
                ((locationTimestamp == null && receivedLogEntry.locationTimestamp == null) ||
                        (locationTimestamp != null && locationTimestamp.equals(receivedLogEntry.locationTimestamp)));

    }
}
