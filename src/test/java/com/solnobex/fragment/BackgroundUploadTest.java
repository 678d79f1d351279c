/*
 * Checks that a spike stored locally, with a photo, is uploaded only once Wi-Fi is connected. The
 * spike and its photo are put in the entry table directly. connect then fakes two connectivity
 * changes, first to mobile data and then to Wi-Fi. After mobile data the sync runs but sends
 * nothing. After Wi-Fi the test waits on the stub server for the spike and its image, then for the
 * upload executor to finish, and finally checks the local row and the cached photo.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cybemex.common.sync.APIRequestManager;
import com.solnobex.Launch;
import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/** A spike saved while the upload could not run goes up, with its photo, once Wi-Fi connects. */
@RunWith(AppTestRunner.class)
public class BackgroundUploadTest {
	/** The device joins a network of the given type and the system tells the apps. */
	private static void connect(MainActivity a, int type) {
		// A connected, available NetworkInfo of the given type with subtype 0.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		Shadows.shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// Setting the shadow alone informs no one. The broadcast is what makes the app's
		// connectivity receivers run.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void savedSpikeIsUploadedWithItsPhotoWhenWifiConnects() throws Exception {
		BackendServer.User u = Social.user("bg");
		MainActivity a = Launch.launchAs(u);
		// stored as the spike screen stores a new spike; its own upload did not get through
		LogEntry e = new LogEntry();
		e.title = "Offline spike";
		e.localMod = System.currentTimeMillis();
		// A 500 by 400 JPEG under the name LogEntry.getPhotoFileName gives. Its width of 500 is
		// checked later to prove the server received these very bytes.
		File photo = Spikes.jpeg(new File(((Configuration) Configuration.getInstance()).getHomeDir(), LogEntry.getPhotoFileName()), 500, 400, Color.GREEN);
		e.setImageFiles(new ArrayList<File>(Collections.singletonList(photo)));
		a.getContentResolver().insert(((Configuration) Configuration.getInstance()).getLogEntryUri(), e.buildContentValuesForLocal(true));

		connect(a, ConnectivityManager.TYPE_MOBILE); // mobile data: the upload sync waits for Wi-Fi
		// No sync has been recorded before the first connectivity change, so the wait below sees a
		// run caused by it.
		assertNull(SyncInfo.load(a).syncLastStats.lastSyncDate);
		Launch.waitFor("sync run on mobile data", () -> SyncInfo.load(a).syncLastStats.lastSyncDate != null);
		assertNull(Spikes.SERVER.spike(e.entryUUID));
		// A serverVersion of -1 means the server has never acknowledged the row. The sync on
		// mobile data ran yet sent nothing.
		assertEquals(-1, LogEntry.getLogEntryByUUID(a, e.entryUUID).serverVersion);

		connect(a, ConnectivityManager.TYPE_WIFI);
		// The spike and its photo reach the server in separate requests, so the wait also requires
		// a non-empty image map.
		Launch.waitFor("uploaded", () -> Spikes.SERVER.spike(e.entryUUID) != null && !Spikes.SERVER.spike(e.entryUUID).images.isEmpty());
		BackendServer.Spike s = Spikes.SERVER.spike(e.entryUUID);
		assertEquals("Offline spike", s.json.get("title").getAsString());
		assertEquals(500, ImageIO.read(new ByteArrayInputStream(s.images.get(photo.getName()))).getWidth());
		// The executor named sync_upload is gone once the sync ends. Reading the row before that
		// could still find localMod unreset.
		Launch.waitFor("sync ends", () -> APIRequestManager.getExecutor("sync_upload") == null);
		LogEntry kept = LogEntry.getLogEntryByUUID(a, e.entryUUID); // acknowledged rows stay, with the server's version
		assertEquals(s.version, kept.serverVersion);
		assertEquals(0, kept.localMod);
		// After upload the photo is also present in the cache directory under the same file name.
		assertTrue(new File(((Configuration) Configuration.getInstance()).getCacheDir(), photo.getName()).exists());
	}
}
