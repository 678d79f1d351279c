/*
 * Checks the short link a viewer gets on someone else's public spike. Share opens the system
 * chooser with a send intent that carries the link. Link shows the link in a dialog whose Copy
 * button puts it on the clipboard. Each test uploads a spike through Social, launches the app as a
 * second user and opens the spike from the feed. link builds the expected address, and
 * linkRequests counts get_link.json calls so the second test can prove the link is fetched once
 * and then reused.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solnobex.Launch;
import com.solnobex.AppTestRunner;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A spike's short link, fetched from the server, shared through the chooser or copied. */
@RunWith(AppTestRunner.class)
public class ShortLinkTest {
	/**
	 * The expected link is the server address, then "/s/", then the spike's num in base 36. For
	 * num 100 that is "2s", since 2·36 + 28 = 100 and digit 28 is "s".
	 */
	private static String link(BackendServer.Spike spike) {
		return "http://" + Social.SERVER.getAddress() + "/s/" + Long.toString(spike.num, 36);
	}

	/**
	 * Holds the list's monitor while streaming it, so code that adds to the list under the same
	 * lock cannot run during the count.
	 */
	private static long linkRequests() {
		synchronized (Social.SERVER.requests) {
			return Social.SERVER.requests.stream().filter(r -> r.path.endsWith("spike/get_link.json")).count();
		}
	}

	/** The first press of Share, with no link fetched yet, ends in the share chooser. */
	@Test
	public void firstShareOpensTheChooserWithTheLink() throws Exception {
		BackendServer.User owner = Social.user("owner");
		BackendServer.Spike spike = Social.spike(owner, "Share me " + owner.username, "Public");
		MainActivity activity = Launch.launchAs(Social.user("viewer"));
		SpikeFragment fragment = Social.openFromFeed(activity, "Share me " + owner.username);

		fragment.getView().findViewById(R.id.btn_share).performClick();
		// A one-element array lets the lambda store the intent. getNextStartedActivity removes the
		// intent it returns, so the one that ended the wait has to be kept.
		Intent[] started = { null };
		Launch.waitFor("share chooser", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Share me " + owner.username, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(link(spike), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Link asks the server once, offers the link and copies it; Share then uses the same link. */
	@Test
	public void linkIsCopiedAndKept() throws Exception {
		BackendServer.User owner = Social.user("owner");
		BackendServer.Spike spike = Social.spike(owner, "Copy me " + owner.username, "Public");
		MainActivity activity = Launch.launchAs(Social.user("viewer"));
		SpikeFragment fragment = Social.openFromFeed(activity, "Copy me " + owner.username);
		// Takes a baseline count, because earlier tests in the same JVM may already have asked the
		// shared server for links.
		long before = linkRequests();

		fragment.getView().findViewById(R.id.btn_link).performClick();
		Launch.waitFor("copy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(link(spike)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Copy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link(spike), clipboard.getText().toString());

		fragment.getView().findViewById(R.id.btn_share).performClick();
		// There is no wait here: with the link already held, the chooser is expected to start at
		// once. The count check below shows Share sent no second request.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(link(spike), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(before + 1, linkRequests());
	}
}
