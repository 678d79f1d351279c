/*
 * Runs SyncAllExecutor through APIRequestManager against the shared BackendServer. saveLocalEntry
 * writes a LogEntry and its photo file into the home folder, and sync() queues an executor and
 * polls until its callback records an outcome. The assertions then read the spike the server
 * stored, along with the local rows and folders. The first test also uploads, empties the device,
 * and syncs again to check the download path. The second test shows that a photo the server lacks
 * stays queued without failing the sync.
 */
package com.welrinia.gpslog.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Utils;
import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.DownloadImage;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A library caller's full two-way sync: entries and photos up, then down onto an emptied device. */
@RunWith(AppTestRunner.class)
public class SyncAllExecutorTest {
	private static final BackendServer SERVER = AppTestRunner.SERVER;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Configuration mConf = Configuration.getInstance();

	@Test
	public void entryAndPhotoGoUpThenComeBackToAnEmptiedDevice() throws Exception {
		byte[] jpeg = jpeg();
		LogEntry entry = saveLocalEntry("Summit", "summit.jpg", jpeg);
		// The upload's acknowledgement (ms localMod against the echoed seconds) must clear the
		// entry before the download stage brings the server copy.
		final long[] localModAfterUpload = { -1 };
		final String uuid = entry.entryUUID;
		// Descendants are included, so changes notified on item URIs reach the observer too.
		mApp.getContentResolver().registerContentObserver(mConf.getLogEntryUri(), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				// Records LocalMod only at the first change seen while the server's last request
				// is the upload.
				if (localModAfterUpload[0] == -1 && "SYNC_FROMIPHONE".equals(SERVER.lastRequest().params.get("Message")))
					localModAfterUpload[0] = LogEntry.getLogEntryByUUID(mApp, uuid).localMod;
			}
		});

		assertEquals("done", sync());
		assertEquals(0, localModAfterUpload[0]);
		// The server's spike is looked up by UUID, and its version must match the local row's
		// serverVersion.
		BackendServer.Spike spike = SERVER.spike(entry.entryUUID);
		assertEquals("Summit", spike.json.get("title").getAsString());
		assertArrayEquals(jpeg, spike.images.get("summit.jpg"));
		LogEntry synced = LogEntry.getLogEntryByUUID(mApp, entry.entryUUID);
		assertEquals(0, synced.localMod);
		assertEquals(spike.version, synced.serverVersion);
		// After its upload the photo moves from the home folder to the cache.
		assertFalse(new File(mConf.getHomeDir(), "summit.jpg").exists());
		assertTrue(new File(mConf.getCacheDir(), "summit.jpg").exists());

		// A device that lost its rows and photos gets both back.
		emptyDevice();
		assertEquals("done", sync());
		LogEntry restored = LogEntry.getLogEntryByUUID(mApp, entry.entryUUID);
		assertEquals("Summit", restored.title);
		assertEquals(spike.version, restored.serverVersion);
		// Creation dates are compared with milliseconds dropped.
		assertEquals(Utils.getTimeWithoutMillisecond(entry.creationDate), Utils.getTimeWithoutMillisecond(restored.creationDate));
		assertArrayEquals(jpeg, Utils.fileToBytes(new File(mConf.getHomeDir(), "summit.jpg")));
		// An empty queue means every photo came down.
		assertEquals(0, DownloadImage.load(mApp).size());
		assertNotNull(SyncInfo.load(mApp).syncLastStats.lastSyncDate);
	}

	@Test
	public void aPhotoTheServerLacksStaysQueuedAndTheSyncStillEnds() throws Exception {
		// The photo's file is empty: it is not uploaded, and the download stage asks for it.
		LogEntry entry = saveLocalEntry("No photo", "lost.jpg", new byte[0]);
		assertEquals("done", sync());
		assertTrue(SERVER.spike(entry.entryUUID).images.isEmpty());
		ArrayList<DownloadImage> queued = DownloadImage.load(mApp);
		assertEquals(1, queued.size());
		assertEquals("lost.jpg", queued.get(0).fileName);
		assertTrue(Utils.isEmptyFile(new File(mConf.getHomeDir(), "lost.jpg")));
	}

	/** A new entry stored as SpikeFragment stores one, with a photo file in the home folder. */
	private LogEntry saveLocalEntry(String title, String photo, byte[] photoBytes) throws Exception {
		LogEntry entry = new LogEntry();
		entry.title = title;
		entry.latitude = 47.1;
		entry.longitude = 8.2;
		File file = new File(mConf.getHomeDir(), photo);
		Utils.bytesToFile(photoBytes, file);
		ArrayList<File> files = new ArrayList<File>();
		files.add(file);
		entry.setImageFiles(files);
		// A modification time whose milliseconds are not zero.
		entry.localMod = 1400000000123L;
		mApp.getContentResolver().insert(mConf.getLogEntryUri(), entry.buildContentValuesForLocal(true));
		// Reads the row back by UUID, so the caller holds what the provider stored.
		return LogEntry.getLogEntryByUUID(mApp, entry.entryUUID);
	}

	/**
	 * Removes every row through the directory URI, deletes the home folder, and sets
	 * syncLastVersion back to 0 so the next sync starts from version 0.
	 */
	private void emptyDevice() {
		mApp.getContentResolver().delete(mConf.getLogEntryUri(), null, null);
		Utils.deleteFolder(mConf.getHomeDir());
		SyncInfo info = SyncInfo.load(mApp);
		info.syncLastVersion = 0;
		info.save(mApp);
	}

	/** Queues a SyncAllExecutor as the app queues its executors; "done", "cancelled" or the error. */
	private String sync() {
		final String[] outcome = { null };
		RequestExecutor<Long> executor = new SyncAllExecutor(mApp);
		executor.addRequestCallback(new RequestExecutor.RequestCallback<Long>() {
			public void onRequestComplete(Long result) {
				outcome[0] = "done";
			}

			public void onRequestCancelled(Long result) {
				outcome[0] = "cancelled";
			}

			public void onRequestFailed(Long result, String errorMsg) {
				outcome[0] = "failed: " + errorMsg;
			}

			public void updateProgress(Integer... progress) {
			}

			public void updateProgressText(String... text) {
			}

			public Handler getMainHandler() {
				// Callbacks are given a handler on the main looper; Launch.settle runs between
				// polls.
				return new Handler(Looper.getMainLooper());
			}
		});
		APIRequestManager.queue(executor);
		// Polls up to 400 times at 50 ms, about 20 s. If no callback fires, the method returns
		// null and the caller's "done" assertion fails.
		for (int i = 0; i < 400 && outcome[0] == null; i++) {
			Launch.settle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return outcome[0];
	}

	private static byte[] jpeg() throws Exception {
		// A 40×30 RGB image with one red pixel, encoded by ImageIO, gives real JPEG bytes that can
		// be compared after the round trip.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(5, 5, 0xFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", out);
		return out.toByteArray();
	}
}
