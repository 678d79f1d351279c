/*
 * Static lookups of device facts that need only a Context: an identifier, the enabled location
 * providers and the screen size. The id lookup falls back step by step, so it always returns a
 * non-empty string.
 */
package com.cybemex.common.util;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class DeviceHelper {

	/**
	 * Used when neither the IMEI nor ANDROID_ID can be had.
	 */
	private static final String UNKNOWN_DEVICE_ID = "000000000000000";

	/**
	 * The device id sent with every sync; never null. The IMEI where the app may read it, else
	 * Settings.Secure.ANDROID_ID, else a fixed id.
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEICode(Context c) {
		String id = null;
		try {
			// A missing phone-state permission throws here and is only logged. A null or empty
			// result falls through to ANDROID_ID below.
			id = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Log.d("Device id not readable: %s", e.getMessage());
		}
		if (Utils.isEmptyString(id)) {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return Utils.isEmptyString(id) ? UNKNOWN_DEVICE_ID : id;
	}

	/**
	 * The enabled location providers, comma separated.
	 */
	public static String getAllowedLocationProviders(Context c) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers. When none are enabled the result is an
		// empty string.
		return TextUtils.join(",", lm.getProviders(true));
	}

	/**
	 * "WxH densityDpi", e.g. "480x800 240dpi".
	 */
	public static String getDeviceResolutionString(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels + " " + dm.densityDpi + "dpi";
	}
}
