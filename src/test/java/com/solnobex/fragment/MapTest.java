/*
 * Exercises the map tab against the stub server reached through Feeds. Spikes are seeded with
 * coordinates, fix injects a GPS fix, and the tests read the map's FlagMapOverlay to see which
 * flags were downloaded. overlay finds that overlay, titles lists its items, openSpike taps a
 * centred flag and then its bubble, and buttons gathers the ImageButtons over the map.
 * SERVER.requests is sampled before each action and its size is handed to request as the starting
 * point of its lookup.
 */
package com.solnobex.fragment;

import static com.solnobex.fragment.Feeds.SERVER;
import static com.solnobex.fragment.Feeds.request;
import static com.solnobex.fragment.Feeds.spike;
import static com.solnobex.fragment.Feeds.user;
import static com.solnobex.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.solnobex.view.FlagMapOverlay;
import com.solnobex.view.FlagOverlayItem;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The nearby map, with the flags it downloads. */
@RunWith(AppTestRunner.class)
public class MapTest {
	@Test
	public void nearbyShowsFlagsOfSpikesNearTheFixLoadsMoreAndOpensATappedSpike() throws Exception {
		BackendServer.User ivy = user("mp_ivy");
		// 21 spikes, each 0.001 degrees further north, is one more than the page limit of 20, so
		// the first load shows 20 and load-more must fetch the rest.
		for (int i = 0; i < 21; i++)
			spike(ivy, "mp near " + i, 52.52 + i / 1000.0, 13.4);
		fix(52.52, 13.4);
		// A device whose locale writes a decimal comma: the near point keeps its points.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);

		int since = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 3);
		MapView map = a.getMapView();
		// Exactly 20 flags: the first page holds as many items as the limit sent below.
		waitFor("flags", () -> titles(map).size() == 20);
		assertTrue(titles(map).stream().allMatch(t -> t.startsWith("mp near ")));
		// The near point and the page both reach the server (the path holds a query already).
		BackendServer.Request near = request("/global/feed.json", since);
		// Six decimals separated by a point, even though the default locale was just set to write
		// decimal commas.
		assertEquals("52.520000,13.400000", near.params.get("near"));
		assertEquals("0", near.params.get("offset"));
		assertEquals("20", near.params.get("limit"));

		// The owner's flag image is saved in the flag directory under the owner's numeric id.
		File flagFile = new File(((Configuration) Configuration.getInstance()).getFlagDir(), "" + ivy.id);
		waitFor("flag image", () -> flagFile.length() > 0);

		// Index 1 is the load-more button; index follows depth-first layout order, as collect
		// builds the list.
		buttons(a).get(1).performClick();
		waitFor("next page", () -> titles(map).size() > 20);
		assertTrue(titles(map).contains("mp near 0"));
		BackendServer.Request more = request("/global/feed.json", since);
		assertEquals("52.520000,13.400000", more.params.get("near"));
		// The second page starts at offset 20, just past the 20 items of the first page.
		assertEquals("20", more.params.get("offset"));

		// A tap on a flag opens its bubble, a tap on the bubble the spike.
		FlagOverlayItem item = overlay(map).getItems().get(0);
		openSpike(a, item);
		assertEquals(item.getLogEntry().title, ((TextView) a.findViewById(R.id.input_title)).getText().toString());
	}

	@Test
	public void backFromASpikeOverTheMapAfterTheLoginGateReturnsToTheMap() throws Exception {
		// Checks that Back from a spike opened over the map returns to the map, not to the earlier
		// login gate and not out of the activity.
		spike(user("mp_gate"), "mp gate", 48.85, 2.35);
		fix(48.85, 2.35);
		MainActivity a = Launch.launch().get();
		// Logged out, the centre button shows the login screen; Back leaves it.
		a.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
		assertTrue(screen(a) instanceof LoginFragment);
		// Back from the login screen, before the map tab is opened.
		a.onBackPressed();
		Launch.settle();

		Launch.tapTab(a, 3);
		waitFor("flag", () -> titles(a.getMapView()).contains("mp gate"));
		// Opens every flag titled "mp gate"; only one such spike was seeded.
		for (FlagOverlayItem item : overlay(a.getMapView()).getItems())
			if (item.getLogEntry().title.equals("mp gate"))
				openSpike(a, item);
		a.onBackPressed();
		Launch.settle();
		assertTrue(screen(a) instanceof MapFragment);
		assertFalse(a.isFinishing());
	}

	/** With no location provider no flag overlay is made; the feed buttons then load no flags. */
	@Test
	public void withoutALocationProviderTheFeedButtonsShowNoFlags() throws Exception {
		// Disabling every provider leaves no fix, so no flag overlay is created.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		spike(user("mp_none"), "mp none", 10, 10);
		MainActivity a = feedOnMap(Launch.launch().get());
		// Sampled after launch, so only requests caused by the button below are looked at.
		int since = SERVER.requests.size();
		a.findViewById(R.id.btn_global_feed).performClick();
		waitFor("fresh feed", () -> request("/fresh.json", since) != null);
		// The pause lets the asynchronous response arrive before settle runs the main looper, so
		// an overlay made from it would be present when checked.
		Thread.sleep(500);
		Launch.settle();
		assertTrue(screen(a) instanceof MapFragment);
		assertEquals(null, overlay(a.getMapView()));
	}

	/** A feed without spikes leaves the map where it was. */
	@Test
	public void anEmptyFeedKeepsTheViewport() throws Exception {
		spike(user("mp_full"), "mp full", 45.0, 7.0);
		// mp_empty has no spikes of its own, while mp_full's spike fills the first feed; the You
		// feed loaded next therefore comes back empty.
		MainActivity a = feedOnMap(Launch.launchAs(user("mp_empty")));
		MapView map = a.getMapView();
		waitFor("flags", () -> !titles(map).isEmpty());
		Launch.settle();
		// Zoom and centre latitude are taken only after settle, once the first feed has moved the
		// viewport.
		int zoom = map.getZoomLevel(), lat = map.getMapCenter().getLatitudeE6();
		int since = SERVER.requests.size();
		a.findViewById(R.id.btn_you_feed).performClick();
		waitFor("your feed", () -> request("/you/feed.json", since) != null);
		Thread.sleep(500);
		Launch.settle();
		assertEquals(zoom, map.getZoomLevel());
		assertEquals(lat, map.getMapCenter().getLatitudeE6());
	}

	/** The feed tab's spikes on the map, as its map menu item shows them. */
	private static MainActivity feedOnMap(MainActivity a) throws Exception {
		Launch.tapTab(a, 0);
		waitFor("feed", () -> !FeedListTest.titles(a).isEmpty());
		a.navigateTo("tag_map", FeedListTest.feed(a).getArguments(), false);
		Launch.settle();
		return a;
	}

	private static android.support.v4.app.Fragment screen(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	/**
	 * Turns the GPS provider on and sets a last known location stamped with the current time.
	 */
	private static void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A tap on the item's flag opens its bubble, a tap on the bubble its spike. */
	private static void openSpike(MainActivity a, FlagOverlayItem item) {
		MapView map = a.getMapView();
		// Centres the map on the flag, so a tap a few pixels from the view's centre lands on it.
		map.getController().animateTo(item.getPoint());
		tap(map, map.getWidth() / 2 + 3, map.getHeight() / 2 - 3);
		// The bubble is taken as the last child added to the map view.
		View bubble = map.getChildAt(map.getChildCount() - 1);
		assertEquals(item.getLogEntry().title, ((TextView) bubble.findViewById(R.id.text_title)).getText().toString());
		bubble.performClick();
		Launch.settle();
		assertTrue(screen(a) instanceof SpikeFragment);
	}

	private static void tap(View v, float x, float y) {
		// Down and up share the same down time and point and arrive 50 ms apart, so the map sees a
		// tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Launch.settle();
	}

	/** The find-me and load-more buttons over the map. */
	private static List<ImageButton> buttons(MainActivity a) {
		List<ImageButton> b = new ArrayList<ImageButton>();
		collect(a.getSupportFragmentManager().findFragmentByTag("tag_map").getView(), b);
		return b;
	}

	/**
	 * Depth-first, parent before children, so the list follows layout order.
	 */
	private static void collect(View v, List<ImageButton> into) {
		if (v instanceof ImageButton)
			into.add((ImageButton) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), into);
	}

	/**
	 * Returns the first FlagMapOverlay, or null when the map has none, as in the test without a
	 * location provider.
	 */
	private static FlagMapOverlay overlay(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof FlagMapOverlay)
				return (FlagMapOverlay) o;
		return null;
	}

	/**
	 * Empty when there is no overlay, so waits on the size simply keep polling.
	 */
	private static List<String> titles(MapView map) {
		List<String> t = new ArrayList<String>();
		if (overlay(map) != null)
			for (FlagOverlayItem item : overlay(map).getItems())
				t.add(item.getLogEntry().title);
		return t;
	}
}
