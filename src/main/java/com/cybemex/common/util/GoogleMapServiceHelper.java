/*
 * Builds Google Maps strings: static map image URLs from either an address or coordinates, a map
 * page URL, and an HTML link wrapping that URL. It also converts between degrees and the integer
 * microdegrees used by GeoPoint. The URL builders share the two query-string helpers below.
 * getGeoTag turns coordinates into a short comma-separated place name using the platform Geocoder.
 */
package com.cybemex.common.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.maps.GeoPoint;

import java.util.List;
import java.util.Locale;

public class GoogleMapServiceHelper {

	public static final String DEFAULT_DESTINATION_MAP_SIZE = "98x98";
	public static final String DEFAULT_DELIVERED_MAP_SIZE = "191x154";
	public static final Integer DEFAULT_MAP_ZOOM = 16;

	public static int getCoordinateE6(double coordinate) {
		// The cast truncates toward zero rather than rounding, so any fraction of a microdegree is
		// dropped.
		return (int) (1E6 * coordinate);
	}

	public static double getLatitude(GeoPoint geoPoint) {
		// Inverse of getCoordinateE6; dividing by the double 1E6 keeps the fractional degrees.
		return (geoPoint.getLatitudeE6() / 1E6);
	}

	public static double getLongitude(GeoPoint geoPoint) {
		return (geoPoint.getLongitudeE6() / 1E6);
	}

	public static String buildMapSnippetURL(String addressLine1,
	        String addressLine2, String suburb,
	        int zoom, String size) {
		StringBuilder url = new StringBuilder();

		url.append("http://maps.google.com/maps/api/staticmap?markers=size:small|");
		// The address parts are URL-encoded here. If the builder then ends in a comma, only that
		// single character is removed.
		url.append(buildAddressQueryString(addressLine1, addressLine2, suburb, true));
		if (url.toString().endsWith(",")) {
			url.deleteCharAt(url.length() - 1);
		}

		url.append("&zoom=").append(zoom);
		// Size is appended as given and expects the WIDTHxHEIGHT form of the constants above, such
		// as "98x98".
		url.append("&size=").append(size);
		url.append("&sensor=false");
		// Requests the image at double pixel density.
		url.append("&scale=2");
		return url.toString();
	}

	public static String buildMapSnippetURL(double latitude, double longitude,
	        int zoom, String size) {
		StringBuilder url = new StringBuilder();
		url.append("http://maps.google.com/maps/api/staticmap?markers=size:mid|color:red|");
		url.append(buildLocationQueryString(latitude, longitude));
		url.append("&zoom=").append(zoom);
		url.append("&size=").append(size);
		url.append("&sensor=false");

		return url.toString();
	}

	public static String buildGoogleMapURL(double latitude, double longitude,
	        String mapMarker) {
		StringBuilder googleMapURL = new StringBuilder();
		googleMapURL.append("http://maps.google.com/maps?q=");
		// The text in "+(...)" after the coordinates becomes the marker label in the q parameter.
		googleMapURL.append(
		        buildLocationQueryString(latitude, longitude)).append("+(")
		        .append(mapMarker).append(")");
		return googleMapURL.toString();
	}

	public static String buildGoogleMapLink(double latitude, double longitude,
	        String mapMarker) {
		StringBuilder googleMapStr = new StringBuilder();
		googleMapStr.append("<a href=\"");
		googleMapStr.append(buildGoogleMapURL(latitude, longitude, mapMarker))
		        .append("\">")
		        .append(buildLocationQueryString(latitude, longitude))
		        .append("</a>");
		return googleMapStr.toString();
	}

	/**
	 * Build string using address line1, address line 2, suburb
	 * 
	 * @param addressLine1
	 * @param addressLine2
	 * @param suburb
	 * @param encode
	 *            if it is true, it will encode addressLine1, addressLine2 and
	 *            suburb value.
	 * @return the non-empty parts joined with "+"
	 */
	public static String buildAddressQueryString(String addressLine1,
	        String addressLine2, String suburb, boolean encode) {
		// A "+" is added only when something is already in the builder, so skipped parts leave no
		// stray separator. For example, ("1 Main St", "", "Sydney", true) gives
		// "1%20Main%20St+Sydney", and all-empty input gives "".
		StringBuilder addressSB = new StringBuilder();
		if (!Utils.isEmptyString(addressLine1))
			addressSB.append(encode ? Uri.encode(addressLine1) : addressLine1);
		if (!Utils.isEmptyString(addressLine2)) {
			if (addressSB.length() > 0)
				addressSB.append("+");
			addressSB
			        .append(encode ? Uri.encode(addressLine2) : addressLine2);
		}
		if (!Utils.isEmptyString(suburb)) {
			if (addressSB.length() > 0)
				addressSB.append("+");
			addressSB.append(encode ? Uri.encode(suburb) : suburb);
		}
		return addressSB.toString();
	}

	public static String buildLocationQueryString(double latitude, double longitude){
		String s = null;
		// If Utils.isZero reports either coordinate as zero, the method returns null instead of a
		// "lat,lng" string.
		if (!Utils.isZero(latitude) && !Utils.isZero(longitude)){
			StringBuilder location = new StringBuilder();
			location.append(Utils.formatDouble(latitude)).append(",").append(Utils.formatDouble(longitude));
			s = location.toString();
		}
		return s;
	}
	public static String getGeoTag(Context context ,double latitude, double longitude){
		StringBuilder loc = new StringBuilder();
		try {
			Geocoder geoCoder = new Geocoder(context,
			        Locale.getDefault());
			// At most one result is requested. An empty list makes get(0) throw, and that
			// exception, like any geocoder failure, is swallowed, so the method returns whatever
			// was appended before the failure, possibly "".
			List<Address> addresses = geoCoder.getFromLocation(latitude, longitude,1);
			Address addr = addresses.get(0);
			if (!Utils.isEmptyString(addr.getSubLocality())){
				loc.append(addr.getSubLocality()).append(", ");
			}
			if (!Utils.isEmptyString(addr.getLocality())){
				loc.append(addr.getLocality()).append(", ");
			}
			if (!Utils.isEmptyString(addr.getCountryName())){
				loc.append(addr.getCountryName());
			}
		} catch (Exception e) {
		}
		return loc.toString();
	}
}
