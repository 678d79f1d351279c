/*
 * Prepares the social tests against the stub backend shared through AppTestRunner. user registers
 * uniquely named accounts. spike uploads a log entry as the owner's device would and returns the
 * server's record of it. openFromFeed taps that spike's row in the Popular feed and returns the
 * spike fragment. Tests call them in that order: users, then the spike, then the app launch and
 * openFromFeed.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cybemex.common.util.JsonHelper;
import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.DataField;
import com.welrinia.gpslog.entity.LogEntry;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;

/** Set-up for the social tests: users on the server, a spike uploaded for one of them, the app logged in. */
final class Social {
	static final BackendServer SERVER = AppTestRunner.SERVER;
	private static int sCount;

	private Social() {
	}

	/** A registered user with a name unique in this JVM. */
	static BackendServer.User user(String role) {
		// The name joins "social", the nanoTime remainder, the role and a counter. For example,
		// remainder 12345678, role "owner" and the third call give "social12345678owner3". The
		// counter keeps two calls apart even when the remainder repeats.
		return SERVER.createUser("social" + System.nanoTime() % 100000000 + role + ++sCount, "Social " + role, "pw", null);
	}

	/** The user's spike as the app uploads it (a sync message from the user's device); privacy null keeps it unset. */
	static BackendServer.Spike spike(BackendServer.User owner, String title, String privacy) throws Exception {
		LogEntry entry = new LogEntry();
		entry.title = title;
		entry.creationDate = entry.lastUpdateTime = new java.util.Date();
		entry.latitude = 48.2;
		entry.longitude = 16.37;
		// A privacy value becomes a single data field of built-in type 1. With null, the entry
		// carries no data fields at all.
		if (privacy != null) {
			DataField field = new DataField(1);
			field.setStringRepresentation(privacy);
			LinkedList<DataField> fields = new LinkedList<DataField>();
			fields.add(field);
			entry.setDataFields(fields);
		}
		// preJson runs on the finished entry before it is serialised into the LogEntries form
		// value.
		entry.preJson();
		String body = "Message=SYNC_FROMIPHONE&SyncMode=SyncActionModeOneByOne&SyncUUID=" + owner.syncUuid + "&LogEntries="
				+ URLEncoder.encode(JsonHelper.toJson(Collections.singletonList(entry), LogEntry.class), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + SERVER.getAddress() + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode waits for the reply, so the upload has been handled by the time the
		// server is asked for the spike below.
		assertTrue(c.getResponseCode() == 200);
		c.getInputStream().close();
		// The entry's UUID is what ties this upload to the server's record.
		return SERVER.spike(entry.entryUUID);
	}

	/** Opens the spike from the feed tab (Popular), by tapping its row. */
	static SpikeFragment openFromFeed(MainActivity activity, String title) throws Exception {
		Launch.tapTab(activity, 0);
		FeedListFragment feed = (FeedListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_feed");
		ListView list = feed.getListView();
		int row = Spikes.row(list, title);
		// Passes the row index as both position and id, with no row view.
		list.performItemClick(null, row, row);
		Launch.settle();
		return (SpikeFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_spike");
	}
}
