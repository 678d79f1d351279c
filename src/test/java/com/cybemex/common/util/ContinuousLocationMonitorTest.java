package com.cybemex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** Tracking started and stopped by a caller; the network's fixes reach its listener while it runs. */
@RunWith(AppTestRunner.class)
public class ContinuousLocationMonitorTest {
	@Test
	public void fixesReachTheListenerOnlyWhileTracking() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		final List<Location> fixes = new ArrayList<Location>();
		ContinuousLocationMonitor monitor = ContinuousLocationMonitor.getInstance(app);
		monitor.setLocationListener(new LocationListener() {
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		});

		monitor.startUpdatingLocation();
		assertTrue(monitor.isTracking());
		locations.simulateLocation(fix(47.37, 8.54));
		Launch.settle();
		assertFalse(fixes.isEmpty());
		assertEquals(47.37, fixes.get(0).getLatitude(), 1e-9);
		// A mock fix is taken without an exception.
		monitor.setMockLocation(46.5, 6.6, 20);

		monitor.stopUpdatingLocation();
		assertFalse(monitor.isTracking());
		int before = fixes.size();
		locations.simulateLocation(fix(46.0, 7.0));
		Launch.settle();
		assertEquals(before, fixes.size());
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(50);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
