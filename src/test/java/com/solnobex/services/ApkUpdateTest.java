/*
 * Drives the update check made when the app starts, against the shared test backend. Each test
 * sets SERVER.latestBuild, launches MainActivity through Launch, and then waits on dialogs,
 * preferences or recorded server requests. dialogSaying polls until the shown AlertDialog carries
 * a given message, which lets a test step through the offer dialog and then the install dialog in
 * order.
 */
package com.solnobex.services;

import static com.solnobex.Launch.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.cybemex.common.util.ApkUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.zip.ZipFile;

/** At start the app asks the server for its latest build; a newer one is offered, downloaded and installed. */
@RunWith(AppTestRunner.class)
public class ApkUpdateTest {
	/**
	 * SERVER is static and outlives each test, so the offered build is reset after every one.
	 */
	@After
	public void offerNothing() {
		AppTestRunner.SERVER.latestBuild = 0;
	}

	private static AlertDialog dialogSaying(String message) throws InterruptedException {
		// The latest dialog is fetched again on every poll, because each new dialog replaces the
		// previous one. String.valueOf turns the CharSequence message, or null, into a string that
		// can be compared.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerBuildIsDownloadedAndInstalled() throws Exception {
		// Build 2 is expected to be offered; the same-build test shows that build 1 is not.
		AppTestRunner.SERVER.latestBuild = 2;
		MainActivity activity = Launch.launch().get();
		AlertDialog offer = dialogSaying("A new version of Solnobex is available. Update now?");
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog install = dialogSaying("The update is downloaded. Install it now?");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download-done notification is looked up under the id notification_download_done.
		assertTrue(shadowOf(notifications).getNotification(com.cybemex.R.string.notification_download_done) != null);
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's work on the main looper so that the installer activity has been started
		// before it is read.
		ShadowLooper.idleMainLooper();
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertEquals("app-2.apk", apk.getName());
		// The downloaded file must open as a zip holding build.txt, so its content arrived whole
		// and not just its name.
		try (ZipFile zip = new ZipFile(apk)) {
			assertTrue(zip.getEntry("build.txt") != null);
		}
	}

	@Test
	public void laterWaitsADay() throws Exception {
		AppTestRunner.SERVER.latestBuild = 2;
		MainActivity activity = Launch.launch().get();
		dialogSaying("A new version of Solnobex is available. Update now?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		long next = PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_next_update_date", 0);
		// Checking against 23 hours keeps a day-ahead date passing, even though some time passes
		// between storing it and this check.
		assertTrue(next > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}

	@Test
	public void noCheckBeforeTheNextDateLeavesNothingUpdating() {
		// commit() writes the date synchronously, so the check at launch already sees a date one
		// hour ahead.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("pref_next_update_date", System.currentTimeMillis() + 3600 * 1000L).commit();
		Launch.launch();
		ApkUpdater.setCheckUpdateDelegate(null);
		assertFalse(ApkUpdater.isUpdating());
	}

	@Test
	public void theSameBuildIsNotOffered() throws Exception {
		AppTestRunner.SERVER.latestBuild = 1;
		// Only requests made after this launch are searched.
		int before = AppTestRunner.SERVER.requests.size();
		Launch.launch();
		waitFor("update check", () -> {
			// The list is locked while it is scanned, because subList views stay valid only while
			// the list is not changed.
			synchronized (AppTestRunner.SERVER.requests) {
				return AppTestRunner.SERVER.requests.subList(before, AppTestRunner.SERVER.requests.size()).stream()
						.anyMatch(r -> r.path.endsWith(BackendServer.UPDATE_INFO));
			}
		});
		// Waits until the updater has handled the answer and then idles the looper; after that,
		// any offer dialog would already be showing.
		waitFor("answer", () -> !ApkUpdater.isUpdating());
		ShadowLooper.idleMainLooper();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
