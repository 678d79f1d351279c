/*
 * Tests MainActivity's shell: the storage check at launch, a key pressed with nothing focused, the
 * centre button, tab switching with its back stack, and the privacy notice and policy dialogs. The
 * current screen is always the fragment in the tab content area. Every tap or Back is followed by
 * settling the main looper, so fragment transactions and dialogs have run before the assertions.
 */
package com.solnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabWidget;

import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.fragment.FeedListFragment;
import com.solnobex.fragment.LoginFragment;
import com.solnobex.fragment.ProfileFragment;
import com.solnobex.fragment.SpikeFragment;
import com.solnobex.fragment.StartFragment;
import com.solnobex.view.PrivacyNotificationDialogController;
import com.welrinia.gpslog.common.Configuration.LoginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Start-up, tabs and history, the privacy notice. */
@RunWith(AppTestRunner.class)
public class ShellTest {
	/**
	 * Whatever fragment fills the tab content area; tab switches and pushed screens both replace
	 * it.
	 */
	private static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	private static void tapOnScreen(MainActivity activity, int id) {
		screen(activity).getView().findViewById(id).performClick();
		Launch.settle();
	}

	private static void back(MainActivity activity) {
		activity.onBackPressed();
		Launch.settle();
	}

	/**
	 * Like Launch.launch, but with the storage state chosen by the caller.
	 */
	private static MainActivity launchWithStorage(String state) {
		ShadowEnvironment.setExternalStorageState(state);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solnobex");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Launch.settle();
		return activity;
	}

	/**
	 * Writes only the preference; callers launch afterwards, so start-up finds the notice
	 * unapproved.
	 */
	private static void launchUnapproved() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_privacy_approved", false).commit();
	}

	/**
	 * A missing preference reads as false, the same as a denial.
	 */
	private static boolean approved() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("pref_privacy_approved", false);
	}

	@Test
	public void withoutAnSdCardTheAppSaysSoAndCloses() {
		MainActivity activity = launchWithStorage(Environment.MEDIA_REMOVED);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("The SD card is not available. The app will close.", shadowOf(alert).getMessage());
		// Confirming the only button must finish the activity.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertTrue(activity.isFinishing());
	}

	/** A key pressed while no view has the focus goes to the activity's default handling. */
	@Test
	public void aKeyWithNothingFocusedIsHandled() {
		// Resumed, but its window not yet shown: no view has taken the focus.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solnobex");
		// setup() would also call visible(); leaving that step out is what keeps the focus null.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().get();
		assertEquals(null, activity.getWindow().getCurrentFocus());
		// Passes if onKeyDown returns without throwing and the activity stays open.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void centreButtonOpensANewSpikeAboveTheTab() {
		((Configuration) Configuration.getInstance()).loginType = LoginType.User;
		MainActivity activity = Launch.launch().get();
		activity.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
		assertTrue(screen(activity) instanceof SpikeFragment);
		EditText title = (EditText) screen(activity).getView().findViewById(R.id.input_title);
		assertTrue(title.isShown());
		// A new spike starts with an empty title.
		assertEquals("", title.getText().toString());
		// Back pops the spike and returns to the start tab, the launch tab, without closing the
		// app.
		back(activity);
		assertTrue(screen(activity) instanceof StartFragment);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void tabsSwitchRootsAndBackOrReselectingUnwindsTheHistory() {
		MainActivity activity = Launch.launch().get();
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		Launch.tapTab(activity, 0);
		assertTrue(screen(activity) instanceof FeedListFragment);
		Launch.tapTab(activity, 4);
		assertTrue(screen(activity) instanceof ProfileFragment);

		// One level up and Back.
		tapOnScreen(activity, R.id.btn_login);
		assertTrue(screen(activity) instanceof LoginFragment);
		back(activity);
		assertTrue(screen(activity) instanceof ProfileFragment);
		// After Back the tab widget still shows tab 4 as selected.
		assertTrue(tabs.getChildTabViewAt(4).isSelected());

		// One level up and the same tab again.
		tapOnScreen(activity, R.id.btn_login);
		// Reselecting the current tab clears the pushed login screen back to the profile root, and
		// the tab bar stays visible.
		Launch.tapTab(activity, 4);
		assertTrue(screen(activity) instanceof ProfileFragment);
		assertTrue(tabs.isShown());

		// Another tab drops the history: Back at its root leaves the app.
		tapOnScreen(activity, R.id.btn_login);
		// Tab 2 is the start tab. Back there does not return to the login screen pushed on tab 4;
		// it finishes the activity.
		Launch.tapTab(activity, 2);
		assertTrue(screen(activity) instanceof StartFragment);
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void privacyNoticeApproved() {
		launchUnapproved();
		MainActivity activity = Launch.launch().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("Privacy notice", shadowOf(notice).getTitle().toString());
		// Back does not dismiss it: the app runs only once it is answered.
		notice.onBackPressed();
		assertTrue(notice.isShowing());
		// Approving must store the flag as true and keep the app running.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertTrue(approved());
		assertFalse(activity.isFinishing());

		// Approved once, it does not come back.
		ShadowAlertDialog.reset();
		// The second launch runs in the same application, where the approval stored in preferences
		// persists.
		Launch.launch();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void privacyNoticeDeniedClosesTheApp() {
		launchUnapproved();
		MainActivity activity = Launch.launch().get();
		// Denying closes the app and leaves the flag false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launch.settle();
		assertTrue(activity.isFinishing());
		assertFalse(approved());
	}

	@Test
	public void privacyPolicyPageLoadsThePolicy() {
		MainActivity activity = Launch.launch().get();
		// The policy dialog is shown directly through the controller, without the notice first.
		new PrivacyNotificationDialogController(activity.getDialogManager())
				.showDialog(PrivacyNotificationDialogController.DIALOG_PRIVACY_POLICY);
		Launch.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = (WebView) dialog.findViewById(R.id.webview);
		// Only the URL handed to the WebView is checked; the shadow records it and loads nothing.
		assertEquals("https://app.example/privacy", shadowOf(page).getLastLoadedUrl());
		dialog.findViewById(R.id.btn_close).performClick();
		// No settle comes before this check, so the close button must dismiss the dialog
		// synchronously.
		assertFalse(dialog.isShowing());
	}
}
