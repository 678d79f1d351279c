package com.cybemex.common;

/**
 * These strings are keys of stored preferences. Changing a value leaves data saved under the old
 * key unreachable on installed devices.
 */
public class PrefKeys {

	/**
	 * Default value for {@link CharSequence}.
	 */
	public static final String DEFAULT_VALUE = "unknown";

	/**
	 * Empty value for {@link CharSequence}.
	 */
	public static final String EMPTY_VALUE = "";

	/**
	 * Preference key to indicate whether enabled GPS track feature.
	 */
	public static final String PREF_TRACKING_LOCATION = "pref_tracking_location";

	public static final String PREF_USE_SKYHOOK_ONLY = "pref_use_skyhook_only";

	/**
	 * Preference key to indicate whether enabled SSL Connection.
	 */
	public static final String PREF_ENABLE_SSL_CONNECTION = "pref_enable_ssl";

	/**
	 * Preference key for the version of installed app.
	 */
	public static final String PREF_INSTALLED_VERSION = "pref_installed_version";

	/**
	 * Preference key for the next update date.
	 */
	public static final String PREF_NEXT_UPDATE_DATE = "pref_next_update_date";
}
