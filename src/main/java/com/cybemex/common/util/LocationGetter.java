/*
 * Asks LocationManager for updates from the enabled providers and reports every fix to a
 * LocationListener. It ends with onLocationDetermined once fixes stay within the accuracy limit
 * for the required time, or ends at a timeout. Both endings go through two Runnables on a
 * main-looper Handler, and removeUpdates cancels them together with the provider updates.
 * mUpdating gates every callback, so anything that arrives after a stop is ignored. The
 * preferences set by initSkyhook decide whether GPS is used.
 */
package com.cybemex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybemex.common.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets a fix from Android's LocationManager (GPS and network providers, or only the network one
 * when "use Skyhook only" is set) until it is accurate enough for long enough, or until a timeout.
 * Callbacks come on the main thread.
 */
public class LocationGetter {

	public interface LocationListener {
		void onGPSDisabled();

		void onStartUpdatingLocation();

		/**
		 * After stopUpdatingLocation, the timeout, or a determined location.
		 */
		void onStopUpdatingLocation();

		void onLocationUpdated(Location location);

		/**
		 * The accuracy asked for has held for the duration asked for.
		 */
		void onLocationDetermined();
	}

	/**
	 * Shared by all instances. It stays null until initSkyhook runs, and null means GPS may be
	 * used.
	 */
	private static SharedPreferences sPref;

	private final LocationListener mListener;

	private final LocationManager mLocationManager;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mUpdating;

	private float mMinAccuracy;

	private long mMinAccuracyDuration;

	/**
	 * Records whether the previous fix was accurate. Only a change of this flag starts or cancels
	 * the determined timer.
	 */
	private boolean mAccurate;

	/**
	 * Skyhook's SDK is not available: this only keeps the stored settings, where LocationGetter
	 * reads "use Skyhook only", which limits it to the network provider.
	 */
	public static void initSkyhook(Context context) {
		sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public LocationGetter(Activity activity, LocationListener listener) {
		mListener = listener;
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Reports each fix; stops once the accuracy is within minAccuracyMeters for
	 * minAccuracyDurationMillis, or after timeoutMillis.
	 */
	public void startUpdatingLocation(int timeoutMillis, float minAccuracyMeters, long minAccuracyDurationMillis) {
		// A restart clears the old timers and updates without calling onStopUpdatingLocation.
		if (mUpdating) {
			removeUpdates();
		}
		mMinAccuracy = minAccuracyMeters;
		mMinAccuracyDuration = minAccuracyDurationMillis;
		mAccurate = false;

		List<String> providers = new ArrayList<String>();
		if (sPref == null || !sPref.getBoolean(PrefKeys.PREF_USE_SKYHOOK_ONLY, false)) {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				providers.add(LocationManager.GPS_PROVIDER);
			} else {
				// Updating still goes ahead with the network provider if it is enabled.
				mListener.onGPSDisabled();
			}
		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		if (providers.isEmpty()) {
			Log.w("No location provider enabled.");
			// Nothing starts here: mUpdating stays false and no start or stop callback is sent.
			return;
		}

		mUpdating = true;
		mListener.onStartUpdatingLocation();
		Location last = null;
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
			Location known = mLocationManager.getLastKnownLocation(provider);
			// The newest last-known fix across the providers is reported at once. It does not
			// count toward the accuracy timer.
			if (known != null && (last == null || known.getTime() > last.getTime())) {
				last = known;
			}
		}
		if (last != null) {
			mListener.onLocationUpdated(last);
		}
		// The timeout counts from the start and ends updating even while fixes are still accurate.
		mHandler.postDelayed(mTimeout, timeoutMillis);
	}

	/**
	 * Does nothing when not updating.
	 */
	public void stopUpdatingLocation() {
		if (!mUpdating) {
			return;
		}
		removeUpdates();
		mListener.onStopUpdatingLocation();
	}

	public boolean isUpdatingLocation() {
		return mUpdating;
	}

	private void removeUpdates() {
		// Clearing the flag first means any fix or timer that is already queued is ignored.
		mUpdating = false;
		mLocationManager.removeUpdates(mLocationListener);
		mHandler.removeCallbacks(mTimeout);
		mHandler.removeCallbacks(mDetermined);
	}

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d("Location updating timed out.");
			stopUpdatingLocation();
		}
	};

	private final Runnable mDetermined = new Runnable() {
		@Override
		public void run() {
			// The flag guards against a run that was queued before a stop.
			if (mUpdating) {
				mListener.onLocationDetermined();
				stopUpdatingLocation();
			}
		}
	};

	private final android.location.LocationListener mLocationListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (!mUpdating) {
				return;
			}
			mListener.onLocationUpdated(location);
			boolean accurate = location.hasAccuracy() && location.getAccuracy() <= mMinAccuracy;
			// The timer starts only on a change from inaccurate to accurate. With 20 m for 5000
			// ms, a 15 m fix starts the timer, and a 30 m fix within five seconds cancels it.
			// Further accurate fixes do not restart it. A fix without an accuracy value counts as
			// inaccurate.
			if (accurate && !mAccurate) {
				mHandler.postDelayed(mDetermined, mMinAccuracyDuration);
			} else if (!accurate && mAccurate) {
				mHandler.removeCallbacks(mDetermined);
			}
			mAccurate = accurate;
		}
	};
}
