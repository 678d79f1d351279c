/*
 * Shared setup for the feed tests, working against the runner's stub server. spike uploads a spike
 * through the app's own single-spike and image requests. It briefly swaps the device's sync UUID
 * for the user's so the server files the spike under that user, then restores it. logIn writes the
 * preferences a login stores. request finds the latest request on a path, scanning the server's
 * request log backwards from its end.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.stubs.BackendServer;
import com.cybemex.common.util.http.Attachment;
import com.welrinia.gpslog.common.Configuration.LoginType;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;
import com.welrinia.gpslog.service.GPSLogSyncServerRequestBuilder;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Feeds group: spikes uploaded through the app's own single-spike sync, a login as the app stores it, a bounded wait. */
final class Feeds {
	/**
	 * The runner's single server instance, so every test in the package sees the same users and
	 * spikes.
	 */
	static final BackendServer SERVER = AppTestRunner.SERVER;

	private Feeds() {
	}

	static BackendServer.User user(String name) {
		// Real name "Real " plus the name and password "pw". Each call needs a new name.
		return SERVER.createUser(name, "Real " + name, "pw", null);
	}

	/** Uploads a public spike as u, with JPEG photos of the given names, the way a shared spike is synced. */
	static BackendServer.Spike spike(BackendServer.User u, String title, double lat, double lng, String... photos) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		SyncInfo info = SyncInfo.load(c);
		String own = info.syncUUID;
		// The upload is sent with the user's sync UUID, which makes the server file the spike as
		// theirs. The device's own UUID is put back once the upload is done.
		info.syncUUID = u.syncUuid;
		info.save(c);
		LogEntry e = new LogEntry();
		e.title = title;
		e.creationDate = e.lastUpdateTime = new java.util.Date();
		e.latitude = lat;
		e.longitude = lng;
		e.localMod = System.currentTimeMillis();
		ArrayList<File> files = new ArrayList<File>();
		for (String name : photos) {
			// Only names for now. The actual JPEG files are written after the spike has been
			// uploaded.
			files.add(new File(name));
		}
		e.setImageFiles(files);
		Uri uri = c.getContentResolver().insert(((Configuration) Configuration.getInstance()).getLogEntryUri(), e.buildContentValuesForLocal(true));
		// The assertion below reads the server straight after, so these executions must have
		// finished before returning.
		GPSLogSyncServerRequestBuilder.buildUploadSingleSpikesRequest(c, ContentUris.parseId(uri), true, false).execute(null);
		for (String name : photos) {
			// An 80 by 60 image with one red pixel, enough for a valid JPEG.
			BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, Color.RED.getRGB());
			File f = new File(c.getCacheDir(), name);
			ImageIO.write(img, "jpeg", f);
			Attachment a = new Attachment(name, "image/jpeg");
			a.file = f;
			// Each photo goes in its own request, keyed by the spike's entryUUID.
			GPSLogSyncServerRequestBuilder.buildUploadImageRequest(c, e.entryUUID, a).execute(null);
		}
		// Removes the local row, leaving the spike only on the server.
		c.getContentResolver().delete(uri, null, null);
		info.syncUUID = own;
		info.save(c);
		BackendServer.Spike s = SERVER.spike(e.entryUUID);
		// Fails with the title if the spike or any named photo did not arrive.
		assertTrue("uploaded " + title, s != null && s.images.keySet().containsAll(Arrays.asList(photos)));
		return s;
	}

	/** The credentials a login stores. */
	static void logIn(BackendServer.User u) {
		// commit writes at once, so a screen launched right after reads these credentials.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_username", u.username).putString("pref_user_id", String.valueOf(u.id))
				.putString("pref_user_api_key", u.apiKey).commit();
		((Configuration) Configuration.getInstance()).loginType = LoginType.User;
	}

	/** The last request the server received on the path since the n-th request, or null. */
	static BackendServer.Request request(String path, int since) {
		synchronized (SERVER.requests) {
			// Scans from the end down to since inclusive, returning the latest match. It runs
			// under the list's monitor, which other code holding the same lock cannot change
			// meanwhile.
			for (int i = SERVER.requests.size() - 1; i >= since; i--)
				if (SERVER.requests.get(i).path.equals(path))
					return SERVER.requests.get(i);
		}
		return null;
	}
}
