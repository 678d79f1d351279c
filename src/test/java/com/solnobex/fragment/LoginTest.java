/*
 * Drives the login screen and its paths: password login, guest login, web sign-up, forgot
 * password, and the gate in front of a new spike. loginScreen opens the screen from the profile
 * tab. authRequest finds the first auth request the stub server logged for a username. http posts
 * the sign-up form the way the web dialog would and returns the redirect without following it.
 * State is checked through the Account helpers, the stub server's users and requests, and the
 * latest toast or dialog.
 */
package com.solnobex.fragment;

import static com.solnobex.AppTestRunner.SERVER;
import static com.solnobex.fragment.Account.loginType;
import static com.solnobex.fragment.Account.pref;
import static com.solnobex.fragment.Account.screen;
import static com.solnobex.fragment.Account.tap;
import static com.solnobex.fragment.Account.type;
import static com.solnobex.fragment.Account.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.common.Configuration.LoginType;
import com.welrinia.gpslog.entity.SyncInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Log in, guest, sign-up, forgot password, the login gate. */
@RunWith(AppTestRunner.class)
public class LoginTest {
	/** The login screen, reached from the profile tab as a logged-out user reaches it. */
	private static MainActivity loginScreen() {
		MainActivity activity = Launch.launch().get();
		Launch.tapTab(activity, 4);
		tap(activity, R.id.btn_login);
		// A logged-out user's profile login button must lead to the login screen. Every test here
		// starts from it.
		assertTrue(screen(activity) instanceof LoginFragment);
		return activity;
	}

	private static BackendServer.Request authRequest(String username) {
		// Walks the request log under its monitor and returns the earliest match, unlike
		// Feeds.request, which returns the latest.
		synchronized (SERVER.requests) {
			for (BackendServer.Request r : SERVER.requests)
				if (r.path.endsWith("/api_auth") && username.equals(r.params.get("username")))
					return r;
		}
		return null;
	}

	@Test
	public void logsInWithUsernameAndPasswordAndReturnsToTheProfile() throws Exception {
		BackendServer.User anna = SERVER.createUser("login_anna", "Anna A", "s3cret", null);
		MainActivity activity = loginScreen();
		type(activity, R.id.input_username, "login_anna");
		type(activity, R.id.input_password, "s3cret");
		tap(activity, R.id.btn_login);

		waitFor(() -> screen(activity) instanceof ProfileFragment);
		assertEquals(LoginType.User, loginType());
		assertEquals(anna.apiKey, pref("pref_user_api_key"));
		assertEquals(String.valueOf(anna.id), pref("pref_user_id"));
		assertEquals("Anna A", pref("pref_real_name"));
		assertEquals("s3cret", authRequest("login_anna").params.get("password"));
		// In the body of a POST, not in the query string.
		assertEquals("POST", authRequest("login_anna").method);
		// A null query string shows no parameters travelled in the URL.
		assertNull(authRequest("login_anna").query);
		assertEquals("Welcome back, login_anna!", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the progress dialog shown during login, which must be dismissed by
		// now.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
		assertTrue(screen(activity).getView().findViewById(R.id.btn_logout).isShown());
	}

	@Test
	public void emptyUsernameOrPasswordIsRefusedBeforeAnyRequest() throws Exception {
		MainActivity activity = loginScreen();
		tap(activity, R.id.btn_login);
		assertEquals("Please enter your username.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(activity, R.id.input_username, "login_nopass");
		tap(activity, R.id.btn_login);
		assertEquals("Please enter your password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Gives any stray request time to reach the server before asserting that none was sent.
		Thread.sleep(200);
		assertNull(authRequest("login_nopass"));
		assertEquals(LoginType.Off, loginType());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		SERVER.createUser("login_bob", "Bob", "right", null);
		MainActivity activity = loginScreen();
		type(activity, R.id.input_username, "login_bob");
		type(activity, R.id.input_password, "wrong");
		tap(activity, R.id.btn_login);

		// The progress dialog is itself an alert dialog, so the wait skips it to reach the error.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Wrong username or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(LoginType.Off, loginType());
		assertNull(pref("pref_user_api_key"));
		assertTrue(screen(activity) instanceof LoginFragment);
	}

	@Test
	public void guestLoginStoresTheGuestAccountOfThisDevice() throws Exception {
		MainActivity activity = loginScreen();
		// The device's sync UUID, which the guest account created below must carry.
		String syncUuid = SyncInfo.load(activity).syncUUID;
		tap(activity, R.id.btn_tryAsGuest);

		waitFor(() -> screen(activity) instanceof ProfileFragment);
		assertEquals(LoginType.Guest, loginType());
		BackendServer.User guest = SERVER.users.get(Long.parseLong(pref("pref_user_id")));
		assertTrue(guest.guest);
		assertEquals(syncUuid, guest.syncUuid);
		assertEquals(guest.apiKey, pref("pref_user_api_key"));
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_as_guest", false));

		// A user login that follows is no guest's, for the next start too.
		SERVER.createUser("login_eve", "Eve", "pw", null);
		// The screen is now the profile, so the login executor is run directly instead of through
		// the form.
		com.cybemex.common.sync.APIRequestManager.execute(new com.solnobex.services.LoginExecutor(activity, "login_eve", "pw"));
		waitFor(() -> "login_eve".equals(pref("pref_username")));
		// The guest flag is cleared, so a later start does not treat the user as a guest.
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_as_guest", false));
	}

	@Test
	public void signsUpThroughTheWebDialog() throws Exception {
		MainActivity activity = loginScreen();
		String syncUuid = SyncInfo.load(activity).syncUUID;
		tap(activity, R.id.btn_signup);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		// The sign-up page is opened with the device's SyncUUID in its query.
		assertTrue(page, page.startsWith("http://" + SERVER.getAddress() + "/user/set_username?SyncUUID=" + syncUuid));

		// The user fills in the server's form; the server answers with the dialog: redirect.
		String form = new String(http(page, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder body = new StringBuilder("username=login_carol&real_name=Carol&password=pw");
		// Copies every hidden input into the body. Values are URL-encoded; names match \w+ and
		// need no encoding.
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
		while (hidden.find())
			body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		// Redirects are not followed, so the dialog: target is read from the Location header.
		String callback = http("http://" + SERVER.getAddress() + "/user/set_username", body.toString()).getHeaderField("Location");
		assertTrue(callback, callback.startsWith("dialog:setusernamesuccess?"));

		// As the WebView does with a redirect it is not told to override: it starts loading it.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		Launch.settle();

		BackendServer.User carol = SERVER.user("login_carol");
		assertFalse(carol.guest);
		assertEquals(LoginType.User, loginType());
		assertEquals("login_carol", pref("pref_username"));
		assertEquals(carol.apiKey, pref("pref_user_api_key"));
		assertEquals(String.valueOf(carol.id), pref("pref_user_id"));
		assertEquals("Welcome, login_carol! Your account is ready.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertTrue(screen(activity) instanceof ProfileFragment);
	}

	private static HttpURLConnection http(String url, String postBody) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Keeps the redirect as a response, so its Location header can be read without fetching
		// the target.
		c.setInstanceFollowRedirects(false);
		if (postBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Sends the request and reads the status before returning, so callers can read headers or
		// the body at once.
		c.getResponseCode();
		return c;
	}

	@Test
	public void forgotPasswordOpensTheServersPageInTheBrowser() {
		MainActivity activity = loginScreen();
		tap(activity, R.id.btn_forgotPassword);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The page for resetting a password, on the stub server, with lang=en.
		assertEquals("http://" + SERVER.getAddress() + "/forget_password?lang=en", intent.getDataString());
	}

	@Test
	public void newSpikeWhileLoggedOutAsksForLoginAndReturnsToTheSpike() throws Exception {
		SERVER.createUser("login_dora", "Dora", "pw", null);
		MainActivity activity = Launch.launch().get();
		// The centre tab starts a new spike. Logged out, it shows the login gate first.
		activity.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
		assertTrue(screen(activity) instanceof LoginFragment);

		// Back leaves the gate and the spike together.
		activity.onBackPressed();
		Launch.settle();
		// One Back pops both the gate and the spike, returning to the start screen.
		assertTrue(screen(activity) instanceof StartFragment);

		activity.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
		type(activity, R.id.input_username, "login_dora");
		type(activity, R.id.input_password, "pw");
		tap(activity, R.id.btn_login);
		// After login the app goes on to the spike it was about to create, not to the profile.
		waitFor(() -> screen(activity) instanceof SpikeFragment);
		assertEquals(LoginType.User, loginType());
		assertTrue(screen(activity).getView().findViewById(R.id.input_title).isShown());
	}
}
