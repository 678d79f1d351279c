/*
 * Checks how a spike owned by someone else shows to a viewer: texts, coordinates, rating, follow
 * button, the thumbnail cached for its photo, and the full-screen viewer a photo tap starts. Each
 * test syncs a spike through Spikes.synced at the fixed CREATED time, launches the app as a second
 * user and opens the owner's feed. The last test only reads the feed row, to compare its dates
 * with CREATED.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cybemex.common.activity.ImageViewerActivity;
import com.solnobex.Launch;
import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.solnobex.view.AsyncTouchImageView;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Date;

/** Another user's spike opened from a feed row, its photo full screen; the dates a feed reply carries. */
@RunWith(AppTestRunner.class)
public class SpikeViewTest {
	private static final Date CREATED = new Date(1367409600000L); // 2013-05-01 12:00 UTC

	private String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void spikeOpensFromAFeedRowWithItsTextsPlaceRatingAndPhoto() throws Exception {
		BackendServer.User owner = Social.user("owner");
		Spikes.synced(owner, "Ferris wheel", CREATED, "wheel1.jpg");
		MainActivity a = Launch.launchAs(Social.user("viewer"));
		Spikes.openFromUserFeed(a, owner.username, "Ferris wheel");

		assertEquals("Ferris wheel", text(a, R.id.input_title));
		assertEquals("About Ferris wheel", text(a, R.id.input_note));
		assertEquals(owner.username, text(a, R.id.text_username));
		assertEquals("# fair, prater", text(a, R.id.text_tags));
		// Built from the synced 48.2, 16.37 and accuracy 8f. Each coordinate has four decimals,
		// and the accuracy reads "8m".
		assertEquals("48.2000, 16.3700 \u00B1 8m", text(a, R.id.text_coordinate));
		// The synced rating field "80" displays as four stars.
		assertEquals(4f, ((RatingBar) a.findViewById(R.id.input_rating)).getRating(), 0);
		assertTrue(a.findViewById(R.id.input_rating).isShown());
		// Edit is hidden because the viewer is not the owner.
		assertFalse(Spikes.menuItem(a, R.id.menu_edit).isVisible());
		Launch.waitFor("follow button", () -> a.findViewById(R.id.btn_follow).isShown());
		assertEquals(a.getString(R.string.label_follow), text(a, R.id.btn_follow));
		// The main photo is expected in the cache directory under its name with "_thumb" before
		// the extension, here wheel1_thumb.jpg.
		File main = new File(((Configuration) Configuration.getInstance()).getCacheDir(), "wheel1_thumb.jpg");
		Launch.waitFor("main photo " + main, main::exists);
	}

	@Test
	public void tappedPhotoOpensFullScreenAndIsDownloaded() throws Exception {
		BackendServer.User owner = Social.user("owner");
		Spikes.synced(owner, "Night ride", CREATED, "ride1.jpg", "ride2.jpg");
		MainActivity a = Launch.launchAs(Social.user("viewer"));
		Spikes.openFromUserFeed(a, owner.username, "Night ride");
		// Photo views are tagged with their cache file. File equality compares paths, so a new
		// File with the same path finds the view.
		View second = a.findViewById(R.id.group_photoListGallery).findViewWithTag(new File(((Configuration) Configuration.getInstance()).getCacheDir(), "ride2.jpg"));
		second.performClick();

		Intent started = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
		// Index 1 is the second photo, the one that was tapped.
		assertEquals(1, started.getIntExtra(ImageViewerActivity.EXTRA_IMAGE_INDEX, -1));
		// Robolectric only records the started intent, so the viewer activity is built from it
		// here.
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get();
		File full = new File(((Configuration) Configuration.getInstance()).getCacheDir(), "ride2.jpg");
		Launch.waitFor("full photo", full::exists);
		assertEquals(1, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		java.util.List<AsyncTouchImageView> shown = new java.util.ArrayList<AsyncTouchImageView>();
		collect(viewer.getWindow().getDecorView(), shown);
		// Passes once every touch image view found after setup has a drawable.
		Launch.waitFor("full photos shown", () -> shown.stream().allMatch(v -> v.getDrawable() != null));
	}

	private static void collect(View v, java.util.List<AsyncTouchImageView> into) {
		if (v instanceof AsyncTouchImageView)
			into.add((AsyncTouchImageView) v);
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), into);
	}

	/** A spike in a feed reply keeps its creation date (seconds since 2001 made milliseconds). */
	@Test
	public void feedSpikeKeepsItsCreationDate() throws Exception {
		BackendServer.User owner = Social.user("owner");
		Spikes.synced(owner, "Old ride", CREATED);
		MainActivity a = Launch.launchAs(Social.user("viewer"));
		LogEntry listed = Spikes.userFeedRow(a, owner.username, "Old ride");
		// CREATED is a whole number of seconds, so a conversion through seconds gives back an
		// equal Date.
		assertEquals(CREATED, listed.creationDate);
		assertEquals(CREATED, listed.lastUpdateTime);
	}
}
