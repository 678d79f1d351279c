/*
 * Builds the intents the app uses: browser, share, email, map, settings, image picking, camera,
 * store and APK install. It starts them through wrappers that log a missing target activity
 * instead of crashing. It also creates and updates MediaStore image rows: createImageUri makes the
 * row that the camera writes into, and updateImageUri fills in the file facts once the photo
 * exists. None of the methods keep state.
 */
package com.cybemex.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds the intents the app starts, and starts them without failing when no activity can take
 * one.
 */
public class IntentHelper {

	/**
	 * Compared with the installer package recorded for this app.
	 */
	private static final String MARKET_INSTALLER = "com.android.vending";

	/**
	 * When no activity can take the intent, the failure is only logged, and the caller gets no
	 * sign that nothing started.
	 */
	public static void startActivityWrapper(Activity a, Intent i) {
		try {
			a.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e("No activity for %s.", e, i);
		}
	}

	public static void startActivityWrapper(Activity a, Intent i, int requestCode) {
		try {
			a.startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e("No activity for %s.", e, i);
		}
	}

	public static void startActivityWrapper(Fragment f, Intent i) {
		try {
			f.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e("No activity for %s.", e, i);
		}
	}

	/**
	 * The result comes back to the fragment's onActivityResult.
	 */
	public static void startActivityWrapper(Fragment f, Intent i, int requestCode) {
		try {
			f.startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e("No activity for %s.", e, i);
		}
	}

	public static Intent getBrowserIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent getShareIntent(String subject, String text, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Wrapping the intent in a chooser makes the user pick a target app every time.
		return Intent.createChooser(intent, chooserTitle);
	}

	/**
	 * to and attachments may be null.
	 */
	public static Intent getEmailIntent(String subject, String body, String[] to, ArrayList<Uri> attachments) {
		boolean attached = !Utils.isEmptyCollection(attachments);
		// SEND_MULTIPLE is chosen only when there are attachments, because EXTRA_STREAM then
		// carries a list of URIs.
		Intent intent = new Intent(attached ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if (attached) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		}
		return intent;
	}

	public static Intent getMapIntent(double lat, double lon, String label) {
		// Locale.US keeps '.' as the decimal separator, and %f gives six decimals. For example,
		// 48.5, 2.25 and "Depot" give "geo:0,0?q=48.500000,2.250000(Depot)". A null label becomes
		// empty.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", lat, lon,
				Uri.encode(label == null ? "" : label))));
	}

	public static Intent getGPSSettingIntent() {
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	public static Intent getChooseImageIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	public static Intent getCameraIntent(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return intent;
	}

	/**
	 * No standard extra carries a pixel limit, so sizeLimit is not passed on: CameraLauncher
	 * resizes the photo afterwards.
	 */
	public static Intent getCameraIntent(File output, int sizeLimit) {
		return getCameraIntent(Uri.fromFile(output));
	}

	public static Intent getGooglePlayIntent(String pkg) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
	}

	/**
	 * Also used in a PendingIntent, hence NEW_TASK.
	 */
	public static Intent getApkInstallerIntent(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent getMainIntent(Context c, Class<?> activityClass) {
		Intent intent = new Intent(c, activityClass);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}

	public static boolean isInstalledByMarket(Context c) {
		// If no installer is recorded, the comparison is simply false.
		return MARKET_INSTALLER.equals(c.getPackageManager().getInstallerPackageName(c.getPackageName()));
	}

	/**
	 * A new MediaStore image row for the camera to write into; loc may be null.
	 */
	@SuppressWarnings("deprecation")
	public static Uri createImageUri(ContentResolver cr, Location loc) {
		ContentValues values = new ContentValues();
		// One timestamp supplies both the title, as text, and DATE_TAKEN, in milliseconds.
		long now = System.currentTimeMillis();
		values.put(MediaStore.Images.Media.TITLE, Long.toString(now));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);
		if (loc != null) {
			values.put(MediaStore.Images.Media.LATITUDE, loc.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, loc.getLongitude());
		}
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static void updateImageUri(ContentResolver cr, Uri uri, File f) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		values.put(MediaStore.Images.Media.SIZE, f.length());
		// DATE_MODIFIED is stored in seconds, unlike DATE_TAKEN above, which is in milliseconds.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, f.lastModified() / 1000);
		cr.update(uri, values, null, null);
	}
}
