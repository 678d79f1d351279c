/*
 * Keeps one process-wide monitor that feeds a single caller-supplied LocationListener from the
 * network and passive providers, and can inject fixes through a "mock" test provider. The listener
 * must be set before startUpdatingLocation, because both registrations and removeUpdates use
 * whatever listener is held at that moment. Starting and stopping also store a tracking flag in
 * the default shared preferences, so isTracking reports the last request even after the process
 * restarts.
 */
package com.cybemex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.cybemex.common.PrefKeys;

public final class ContinuousLocationMonitor {

    public static final String LOG_FILE_TAG = "continus_gps_provider";

    /**
     * Default minimum time between updates: 30 000 ms, that is 30 seconds.
     */
    public static final int CONTINUOUS_LOCATION_UPDATE_INTERVAL_MILLIS = 30*1000;

    /**
     * Default minimum distance in metres between updates.
     */
    public static final int CONTINUOUS_LOCATION_UPDATE_MIN_DISTANCE = 500;

    private static final String LOCATION_PROVIDER_MOCK = "mock";

    private static ContinuousLocationMonitor sInstance;

    private LocationManager mLocationManager;

    private SharedPreferences mPref;

    private LocationListener mListener;

    /**
     * Synchronized so concurrent first calls create only one monitor; a Context passed on later
     * calls is ignored.
     */
    public static synchronized ContinuousLocationMonitor getInstance(Context context){
        if(sInstance == null){
            sInstance = new ContinuousLocationMonitor(context);
        }
        return sInstance;
    }

    private ContinuousLocationMonitor(Context context){
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(LocationListener listener){
        this.mListener = listener;
    }

    public boolean isTracking(){
        // Defaults to true when the flag was never stored, so a fresh install reports tracking as
        // on.
        return mPref.getBoolean(PrefKeys.PREF_TRACKING_LOCATION, true);
    }

    public void startUpdatingLocation(){
        startUpdatingLocation(CONTINUOUS_LOCATION_UPDATE_INTERVAL_MILLIS,
                CONTINUOUS_LOCATION_UPDATE_MIN_DISTANCE);
    }

    /**
     * Both providers are registered with the same listener and limits, so the listener may receive
     * fixes from either.
     */
    public void startUpdatingLocation(long minTime, float minDistance){
        Log.d("Start continuous monitor location changes");

        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                minTime, minDistance, mListener);

        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                minTime, minDistance, mListener);

        // commit writes synchronously, so the flag is on disk before the method returns.
        mPref.edit().putBoolean(PrefKeys.PREF_TRACKING_LOCATION, true).commit();
    }

    public void stopUpdatingLocation(){
        // A single removeUpdates detaches the listener from both providers it was registered with.
        mLocationManager.removeUpdates(mListener);
        Log.d("Stop continuous monitor location changes");

        // Removes the mock provider only if setMockLocation created it, so stopping without mock
        // use leaves the test providers untouched.
        if(mLocationManager.getProvider(LOCATION_PROVIDER_MOCK) != null){
            mLocationManager.removeTestProvider(LOCATION_PROVIDER_MOCK);
        }

        mPref.edit().putBoolean(PrefKeys.PREF_TRACKING_LOCATION, false).commit();
    }

    /**
     * Adds the "mock" test provider if it is absent and feeds it the fix, time-stamped now.
     */
    public void setMockLocation(double latitude, double longitude, float accuracy){
        if(mLocationManager.getProvider(LOCATION_PROVIDER_MOCK) == null){
            mLocationManager.addTestProvider(LOCATION_PROVIDER_MOCK, false, false,
                    false, false, false, false, false, 1, 1);
        }

        Location newLocation = new Location(LOCATION_PROVIDER_MOCK);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAccuracy(accuracy);
        newLocation.setTime(System.currentTimeMillis());
        // Elapsed realtime nanoseconds can only be set from API 17 on; earlier devices get the
        // wall-clock time alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        // The provider is enabled and marked available before the fix is pushed to it.
        mLocationManager.setTestProviderEnabled(LOCATION_PROVIDER_MOCK, true);
        mLocationManager.setTestProviderStatus(LOCATION_PROVIDER_MOCK, LocationProvider.AVAILABLE,
                null, System.currentTimeMillis());
        mLocationManager.setTestProviderLocation(LOCATION_PROVIDER_MOCK, newLocation);

    }

}
