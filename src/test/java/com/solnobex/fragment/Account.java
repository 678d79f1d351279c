/*
 * Package-private steps for the account tests, built on Launch. They wait for a condition and then
 * settle, find and tap views in the current tab fragment, read Configuration and string
 * preferences, and write a logged-in state directly. Each tap settles the looper, while typing
 * only sets the text.
 */
package com.solnobex.fragment;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.common.Configuration.LoginType;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Steps shared by the account tests (group "account"). */
final class Account {
	private Account() {
	}

	/** Launch.waitFor, then the main looper settles. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Callers pass only the condition, so the timeout message uses a fixed label.
		Launch.waitFor("condition", condition);
		// The extra settle lets UI work posted when the condition became true run before the
		// caller looks.
		Launch.settle();
	}

	static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	static void tap(MainActivity activity, int id) {
		screen(activity).getView().findViewById(id).performClick();
		Launch.settle();
	}

	/**
	 * The field is looked up in the current fragment's view, so a screen without this EditText
	 * makes the call throw.
	 */
	static void type(MainActivity activity, int id, String text) {
		((EditText) screen(activity).getView().findViewById(id)).setText(text);
	}

	static Configuration conf() {
		return (Configuration) Configuration.getInstance();
	}

	static LoginType loginType() {
		return conf().loginType;
	}

	static String pref(String key) {
		// Null when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** The state a finished login leaves (set up directly where the login itself is not under test). */
	static void loggedIn(BackendServer.User user) {
		// commit writes synchronously, so a launch right after reads this user; the id is stored
		// as its string form.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_username", user.username).putString("pref_user_id", String.valueOf(user.id))
				.putString("pref_real_name", user.realName).putString("pref_user_api_key", user.apiKey).commit();
		// Configuration's login type is set alongside the preferences, matching the value launchAs
		// waits for.
		conf().loginType = LoginType.User;
	}
}
