/*
 * Exercises the advanced settings screen against the stub backend and the device's entry table. It
 * checks the labels the screen shows, the two preference checkboxes, full sync and clear cache.
 * Every test starts with open. That call launches the app logged in, walks from the profile tab to
 * the screen, and fills mMe, mActivity and mConf. localEntry and rows read those fields, so they
 * must run after open. Both go through the activity's content resolver on the entry URI from the
 * shared Configuration.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The advanced screen under the profile: what it shows, full sync, clear cache, the SSL and Skyhook settings. */
@RunWith(AppTestRunner.class)
public class AdvanceTest {
	/**
	 * All three fields are set by open and stay null until it runs. Each test gets a fresh
	 * instance, so nothing carries over between tests.
	 */
	private BackendServer.User mMe;
	private MainActivity mActivity;
	private Configuration mConf;

	private View open() throws Exception {
		mMe = Social.user("me");
		mActivity = Launch.launchAs(mMe);
		mConf = (Configuration) Configuration.getInstance();
		// Tab indices count from zero, so 4 is the fifth tab, which holds the profile screen whose
		// button leads here.
		Launch.tapTab(mActivity, 4);
		mActivity.getSupportFragmentManager().findFragmentByTag("tag_profile").getView().findViewById(R.id.btn_underTheHood).performClick();
		// Fragment transactions commit asynchronously, so settle lets the advanced fragment attach
		// before it is looked up by tag.
		Launch.settle();
		return mActivity.getSupportFragmentManager().findFragmentByTag("tag_advance").getView();
	}

	/** A spike saved on the device and not uploaded yet, as SpikeFragment stores it. */
	private LogEntry localEntry(long localMod) {
		LogEntry entry = new LogEntry();
		entry.title = "Local " + mMe.username;
		entry.username = mMe.username;
		entry.userId = mMe.id;
		// A nonzero localMod marks a row still waiting to upload, and 0 marks one already sent.
		// The clear-cache test relies on this, since localEntry(0) there stands for an uploaded
		// row.
		entry.localMod = localMod;
		mActivity.getContentResolver().insert(mConf.getLogEntryUri(), entry.buildContentValuesForLocal(true));
		return entry;
	}

	private int rows(String uuid) {
		// Counts the rows with the given EntryUUID, so it returns 0 once a row is deleted. The
		// try-with-resources closes the cursor even when getCount throws.
		try (Cursor c = mActivity.getContentResolver().query(mConf.getLogEntryUri(), new String[] { "_id" }, "EntryUUID = ?", new String[] { uuid }, null)) {
			return c.getCount();
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBuildAndKeepsTheSettings() throws Exception {
		View view = open();
		assertEquals(mConf.getMainVersion(), text(view, R.id.text_version));
		assertEquals("1", text(view, R.id.text_build));
		assertEquals(mConf.getAPIServerUrl(), text(view, R.id.text_server));
		assertEquals("0", text(view, R.id.text_imagesWaitingUpload));

		CheckBox ssl = (CheckBox) view.findViewById(R.id.checkbox_enableSSLConnection);
		// Ticked on a new install, as every request reads the setting.
		assertTrue(ssl.isChecked());
		// Each click flips the box and writes the preference. Reading back with the opposite
		// default proves a value was stored, not that the default came back.
		ssl.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("pref_enable_ssl", true));
		ssl.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("pref_enable_ssl", false));
		CheckBox skyhook = (CheckBox) view.findViewById(R.id.checkbox_useSkyhook);
		// The box is hidden, but setChecked still writes its preference, so its listener remains
		// wired.
		assertEquals(View.GONE, skyhook.getVisibility());
		skyhook.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("pref_use_skyhook_only", false));
	}

	@Test
	public void fullSyncUploadsWhatWaits() throws Exception {
		View view = open();
		LogEntry entry = localEntry(System.currentTimeMillis());
		view.findViewById(R.id.btn_startFullSync).performClick();
		// Waits on both ends: the server holds the spike, and the local row's localMod has been
		// reset to 0, which marks it as acknowledged.
		Launch.waitFor("upload", () -> Social.SERVER.spike(entry.entryUUID) != null && LogEntry.getLogEntryByUUID(mActivity, entry.entryUUID).localMod == 0);
		assertEquals(mMe.id, Social.SERVER.spike(entry.entryUUID).owner);
		assertEquals("Local " + mMe.username, Social.SERVER.spike(entry.entryUUID).json.get("title").getAsString());
	}

	@Test
	public void fullSyncWithoutNetworkSaysSoOnce() throws Exception {
		View view = open();
		localEntry(System.currentTimeMillis());
		// With no active network the app sees no connection, so the sync must stop and report it.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		view.findViewById(R.id.btn_startFullSync).performClick();
		// The sync reports on its own thread, hence the wait. String.valueOf turns a null (no
		// toast yet) into "null" so startsWith cannot throw.
		Launch.waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network"));
		assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearCacheEmptiesTheCacheAndDropsUploadedRows() throws Exception {
		View view = open();
		// An ordinary file in the cache directory, which clearing must remove along with
		// everything else there.
		File cached = new File(mConf.getCacheDir(), "feed-cache-file");
		assertTrue(cached.createNewFile());
		LogEntry uploaded = localEntry(0);
		LogEntry waiting = localEntry(System.currentTimeMillis());
		view.findViewById(R.id.btn_clearCache).performClick();
		assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		// The uploaded row (localMod 0) is dropped while the waiting one is kept, so unsent spikes
		// survive a cache clear.
		assertEquals(0, rows(uploaded.entryUUID));
		assertEquals(1, rows(waiting.entryUUID));
	}
}
