package com.solnobex;

import android.content.Intent;
import android.os.Environment;
import android.widget.TabWidget;

import com.solnobex.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app as a launcher does, on a device with its storage mounted. */
public final class Launch {
	private Launch() {
	}

	public static ActivityController<MainActivity> launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solnobex");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Lets the main thread run what is due within a second, so transitions end. */
	public static void settle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** A tap on tab i of the tab bar. */
	public static void tapTab(MainActivity activity, int i) {
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		tabs.getChildTabViewAt(i).performClick();
		settle();
	}
}
