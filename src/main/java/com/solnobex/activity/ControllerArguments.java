/*
 * Stores and reads typed values in a screen's arguments Bundle under fixed keys, so the code that
 * opens a screen and the screen itself agree on names and types. The getters for loader index,
 * refresh, load-more and reset write their default into the Bundle when the key is missing, so
 * after the call the Bundle holds the value that was returned. Every other getter only reads and
 * falls back to the Bundle's own default. Each method dereferences the Bundle, so passing null
 * throws NullPointerException.
 */
package com.solnobex.activity;

import android.os.Bundle;

public class ControllerArguments {

    /**
     * Only static helpers; no instance is ever made.
     */
    private ControllerArguments() {
        // Empty
    }

    /**
     * Each key below belongs to one setter/getter pair, so changing a key string stops the getter
     * from finding values written under the old one.
     */
    private static final String ARGUMENT_FEED_LOADER_INDEX = "argument_feed_loader_index";
    private static final String ARGUMENT_FEED_LOADER_REFRESH = "argument_feed_loader_refresh";
    private static final String ARGUMENT_FEED_LOADER_LOAD_MORE = "argument_feed_loader_loadmore";
    private static final String ARGUMENT_FEED_LOADER_USERNAME = "argument_feed_loader_username";
    private static final String ARGUMENT_FEED_LOADER_LATITUDE = "argument_feed_loader_latitude";
    private static final String ARGUMENT_FEED_LOADER_LONGITUDE = "argument_feed_loader_longitude";
    private static final String ARGUMENT_FEED_LOADER_RESET = "argument_feed_loader_reset";
    private static final String ARGUMENT_MAP_ZOOM_LEVEL = "argument_map_zoom_level";
    private static final String ARGUMENT_MAP_CENTER_LATITUDE = "argument_map_center_latitude";
    private static final String ARGUMENT_MAP_CENTER_LONGITUDE = "argument_map_center_longigude";
    private static final String ARGUMENT_WEB_URL = "argument_web_url";

    public static void setLoaderIndex(Bundle arguments, int index) {
        arguments.putInt(ARGUMENT_FEED_LOADER_INDEX, index);
    }

    /**
     * A missing index is stored as 0 and returned, so the Bundle reads as loader 0 from then on;
     * MainActivity compares this value with FeedLoader constants to pick the feed or near-by tab.
     */
    public static int getLoaderIndex(Bundle arguments) {
        if (!arguments.containsKey(ARGUMENT_FEED_LOADER_INDEX)) {
            arguments.putInt(ARGUMENT_FEED_LOADER_INDEX, 0);
        }

        return arguments.getInt(ARGUMENT_FEED_LOADER_INDEX);
    }

    public static void setRefresh(Bundle arguments, boolean refresh) {
        arguments.putBoolean(ARGUMENT_FEED_LOADER_REFRESH, refresh);
    }

    /**
     * Defaults to true, so a screen opened without this key refreshes.
     */
    public static boolean getRefresh(Bundle arguments) {
        if (!arguments.containsKey(ARGUMENT_FEED_LOADER_REFRESH)) {
            arguments.putBoolean(ARGUMENT_FEED_LOADER_REFRESH, true);
        }
        return arguments.getBoolean(ARGUMENT_FEED_LOADER_REFRESH);
    }

    public static void setLoadMore(Bundle arguments, boolean loadMore) {
        arguments.putBoolean(ARGUMENT_FEED_LOADER_LOAD_MORE, loadMore);
    }

    /**
     * The key is ensured just above, so the false fallback in getBoolean is never reached.
     */
    public static boolean getLoadMore(Bundle arguments) {
        if (!arguments.containsKey(ARGUMENT_FEED_LOADER_LOAD_MORE)) {
            arguments.putBoolean(ARGUMENT_FEED_LOADER_LOAD_MORE, false);
        }
        return arguments.getBoolean(ARGUMENT_FEED_LOADER_LOAD_MORE, false);
    }

    public static void setUsername(Bundle arguments, String username) {
        arguments.putString(ARGUMENT_FEED_LOADER_USERNAME, username);
    }

    /**
     * Returns null when no username was set.
     */
    public static String getUsername(Bundle arguments) {
        return arguments.getString(ARGUMENT_FEED_LOADER_USERNAME);
    }

    public static void setLatitude(Bundle arguments, double latitude) {
        arguments.putDouble(ARGUMENT_FEED_LOADER_LATITUDE, latitude);
    }

    /**
     * Returns 0.0 when unset, which cannot be told apart from a stored 0.0; the same holds for
     * getLongitude.
     */
    public static double getLatitude(Bundle arguments) {
        return arguments.getDouble(ARGUMENT_FEED_LOADER_LATITUDE);
    }

    public static void setLongitude(Bundle arguments, double longitude) {
        arguments.putDouble(ARGUMENT_FEED_LOADER_LONGITUDE, longitude);
    }

    public static double getLongitude(Bundle arguments) {
        return arguments.getDouble(ARGUMENT_FEED_LOADER_LONGITUDE);
    }

    public static void setReset(Bundle arguments, boolean reset) {
        arguments.putBoolean(ARGUMENT_FEED_LOADER_RESET, reset);
    }

    /**
     * Defaults to false and, like the other defaulting getters, writes that default back.
     */
    public static boolean getReset(Bundle arguments) {
        if (!arguments.containsKey(ARGUMENT_FEED_LOADER_RESET)) {
            arguments.putBoolean(ARGUMENT_FEED_LOADER_RESET, false);
        }
        return arguments.getBoolean(ARGUMENT_FEED_LOADER_RESET);
    }

    public static void setMapZoomLevel(Bundle arguments, int zoomLevel) {
        arguments.putInt(ARGUMENT_MAP_ZOOM_LEVEL, zoomLevel);
    }

    /**
     * -1 stands for "no zoom level stored", because any value that has been set replaces it.
     */
    public static int getMapZoomLevel(Bundle arguments) {
        return arguments.getInt(ARGUMENT_MAP_ZOOM_LEVEL, -1);
    }

    public static void setMapCenterLatitudeE6(Bundle arguments, int latitude) {
        arguments.putInt(ARGUMENT_MAP_CENTER_LATITUDE, latitude);
    }

    /**
     * Returns 0 when unset, as does the longitude getter below.
     */
    public static int getMapCenterLatitudeE6(Bundle arguments) {
        return arguments.getInt(ARGUMENT_MAP_CENTER_LATITUDE);
    }

    public static void setMapCenterLongitudeE6(Bundle arguments, int longitude) {
        arguments.putInt(ARGUMENT_MAP_CENTER_LONGITUDE, longitude);
    }

    public static int getMapCenterLongitudeE6(Bundle arguments) {
        return arguments.getInt(ARGUMENT_MAP_CENTER_LONGITUDE);
    }

    public static void setWebUrl(Bundle arguments, String webUrl) {
        arguments.putString(ARGUMENT_WEB_URL, webUrl);
    }

    /**
     * Returns null when no URL was set.
     */
    public static String getWebUrl(Bundle arguments) {
        return arguments.getString(ARGUMENT_WEB_URL);
    }
}
