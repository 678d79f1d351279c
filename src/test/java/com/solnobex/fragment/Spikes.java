/*
 * Helpers that play the device around the app in the spike tests. synced uploads a spike as the
 * owner's device would. userFeedRow, row and openFromUserFeed find and open that spike in a user's
 * feed. fix, camera and gallery answer the location manager and the activities the app starts.
 * Media serves the media store authority; its static FILES map ties each row id to a file that
 * camera and gallery write images into. Callers must install Media before the app inserts rows,
 * and must answer started activities in order, since camera and gallery take the next pending one.
 */
package com.solnobex.fragment;

import static com.solnobex.Launch.waitFor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.provider.MediaStore;

import com.cybemex.common.util.http.Attachment;
import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.DataField;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;
import com.welrinia.gpslog.service.GPSLogSyncServerRequestBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

/** Set-up for the spike tests: users, a spike synced from a user's device, the login, a GPS fix, the device's camera and gallery. */
final class Spikes {
	static final BackendServer SERVER = AppTestRunner.SERVER;

	private Spikes() {
	}

	/**
	 * A public spike rated four stars, made on the owner's device and synced through the app's own
	 * sync requests (the spike, then its photos), created at the given time.
	 */
	static BackendServer.Spike synced(BackendServer.User owner, String title, Date created, String... photos) throws Exception {
		// Reuses the app's own SyncInfo. Its UUID is swapped for the owner's so the app's requests
		// act as the owner's device, and it is restored at the end.
		Context c = RuntimeEnvironment.getApplication();
		SyncInfo info = SyncInfo.load(c);
		String device = info.syncUUID;
		info.syncUUID = owner.syncUuid;
		info.save(c);
		LogEntry e = new LogEntry();
		e.title = title;
		e.note = "About " + title;
		e.tags = "Fair";
		e.locTags = "Prater";
		e.latitude = 48.2;
		e.longitude = 16.37;
		e.accuracy = 8f;
		e.creationDate = e.lastUpdateTime = created;
		e.localMod = System.currentTimeMillis();
		// A data field of built-in type 6 holds the rating; "80" shows as four stars.
		DataField rating = new DataField(6);
		rating.setStringRepresentation("80");
		LinkedList<DataField> fields = new LinkedList<DataField>();
		fields.add(rating);
		e.setDataFields(fields);
		ArrayList<File> files = new ArrayList<File>();
		// Each photo is a 400 by 300 orange JPEG written to the cache directory under its given
		// name.
		for (String name : photos)
			files.add(jpeg(new File(c.getCacheDir(), name), 400, 300, Color.ORANGE));
		e.setImageFiles(files);
		// The entry has to be in the local store, because the upload request is built from the row
		// id.
		Uri row = c.getContentResolver().insert(((Configuration) Configuration.getInstance()).getLogEntryUri(), e.buildContentValuesForGlobal());
		// The spike goes first and each photo follows with the entry's UUID, so every photo upload
		// names a spike the server already holds.
		GPSLogSyncServerRequestBuilder.buildUploadSingleSpikesRequest(c, ContentUris.parseId(row), false, false).execute(null);
		for (File f : files) {
			Attachment a = new Attachment(f.getName(), "image/jpeg");
			a.file = f;
			GPSLogSyncServerRequestBuilder.buildUploadImageRequest(c, e.entryUUID, a).execute(null);
		}
		// Removing the local row leaves the spike only on the server, as if it had been made on
		// another device.
		c.getContentResolver().delete(row, null, null);
		info.syncUUID = device;
		info.save(c);
		BackendServer.Spike s = SERVER.spike(e.entryUUID);
		// Checks that every photo arrived before handing the record back.
		assertEquals(photos.length, s.images.size());
		return s;
	}

	/** Opens the user's feed as a tap on a spike's avatar does; waits for the row of the spike with that title. */
	static LogEntry userFeedRow(MainActivity activity, String username, String title) throws Exception {
		Bundle args = new Bundle();
		ControllerArguments.setLoaderIndex(args, 5);
		ControllerArguments.setUsername(args, username);
		ControllerArguments.setRefresh(args, true);
		ControllerArguments.setReset(args, true);
		activity.navigateTo("tag_feed", args, true);
		Launch.settle();
		ListView list = ((FeedListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_feed")).getListView();
		return (LogEntry) list.getAdapter().getItem(row(list, title));
	}

	/** Waits for the feed list to hold the spike with that title; its position in the list. */
	static int row(ListView list, String title) throws InterruptedException {
		int[] row = { -1 };
		waitFor("row " + title, () -> {
			// Starts at 1, skipping index 0. If several rows share the title, the last one wins;
			// while none matches, -1 keeps the wait going.
			for (int i = 1; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof LogEntry && title.equals(((LogEntry) list.getAdapter().getItem(i)).title))
					row[0] = i;
			return row[0] >= 0;
		});
		return row[0];
	}

	/** Taps the spike's row in the user's feed. */
	static void openFromUserFeed(MainActivity activity, String username, String title) throws Exception {
		LogEntry entry = userFeedRow(activity, username, title);
		ListView list = ((FeedListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_feed")).getListView();
		// Compares by identity, so the row clicked is the exact object userFeedRow returned.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == entry)
				list.performItemClick(null, i, i);
		Launch.settle();
	}

	/** The options menu item as the action bar shows it for the screen. */
	static android.view.MenuItem menuItem(MainActivity activity, int id) {
		// Creates and prepares a fresh menu on each call, so visibility reflects the activity's
		// state now rather than a menu shown earlier.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id);
	}

	/** A GPS fix as the device reports it. */
	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Accuracy 8, the same value synced spikes carry.
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper delivers the fix to listeners before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/** The camera app: writes a photo into the output the app asked for, and returns OK (or cancels). */
	static void camera(Activity activity, boolean take) throws Exception {
		// Takes the next activity started for result, which must be the capture request. The app
		// must already have inserted the output row into Media, or the file lookup below finds
		// nothing.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		if (take) {
			Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Writes a 640 by 480 blue JPEG to the file mapped to the output URI's id.
			ImageIO.write(image(640, 480, Color.BLUE), "jpeg", Media.FILES.get(ContentUris.parseId(output)));
		}
		// The result carries an empty intent; only the file written above holds the photo.
		Shadows.shadowOf(activity).receiveResult(started.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
		ShadowLooper.idleMainLooper();
	}

	/** The gallery: picks a photo of the given colour from the media store. */
	static void gallery(Activity activity, Color color) throws Exception {
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		// The picked image gets its own media row, so its id and file come from Media.insert.
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		File f = Media.FILES.get(ContentUris.parseId(picked));
		ImageIO.write(image(300, 200, color), "jpeg", f);
		// Tells the resolver which stream to return for the picked URI, so opening it reads this
		// file.
		Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowLooper.idleMainLooper();
	}

	static BufferedImage image(int w, int h, Color color) {
		// Uses TYPE_INT_RGB, which has no alpha channel, so the JPEG writer can encode it.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return img;
	}

	/** A photo file of the given size in one colour. */
	static File jpeg(File f, int w, int h, Color color) throws Exception {
		// Creates the parent folders first, since ImageIO.write needs the directory to exist.
		f.getParentFile().mkdirs();
		ImageIO.write(image(w, h, color), "jpeg", f);
		return f;
	}

	/** The device's media store: image rows whose files lie in the camera folder. */
	public static class Media extends ContentProvider {
		/**
		 * Maps row id to file. It is static so camera and gallery can find the file the app's row
		 * points at. install clears it, but sLastId keeps counting, so ids are not reused within
		 * one JVM.
		 */
		static final Map<Long, File> FILES = new HashMap<Long, File>();
		private static long sLastId;

		static void install() {
			FILES.clear();
			// Registers the provider under "media", the authority the MediaStore URIs use.
			Robolectric.setupContentProvider(Media.class, "media");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1. A row without DATA gets DCIM/IMG_<id>.jpg under the external files
			// directory, so the third such insert maps to IMG_3.jpg.
			long id = ++sLastId;
			File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
			dcim.mkdirs();
			FILES.put(id, values.containsKey(MediaStore.Images.Media.DATA) ? new File(values.getAsString(MediaStore.Images.Media.DATA)) : new File(dcim, "IMG_" + id + ".jpg"));
			// Always returns a URI under the external images URI, whatever URI was passed.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one DATA column holding the file path, or an empty cursor for an unknown id.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			File f = FILES.get(ContentUris.parseId(uri));
			if (f != null)
				c.addRow(new Object[] { f.getAbsolutePath() });
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row for a known id but stores nothing from the values.
			return FILES.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Drops the mapping and reports whether one existed; the file on disk is left in
			// place.
			File f = FILES.remove(ContentUris.parseId(uri));
			return f == null ? 0 : 1;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
