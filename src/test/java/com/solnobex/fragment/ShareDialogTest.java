/*
 * Opens one's own spike from the feed, edits it and presses Next, then works the share dialog. It
 * sets the privacy to friends, turns syndication on and presses Done. The test then waits until
 * the stub server's copy of the spike has a higher version and reads the uploaded values from its
 * JSON datafields through field.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnobex.Launch;
import com.solnobex.AppTestRunner;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Editing one's own spike, Next opens the share dialog: privacy and Facebook syndication, then Done uploads. */
@RunWith(AppTestRunner.class)
public class ShareDialogTest {
	/**
	 * Returns the first datafield whose built_in_type equals type, or null if none matches; every
	 * datafield must carry built_in_type, or getAsInt fails.
	 */
	private static JsonObject field(BackendServer.Spike spike, int type) {
		for (JsonElement e : spike.json.getAsJsonArray("datafields"))
			if (e.getAsJsonObject().get("built_in_type").getAsInt() == type)
				return e.getAsJsonObject();
		return null;
	}

	@Test
	public void privacyAndFacebookAreUploaded() throws Exception {
		BackendServer.User me = Social.user("me");
		BackendServer.Spike spike = Social.spike(me, "Mine " + me.username, "Public");
		// The version before editing; a higher version on the server is how the upload is
		// detected.
		long version = spike.version;
		MainActivity activity = Launch.launchAs(me);
		Social.openFromFeed(activity, "Mine " + me.username);
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		RadioGroup privacy = (RadioGroup) dialog.findViewById(R.id.group_privacy);
		// The dialog opens with the spike's current privacy, Public.
		assertEquals(R.id.btn_privacy_public, privacy.getCheckedRadioButtonId());
		// Private is offered only to users whose level allows it; this one's profile was never loaded.
		assertEquals(null, dialog.findViewById(R.id.btn_privacy_private));
		// Friends is chosen so the uploaded value differs from the stored Public.
		privacy.check(R.id.btn_privacy_friends);

		ToggleButton facebook = (ToggleButton) dialog.findViewById(R.id.btn_facebook_syndicate);
		assertFalse(facebook.isChecked());
		// Turning syndication on must leave the dialog open and the toggle on once a token has
		// been stored.
		facebook.performClick();
		String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_facebook_token", null);
		Launch.waitFor("syndication token", () -> token != null && token.equals(me.syndicationTokens.get("facebook")));
		assertTrue(dialog.isShowing());
		assertTrue(facebook.isChecked());

		dialog.findViewById(R.id.btn_done).performClick();
		// Done closes the dialog and uploads, which raises the server's version of the spike.
		Launch.waitFor("upload", () -> spike.version > version);
		assertFalse(dialog.isShowing());
		// Datafield type 1 holds the privacy string and type 9 the syndication flags.
		assertEquals("Friends", field(spike, 1).getAsJsonObject("data_dictionary").get("StringValue").getAsString());
		assertEquals("true", field(spike, 9).getAsJsonObject("data_dictionary").get("facebook").getAsString());
	}
}
