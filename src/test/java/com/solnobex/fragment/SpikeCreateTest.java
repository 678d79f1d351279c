/*
 * Drives the create flow from the centre tab button through photo, texts, rating and the share
 * dialog, then checks what reaches the stub server and the local store. The @Before installs the
 * media provider, logs a new user in and presses the centre button. That leaves a camera request
 * pending, which each test answers through Spikes.camera. uploaded polls the server until this
 * user's spike has all its listed photos, and field reads a built-in data field from the uploaded
 * JSON. photos and collect find the photo views on screen so a test can count and remove them.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.solnobex.view.SpikeImageView;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** A new spike from the centre button, its photos, stored, uploaded and listed. */
@RunWith(AppTestRunner.class)
public class SpikeCreateTest {
	private BackendServer.User mUser;
	private MainActivity mActivity;

	@Before
	public void newSpike() throws Exception {
		// Installing first clears the file map, so each test starts with no media rows.
		Spikes.Media.install();
		mUser = Social.user("new");
		mActivity = Launch.launchAs(mUser);
		mActivity.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
	}

	private void type(int id, String text) {
		((EditText) mActivity.findViewById(id)).setText(text);
	}

	/** The user's spike once the server holds it with all its photos. */
	private BackendServer.Spike uploaded() throws Exception {
		BackendServer.Spike[] s = { null };
		// Matches only a spike whose image_files length equals its stored images, so a spike whose
		// photos are still arriving is not returned. With no photos, 0 equals 0 and the first
		// upload matches.
		Launch.waitFor("upload", () -> {
			for (BackendServer.Spike t : Spikes.SERVER.spikes.values())
				if (t.owner == mUser.id && t.json.getAsJsonArray("image_files").size() == t.images.size())
					s[0] = t;
			return s[0] != null;
		});
		return s[0];
	}

	@Test
	public void newSpikeIsStoredUploadedWithItsPhotoAndListedInYourFeed() throws Exception {
		Spikes.camera(mActivity, true);
		Spikes.fix(48.2166, 16.3958);
		type(R.id.input_title, "Giant wheel");
		type(R.id.input_note, "Seen from the top");
		type(R.id.input_tags, "Fair");
		type(R.id.input_locationTags, "Prater");
		// Eight right-key presses give four stars, so each press adds half a star. The upload
		// stores that rating in field 6 as "80".
		for (int i = 0; i < 8; i++) // four stars
			mActivity.findViewById(R.id.input_rating).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Next opens the share dialog. Choosing Friends and then Done saves the spike, which the
		// toast confirms.
		Shadows.shadowOf(mActivity).clickMenuItem(R.id.menu_next);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_privacy_friends).performClick();
		share.findViewById(R.id.btn_done).performClick();
		assertEquals(mActivity.getString(R.string.msg_saveNotification), ShadowToast.getTextOfLatestToast());

		BackendServer.Spike s = uploaded();
		JsonObject json = s.json;
		assertEquals("Giant wheel", json.get("title").getAsString());
		assertEquals("Seen from the top", json.get("note").getAsString());
		assertEquals("Fair", json.get("tags").getAsString());
		assertEquals("Prater", json.get("loc_tags").getAsString());
		assertEquals(48.2166, json.get("location_latitude").getAsDouble(), 1e-9);
		assertEquals(16.3958, json.get("location_longitude").getAsDouble(), 1e-9);
		// Four stars arrive as "80" in field 6, and the Friends choice arrives as "Friends" in
		// field 1.
		assertEquals("80", field(json, 6));
		assertEquals("Friends", field(json, 1));
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(s.images.values().iterator().next()));
		// The camera wrote a 640 by 480 image, so a width of 640 shows the photo was uploaded at
		// that size.
		assertEquals(640, photo.getWidth());

		// the local row carries the server's version and no pending change; the You feed lists it from the server
		Launch.waitFor("row synced", () -> LogEntry.getLogEntryByUUID(mActivity, s.uuid).localMod == 0);
		assertEquals(s.version, LogEntry.getLogEntryByUUID(mActivity, s.uuid).serverVersion);
		FeedListFragment feed = (FeedListFragment) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		ListView list = feed.getListView();
		Launch.waitFor("listed", () -> {
			// Skips index 0 as Spikes.row does. The wait passes only once the matching row also
			// shows the typed title.
			for (int i = 1; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof LogEntry && s.uuid.equals(((LogEntry) list.getAdapter().getItem(i)).entryUUID))
					return "Giant wheel".equals(((LogEntry) list.getAdapter().getItem(i)).title);
			return false;
		});
	}

	@Test
	public void aShortLinkBeforeDoneUploadsWhatWasTyped() throws Exception {
		Spikes.fix(48.2166, 16.3958);
		type(R.id.input_title, "Linked wheel");
		type(R.id.input_note, "Linked note");
		Shadows.shadowOf(mActivity).clickMenuItem(R.id.menu_next);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_privacy_friends).performClick();
		// Pressing Link in the share dialog, without Done, is enough to upload the typed fields
		// and the chosen privacy. No photo was taken, so uploaded matches with zero images.
		share.findViewById(R.id.btn_link).performClick();

		BackendServer.Spike s = uploaded();
		assertEquals("Linked wheel", s.json.get("title").getAsString());
		assertEquals("Linked note", s.json.get("note").getAsString());
		assertEquals("Friends", field(s.json, 1));
	}

	@Test
	public void photosFromGalleryAndCameraCanBeRemovedAndSavingWithoutFixAsksFirst() throws Exception {
		// Relies on the app deleting its own media row when the capture is cancelled, which
		// empties the map.
		Spikes.camera(mActivity, false); // the camera opened for the new spike is cancelled: its media row goes
		assertTrue(Spikes.Media.FILES.isEmpty());
		// Looks up the gallery and camera buttons by these drawable ids.
		mActivity.findViewById(R.drawable.btn_gallery_big).performClick();
		Spikes.gallery(mActivity, java.awt.Color.RED);
		mActivity.findViewById(R.drawable.btn_camera_big).performClick();
		Spikes.camera(mActivity, true);
		List<SpikeImageView> photos = photos(mActivity);
		assertEquals(2, photos.size());
		// Child 1 of the first photo view is its remove button. After the tap only the camera
		// photo is left.
		photos.get(0).getChildAt(1).performClick(); // the gallery photo's remove button
		assertEquals(1, photos(mActivity).size());
		type(R.id.input_title, "No fix");

		Shadows.shadowOf(mActivity).clickMenuItem(R.id.menu_next);
		// With no fix, Next asks first. The negative button is Try again, and it returns to the
		// form with nothing uploaded.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.label_tryAgain), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launch.settle();
		assertFalse(ask.isShowing());
		assertTrue(Spikes.SERVER.spikes.values().stream().noneMatch(t -> t.owner == mUser.id));
		// Asked again, the positive answer goes on without a fix to the share dialog, where Done
		// saves.
		Shadows.shadowOf(mActivity).clickMenuItem(R.id.menu_next);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();

		BackendServer.Spike s = uploaded();
		JsonArray files = s.json.getAsJsonArray("image_files");
		assertEquals(1, files.size());
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(s.images.get(files.get(0).getAsString()))).getWidth());
		// The spike saved without a fix carries latitude 0. A privacy that was never chosen comes
		// through as "Public".
		assertEquals(0, s.json.get("location_latitude").getAsDouble(), 0);
		assertEquals("Public", field(s.json, 1));
	}

	/** The photos the spike screen shows. */
	static List<SpikeImageView> photos(android.app.Activity activity) {
		List<SpikeImageView> found = new ArrayList<SpikeImageView>();
		collect(activity.findViewById(R.id.group_photoList), found);
		return found;
	}

	private static void collect(android.view.View v, List<SpikeImageView> into) {
		// Stops at a SpikeImageView and does not search inside it, so its remove button is not
		// collected. Other groups are searched depth first in child order.
		if (v instanceof SpikeImageView)
			into.add((SpikeImageView) v);
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), into);
	}

	/** The value of the spike's data field of a built-in type (1 privacy, 6 rating). */
	static String field(JsonObject spike, int type) {
		// Returns the StringValue of the first field whose built_in_type matches, or null when
		// none does.
		for (com.google.gson.JsonElement e : spike.getAsJsonArray("datafields"))
			if (e.getAsJsonObject().get("built_in_type").getAsInt() == type)
				return e.getAsJsonObject().getAsJsonObject("data_dictionary").get("StringValue").getAsString();
		return null;
	}
}
