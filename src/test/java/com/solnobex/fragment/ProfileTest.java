/*
 * Tests the profile tab of a logged-in user against the stub server. profile creates the user
 * "me", launches logged in, opens tab 4 and returns the tag_profile fragment's view. It also sets
 * mMe and mActivity, which press and the assertions rely on. press clicks a button and returns the
 * intent that click started. The tests check the server counts shown on screen, the account web
 * pages with their URLs, error toasts, and the share, site, support and report intents.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/** The profile tab of a logged-in user, its web pages and the intents its buttons start. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
	/**
	 * mMe and mActivity are set by profile, or directly by a test that seeds data before
	 * launching.
	 */
	private BackendServer.User mMe;
	private MainActivity mActivity;

	private View profile() throws Exception {
		mMe = Social.user("me");
		mActivity = Launch.launchAs(mMe);
		Launch.tapTab(mActivity, 4);
		return mActivity.getSupportFragmentManager().findFragmentByTag("tag_profile").getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Intent press(View view, int id) {
		view.findViewById(id).performClick();
		// Robolectric hands out each started intent once, so consecutive presses each see their
		// own intent; null when the click started nothing.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void showsTheUsersInfoFromTheServer() throws Exception {
		BackendServer.User fan = Social.user("fan");
		mMe = Social.user("me");
		// One public and one private spike; the count below expects both, so private spikes count
		// too.
		Social.spike(mMe, "One", "Public");
		Social.spike(mMe, "Two", "Private");
		// The cohort makes fan follow me, which gives me one follower and nobody followed.
		BackendServer.Cohort c = new BackendServer.Cohort();
		c.id = "social-" + fan.id;
		c.follower = fan.id;
		c.followee = mMe.id;
		synchronized (Social.SERVER) {
			Social.SERVER.cohorts.put(c.id, c);
		}
		mActivity = Launch.launchAs(mMe);
		Launch.tapTab(mActivity, 4);
		View view = mActivity.getSupportFragmentManager().findFragmentByTag("tag_profile").getView();
		Launch.waitFor("user info", () -> text(view, R.id.text_spike_count).equals("2 spikes"));
		assertEquals(mMe.username, text(view, R.id.text_username));
		assertEquals("1", text(view, R.id.text_followers_count));
		assertEquals("0", text(view, R.id.text_following_count));
	}

	@Test
	public void followersAndFollowingOpenTheAccountPages() throws Exception {
		View view = profile();
		// Base URL of the API server; the account pages are built on top of it.
		String api = ((com.solnobex.Configuration) com.solnobex.Configuration.getInstance()).getAPIServerUrl();
		String[] sections = { "followers", "following" };
		int[] buttons = { R.id.btn_followers, R.id.btn_following };
		for (int i = 0; i < 2; i++) {
			view.findViewById(buttons[i]).performClick();
			Launch.settle();
			WebView web = (WebView) mActivity.getSupportFragmentManager().findFragmentByTag("tag_web_view").getView().findViewById(R.id.webview);
			String url = shadowOf(web).getLastLoadedUrl();
			// The page URL carries the section, the session-cookie flag, the user id, the API key
			// and the language.
			assertEquals(api + "user/myaccount_app?section=" + sections[i] + "&create_session_cookie=1&user_id=" + mMe.id
					+ "&user_api_key=" + mMe.apiKey + "&lang=en", url);
			// The URL is also fetched from the stub server, which must answer 200 with a page
			// naming the section.
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, page.getResponseCode());
			try (InputStream in = page.getInputStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(i == 0 ? "Followers" : "Following"));
			}
			mActivity.onBackPressed();
			Launch.settle();
			// Back returns to the profile; its view is looked up again before the next button is
			// clicked.
			view = mActivity.getSupportFragmentManager().findFragmentByTag("tag_profile").getView();
		}
	}

	/** A page that fails to load says so, without the URL that holds the account key, and closes. */
	@Test
	public void aPageThatFailsToLoadSaysSoWithoutItsURL() throws Exception {
		View view = profile();
		view.findViewById(R.id.btn_followers).performClick();
		Launch.settle();
		WebView web = (WebView) mActivity.getSupportFragmentManager().findFragmentByTag("tag_web_view").getView().findViewById(R.id.webview);
		// Calls the web view client's error callback directly, with the failing URL that holds the
		// API key.
		shadowOf(web).getWebViewClient().onReceivedError(web, -6, "Connection refused", shadowOf(web).getLastLoadedUrl());
		Launch.settle();
		// The toast carries the error code and description but not the URL; afterwards the tab
		// shows the profile again.
		assertEquals("Open url failed with error code -6. Connection refused", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ProfileFragment);
	}

	@Test
	public void tellAFriendWebsiteAndSupport() throws Exception {
		View view = profile();
		Intent tell = press(view, R.id.btn_tellFriend);
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		// The share text names the user by username.
		assertEquals("I share my spikes with Solnobex. Find me as " + mMe.username + "!", tell.getStringExtra(Intent.EXTRA_TEXT));

		Intent site = press(view, R.id.btn_visitWebsite);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://homepage.example/"), site.getData());

		Intent support = press(view, R.id.btn_contactSupport);
		assertEquals("message/rfc822", support.getType());
		assertArrayEquals(new String[] { "support@helpdesk.example" }, support.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The support mail's text names the server URL the app is configured with.
		String serverUrl = ((com.solnobex.Configuration) com.solnobex.Configuration.getInstance()).getServerUrl();
		assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains("Server: " + serverUrl));
	}

	@Test
	public void reportAProblemWithOrWithoutTheLogs() throws Exception {
		View view = profile();
		view.findViewById(R.id.btn_reportProblem).performClick();
		// The negative button sends the report without logs: a plain ACTION_SEND with no attached
		// stream.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs work posted to the main looper, so the started activity is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		Intent plain = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, plain.getAction());
		assertEquals(null, plain.getExtras().get(Intent.EXTRA_STREAM));

		view.findViewById(R.id.btn_reportProblem).performClick();
		// The positive button attaches the logs: ACTION_SEND_MULTIPLE with exactly one zip,
		// holding log.txt and the preferences file that contains the API key.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent report = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, report.getAction());
		assertArrayEquals(new String[] { "support@helpdesk.example" }, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> files = report.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		try (ZipFile zip = new ZipFile(new File(files.get(0).getPath()))) {
			assertTrue(zip.getEntry("/log.txt") != null);
			try (InputStream prefs = zip.getInputStream(zip.getEntry("/com.solnobex_preferences.xml"))) {
				assertTrue(new String(prefs.readAllBytes(), StandardCharsets.UTF_8).contains(mMe.apiKey));
			}
		}
	}
}
