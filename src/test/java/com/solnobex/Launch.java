/*
 * Static helpers the tests share to start MainActivity from the package's launch intent and to
 * advance Robolectric's main looper. Each helper that acts on the UI ends by settling the looper.
 * waitFor alternates looper idling with real sleeps, so work on other threads can post results
 * back before the condition is checked again.
 */
package com.solnobex;

import android.content.Intent;
import android.os.Environment;
import android.widget.TabWidget;

import com.cybemex.common.sync.APIRequestManager;
import com.solnobex.activity.MainActivity;
import com.solnobex.services.LoginExecutor;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.common.Configuration.LoginType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as a launcher does, on a device with its storage mounted. */
public final class Launch {
	private Launch() {
	}

	public static ActivityController<MainActivity> launch() {
		// Set before the activity is built. ShellTest shows that with storage removed the app
		// shows a dialog and closes instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solnobex");
		// setup runs create, start, postCreate, resume and visible, so the activity is fully shown
		// when it is returned.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Lets the main thread run what is due within a second, so transitions end. */
	public static void settle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Runs the main looper while requests go on in their threads, until the condition holds (at most
	 * 15 s).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 rounds, each ending in a 50 ms real sleep. The condition is checked after the looper
		// has run, so results posted to the main thread count toward it.
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Starts the app and logs the user in through LoginExecutor, as the login screen does. */
	public static MainActivity launchAs(BackendServer.User user) throws Exception {
		MainActivity activity = launch().get();
		// The login runs through the request manager's executor; waitFor keeps the looper running
		// so its result can reach Configuration.
		APIRequestManager.execute(new LoginExecutor(activity, user.username, user.password));
		waitFor("login", () -> ((Configuration) Configuration.getInstance()).loginType == LoginType.User);
		return activity;
	}

	/** A tap on tab i of the tab bar. */
	public static void tapTab(MainActivity activity, int i) {
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		// The index is the tab's position in the widget; a bad index leaves nothing to click and
		// throws.
		tabs.getChildTabViewAt(i).performClick();
		settle();
	}
}
