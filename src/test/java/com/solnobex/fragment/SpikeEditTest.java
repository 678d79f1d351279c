/*
 * Covers editing and deleting a spike the logged-in user owns but that exists only on the server,
 * since Spikes.synced removes the local row after uploading. The @Before opens that spike from the
 * user's own feed, checks that Edit is offered and enters edit mode. answer clicks a button on the
 * latest alert and lets the main looper settle. Both tests end by polling the server record until
 * the change arrives.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The user's own spike, synced from another device, edited and deleted from the spike screen. */
@RunWith(AppTestRunner.class)
public class SpikeEditTest {
	private BackendServer.User mMe;
	private MainActivity mActivity;
	private BackendServer.Spike mSpike;

	@Before
	public void openOwnSpike() throws Exception {
		mMe = Social.user("me");
		mActivity = Launch.launchAs(mMe);
		mSpike = Spikes.synced(mMe, "First title", new Date());
		Spikes.openFromUserFeed(mActivity, mMe.username, "First title");
		// Edit shows for the owner's own spike; SpikeViewTest checks that it is hidden for a
		// viewer.
		assertTrue(Spikes.menuItem(mActivity, R.id.menu_edit).isVisible());
		Shadows.shadowOf(mActivity).clickMenuItem(R.id.menu_edit);
		Launch.settle();
	}

	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Launch.settle();
	}

	@Test
	public void editedTitleIsSavedOnBackAndUploaded() throws Exception {
		// Keeps the version before the edit, so the wait below can tell this edit's upload from
		// the initial sync.
		long version = mSpike.version;
		((EditText) mActivity.findViewById(R.id.input_title)).setText("Second title");
		((EditText) mActivity.findViewById(R.id.input_tags)).setText("Wheel");
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE); // "Save?" Yes
		assertEquals(mActivity.getString(R.string.msg_saveNotification), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.findViewById(android.R.id.tabs).isShown()); // display mode again
		assertEquals("Second title", ((TextView) mActivity.findViewById(R.id.input_title)).getText().toString());
		// The typed tag "Wheel" is shown lowercased and joined with the synced location tag
		// "Prater".
		assertEquals("# wheel, prater", ((TextView) mActivity.findViewById(R.id.text_tags)).getText().toString());
		Launch.waitFor("edit uploaded", () -> mSpike.version > version && "Second title".equals(mSpike.json.get("title").getAsString()));
		// The form left the note alone, so the upload keeps the synced text.
		assertEquals("About First title", mSpike.json.get("note").getAsString());
	}

	@Test
	public void deletionIsAskedThenStoredAndUploaded() throws Exception {
		mActivity.findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE); // No: nothing happens
		// After No there is still no local row: synced deleted it, and declining stores nothing.
		assertNull(LogEntry.getLogEntryByUUID(mActivity, mSpike.uuid));
		assertTrue(mActivity.findViewById(R.id.btn_delete).isShown());
		mActivity.findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(mActivity.getString(R.string.msg_deleteNotification), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof FeedListFragment);
		Launch.waitFor("deletion uploaded", () -> mSpike.json.has("deletion_status") && "deleted".equals(mSpike.json.get("deletion_status").getAsString()));
		// The local row must be absent once the deletion has synced.
		Launch.waitFor("row dropped", () -> LogEntry.getLogEntryByUUID(mActivity, mSpike.uuid) == null);
	}
}
