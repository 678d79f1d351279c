/*
 * Builds an ACTION_SEND intent the way a gallery would, with a JPEG, a subject and a text, and
 * launches MainActivity with it while logged out. share checks that the intent resolves to
 * MainActivity, logs in on the login screen shown first, and waits for the new spike that the
 * shared data opens. The tests then upload that spike and check it on the stub server. They also
 * check that the centre button pressed afterwards starts a spike without the shared data.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/** Another app shares a photo with a subject and a text; they become a new spike. */
@RunWith(AppTestRunner.class)
public class ShareIntoAppTest {
	private static Fragment screen(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	/** Logged out, a gallery shares a photo with a subject and a text; the user logs in. */
	private static MainActivity share(BackendServer.User user) throws Exception {
		// Installs the media stub; the inserted row's last path segment is the id under which
		// Spikes.Media.FILES holds its file, and a 420 by 300 JPEG is written to it.
		Spikes.Media.install();
		Uri photo = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Spikes.jpeg(Spikes.Media.FILES.get(Long.parseLong(photo.getLastPathSegment())), 420, 300, Color.MAGENTA);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_SUBJECT, "Shared harbour")
				.putExtra(Intent.EXTRA_TEXT, "Sent from the gallery").putExtra(Intent.EXTRA_STREAM, photo);
		// The manifest must route this intent to MainActivity, or launching it directly below
		// would prove nothing.
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(send, 0).activityInfo.name);

		// External storage is mounted before the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		Launch.settle();
		// Logged out, the share waits behind the login screen; after a successful login it goes on
		// to open a new spike.
		assertTrue(screen(a) instanceof LoginFragment);
		((EditText) a.findViewById(R.id.input_username)).setText(user.username);
		((EditText) a.findViewById(R.id.input_password)).setText("pw");
		a.findViewById(R.id.btn_login).performClick();
		Launch.waitFor("new spike", () -> screen(a) instanceof SpikeFragment);
		return a;
	}

	@Test
	public void aSharedPhotoOpensANewSpikeAfterTheLoginAndIsUploaded() throws Exception {
		BackendServer.User sam = Spikes.SERVER.createUser("share_sam", "Sam", "pw", null);
		MainActivity a = share(sam);
		assertEquals("Shared harbour", ((TextView) a.findViewById(R.id.input_title)).getText().toString());
		assertEquals("Sent from the gallery", ((TextView) a.findViewById(R.id.input_note)).getText().toString());

		// A location fix is in place before Next, so the upload has a position.
		Spikes.fix(53.55, 9.99);
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_next);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
		// Polled until the user's spike exists on the server with exactly one image attached.
		Launch.waitFor("upload", () -> Spikes.SERVER.spikes.values().stream().anyMatch(s -> s.owner == sam.id && s.images.size() == 1));
		BackendServer.Spike s = Spikes.SERVER.spikes.values().stream().filter(t -> t.owner == sam.id).findFirst().get();
		assertEquals("Shared harbour", s.json.get("title").getAsString());
		assertEquals("Sent from the gallery", s.json.get("note").getAsString());
		// The uploaded image keeps the 420 pixel width of the shared photo.
		assertEquals(420, ImageIO.read(new ByteArrayInputStream(s.images.values().iterator().next())).getWidth());
	}

	/** The centre button, after a shared spike is done in that window, opens an empty new spike. */
	@Test
	public void theCentreButtonAfterAShareOpensAnEmptySpike() throws Exception {
		MainActivity a = share(Spikes.SERVER.createUser("share_tove", "Tove", "pw", null));
		Spikes.fix(55.68, 12.59);
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_next);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
		// Done is pressed without waiting for the upload; only the next screen matters here.
		Launch.settle();
		a.findViewById(R.id.btn_tabCenter).performClick();
		Launch.settle();
		assertTrue(screen(a) instanceof SpikeFragment);
		// Title, note and photos are all empty, so nothing from the earlier share is reused.
		assertEquals("", ((TextView) a.findViewById(R.id.input_title)).getText().toString());
		assertEquals("", ((TextView) a.findViewById(R.id.input_note)).getText().toString());
		assertEquals(0, SpikeCreateTest.photos(a).size());
	}
}
