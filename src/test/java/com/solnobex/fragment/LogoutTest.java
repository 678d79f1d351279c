/*
 * Drives log-in and log-out against the stub server in SERVER and checks what is left afterwards:
 * preferences, the sync identity, the profile screen and the feed's contents. spikeOf seeds the
 * server's spike map directly. feed unwraps the adapter of whatever ListFragment is on screen, and
 * feedHas scans that adapter by title. Loading runs asynchronously, so each test polls with
 * waitFor before it asserts. Every test creates a user under its own name.
 */
package com.solnobex.fragment;

import static com.solnobex.AppTestRunner.SERVER;
import static com.solnobex.fragment.Account.loggedIn;
import static com.solnobex.fragment.Account.loginType;
import static com.solnobex.fragment.Account.pref;
import static com.solnobex.fragment.Account.screen;
import static com.solnobex.fragment.Account.tap;
import static com.solnobex.fragment.Account.type;
import static com.solnobex.fragment.Account.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.google.gson.JsonParser;
import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.common.Configuration.LoginType;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

/** Log out, and the feeds that the login and logout broadcasts refresh. */
@RunWith(AppTestRunner.class)
public class LogoutTest {
	/** A public spike of the user, stored on the server as a sync upload leaves it. */
	private static void spikeOf(BackendServer.User owner, String title) {
		// The spike starts at version 1 and num 1, with a random UUID used both as its map key and
		// inside its JSON.
		BackendServer.Spike s = new BackendServer.Spike();
		s.uuid = UUID.randomUUID().toString();
		s.owner = owner.id;
		s.version = 1;
		s.num = 1;
		// Title and UUID are spliced into the JSON unescaped, so a title must hold no double quote
		// or backslash. The creation date is the current Unix seconds minus a fixed offset.
		s.json = JsonParser.parseString("{\"spike_uuid\":\"" + s.uuid + "\",\"title\":\"" + title
				+ "\",\"app_entry_creation_date\":" + (System.currentTimeMillis() / 1000 - 978307200)
				+ ",\"datafields\":[],\"location_latitude\":48.2,\"location_longitude\":16.37}").getAsJsonObject();
		// The write is made under the SERVER monitor, the same lock ProfileTest takes when it adds
		// cohorts.
		synchronized (SERVER) {
			SERVER.spikes.put(s.uuid, s);
		}
	}

	/**
	 * Only valid while the tab content is a ListFragment whose list carries header rows; any other
	 * screen makes the casts throw ClassCastException.
	 */
	private static ListAdapter feed(MainActivity activity) {
		// The pull-to-refresh list wraps the feed's adapter with its loading rows.
		return ((HeaderViewListAdapter) ((ListFragment) screen(activity)).getListView().getAdapter()).getWrappedAdapter();
	}

	/**
	 * Linear scan that casts every item to LogEntry; title.equals makes an entry with a null title
	 * a plain non-match.
	 */
	private static boolean feedHas(MainActivity activity, String title) {
		ListAdapter adapter = feed(activity);
		for (int i = 0; i < adapter.getCount(); i++)
			if (title.equals(((LogEntry) adapter.getItem(i)).title))
				return true;
		return false;
	}

	@Test
	public void logOutForgetsTheAccount() throws Exception {
		BackendServer.User hal = SERVER.createUser("logout_hal", "Hal", "pw", null);
		loggedIn(hal);
		MainActivity activity = Launch.launch().get();
		// Read before logging out, so the assertion below can show that logout replaced the sync
		// identity.
		String syncUuid = SyncInfo.load(activity).syncUUID;
		// Tab 4 holds the logout button, the same tab ProfileTest opens as tag_profile.
		Launch.tapTab(activity, 4);
		tap(activity, R.id.btn_logout);

		assertEquals(LoginType.Off, loginType());
		// Each account key must be removed, not blanked; the key is passed as the assertion
		// message so a failure names it.
		for (String key : new String[] { "pref_username", "pref_user_id", "pref_real_name", "pref_user_api_key" })
			assertNull(key, pref(key));
		assertFalse(syncUuid.equals(SyncInfo.load(activity).syncUUID));
		assertEquals("Log in to see your profile.", ((android.widget.TextView) screen(activity).getView()
				.findViewById(R.id.text_needLogin)).getText().toString());
		assertTrue(screen(activity).getView().findViewById(R.id.btn_login).isShown());
	}

	/** Logged out while the server cannot be reached: the feed must not keep what was loaded for the account. */
	@Test
	public void logOutDropsTheFeedLoadedForTheAccount() throws Exception {
		BackendServer.User ida = SERVER.createUser("logout_ida", "Ida", "pw", null);
		spikeOf(ida, "Ida's bridge");
		loggedIn(ida);
		MainActivity activity = Launch.launch().get();
		Launch.tapTab(activity, 0);
		// The feed must first show the account's spike, so the empty count at the end proves
		// logout cleared it rather than that nothing ever loaded.
		waitFor(() -> feedHas(activity, "Ida's bridge"));
		Launch.tapTab(activity, 4);

		// The connection is gone: the setting now names a loopback port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 makes the system pick a free loopback port; try-with-resources closes the
			// socket again before logout, so any connection to that port is refused.
			Account.conf().localServer = "127.0.0.1:" + closed.getLocalPort();
		}
		tap(activity, R.id.btn_logout);
		// Back on the feed tab the reload fails and an error dialog appears; waiting for it makes
		// sure the failed reload is over before the count is read.
		Launch.tapTab(activity, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, feed(activity).getCount());
	}

	/** The "You" feed, empty while logged out, lists the user's spikes once the login broadcast has gone out. */
	@Test
	public void logInRefreshesTheYouFeed() throws Exception {
		// No loggedIn call: the app starts logged out, and Jan's spike exists only on the server.
		SERVER.createUser("logout_jan", "Jan", "pw", null);
		spikeOf(SERVER.user("logout_jan"), "Jan's tower");
		MainActivity activity = Launch.launch().get();
		Launch.tapTab(activity, 0);
		activity.findViewById(R.id.btn_you_feed).performClick();
		Launch.settle();
		// While logged out the You feed shows the login group and its adapter stays empty.
		waitFor(() -> screen(activity).getView().findViewById(R.id.group_need_login).isShown());
		assertEquals(0, feed(activity).getCount());

		// The first tap leaves the need-login group for the login form; the second, after typing,
		// submits it.
		tap(activity, R.id.btn_login);
		type(activity, R.id.input_username, "logout_jan");
		type(activity, R.id.input_password, "pw");
		tap(activity, R.id.btn_login);
		// Both conditions are polled together, since the login broadcast switches the screen
		// before the feed's reload has finished.
		waitFor(() -> screen(activity) instanceof FeedListFragment && feedHas(activity, "Jan's tower"));
		// With a spike listed, the empty-feed placeholder must be hidden.
		assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.group_emptyFeed).getVisibility());
	}
}
