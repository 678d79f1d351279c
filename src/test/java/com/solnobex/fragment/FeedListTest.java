/*
 * Exercises the feed tab: the Popular and Fresh global feeds, the You and Cohort feeds, and one
 * user's feed. Spikes come from Feeds.spike, and requests are read back through Feeds.request with
 * a start index taken just before the action. Rows are read through titles, which looks at the
 * adapter behind the list's headers. pull fakes a drag, and userFeed builds a user with a given
 * number of spikes and opens their feed. The stub server is shared by every test, so checks use
 * containsAll, subList or unique titles rather than exact whole lists.
 */
package com.solnobex.fragment;

import static com.solnobex.fragment.Feeds.SERVER;
import static com.solnobex.fragment.Feeds.logIn;
import static com.solnobex.fragment.Feeds.request;
import static com.solnobex.fragment.Feeds.spike;
import static com.solnobex.fragment.Feeds.user;
import static com.solnobex.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The feeds, one user's feed, the images they download, the broadcasts that refresh them. */
@RunWith(AppTestRunner.class)
public class FeedListTest {
	@Test
	public void globalFeedsListNewestFirstWithTheirImagesCached() throws Exception {
		BackendServer.User anna = user("fl_anna");
		BackendServer.Spike first = spike(anna, "fl first", 48.1, 11.5);
		BackendServer.Spike second = spike(anna, "fl second", 48.2, 11.6, "fl_a.jpg");
		int since = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		// Other tests' spikes share the server, so the wait asks only that both titles be present.
		waitFor("popular rows", () -> titles(a).containsAll(Arrays.asList("fl second", "fl first")));
		// The first page is asked with limit 20 and offset 0. Later page tests depend on that
		// size.
		assertEquals("20", request("/popular.json", since).params.get("limit"));
		assertEquals("0", request("/popular.json", since).params.get("offset"));

		Spinner spinner = (Spinner) a.findViewById(R.id.global_feed_spinner);
		assertEquals("Popular", spinner.getSelectedItem());
		// The feed opens on Popular. Position 0 of the spinner selects Fresh, whose request the
		// wait below looks for.
		spinner.setSelection(0);
		waitFor("fresh feed", () -> request("/fresh.json", since) != null && !titles(a).isEmpty());
		assertEquals(Arrays.asList("fl second", "fl first"), titles(a).subList(0, 2));

		Configuration conf = (Configuration) Configuration.getInstance();
		// Expected downloads: avatar and flag files named by the user id, a large map for the
		// spike without photos, a map and a preview for the one with a photo.
		File[] images = { new File(conf.getAvatarDir(), "" + anna.id), new File(conf.getFlagDir(), "" + anna.id),
				new File(conf.getMapCacheDir(), first.uuid + "_large"), new File(conf.getMapCacheDir(), second.uuid),
				new File(conf.getPreviewDir(), second.uuid + "_preview") };
		// Downloads run in the background. A missing file reports length 0, so the wait ends only
		// when every file has content.
		waitFor("images", () -> Arrays.stream(images).allMatch(f -> f.length() > 0));
		assertTrue(new File(conf.getFeedDir(), "fresh.json").length() > 0);
	}

	@Test
	public void pullDownRefreshesAndPullUpLoadsTheNextPage() throws Exception {
		BackendServer.User bob = user("fl_bob");
		// 21 spikes, one more than a page, at longitudes 10.0 to 12.0.
		for (int i = 0; i < 21; i++)
			spike(bob, "fl bob " + i, 40, 10 + i / 10.0);
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		// The feed opens on Popular and, once loaded, sets its spinner to it: only then pick Fresh.
		waitFor("popular", () -> !titles(a).isEmpty());
		((Spinner) a.findViewById(R.id.global_feed_spinner)).setSelection(0);
		// "fl bob 20" is the newest, so it heads the list. With 20 rows, "fl bob 0" is not on the
		// first page.
		waitFor("first page", () -> titles(a).indexOf("fl bob 20") == 0);
		assertEquals(20, titles(a).size());

		int since = SERVER.requests.size();
		// A 22nd spike. The refresh below keeps the page at 20 rows with it on top and asks offset
		// 0.
		spike(bob, "fl bob newest", 40, 9);
		pull(a, true);
		waitFor("refresh", () -> titles(a).indexOf("fl bob newest") == 0);
		assertEquals(20, titles(a).size());
		assertEquals("0", request("/fresh.json", since).params.get("offset"));

		// Trace: after the refresh the page holds newest and 20 down to 2. Offset 20 then brings 1
		// and 0, so index 19 is "fl bob 2" and index 20 is "fl bob 1".
		pull(a, false);
		waitFor("next page", () -> titles(a).size() > 20);
		assertEquals("20", request("/fresh.json", since).params.get("offset"));
		assertEquals(Arrays.asList("fl bob 2", "fl bob 1"), titles(a).subList(19, 21));
	}

	@Test
	public void theCachedFeedStaysWhenTheRefreshIsRefused() throws Exception {
		BackendServer.User carl = user("fl_carl");
		spike(carl, "fl cached", 30, 30);
		ActivityController<MainActivity> first = Launch.launch();
		Launch.tapTab(first.get(), 0);
		waitFor("rows", () -> titles(first.get()).contains("fl cached"));
		// Destroying the first activity makes the next launch start from the feed file saved on
		// disk.
		first.pause().stop().destroy();
		assertTrue(new File(((Configuration) Configuration.getInstance()).getFeedDir(), "popular.json").length() > 0);

		// A stale key: the server refuses every feed request.
		BackendServer.User stale = new BackendServer.User();
		// Same id and name as the real user, but with an API key the server does not know, so
		// every feed request is refused.
		stale.id = carl.id;
		stale.username = carl.username;
		stale.apiKey = "stale";
		logIn(stale);
		int before = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Invalid API key.", ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())).getMessage().toString());
		// After the refusal the rows read from the cached file are still shown.
		assertTrue(titles(a).contains("fl cached"));
		assertEquals("stale", request("/popular.json", before).params.get("user_api_key"));
		// The refused request carried the stale key, which shows the screen did try to refresh.
		assertTrue(SERVER.requests.size() > before);
	}

	@Test
	public void youAndCohortNeedALogin() throws Exception {
		int since = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		a.findViewById(R.id.btn_you_feed).performClick();
		// With no login the need-login group replaces the list, and no You feed request is ever
		// sent.
		waitFor("empty view", () -> a.findViewById(R.id.group_need_login).isShown());
		assertEquals(a.getString(R.string.msg_needLogin_feed), ((TextView) a.findViewById(R.id.text_needLogin)).getText().toString());
		assertNull(request("/you/feed.json", since));
	}

	@Test
	public void youAndCohortListOwnAndFollowedSpikesAndRefreshOnUploadAndFollow() throws Exception {
		BackendServer.User dana = user("fl_dana"), erik = user("fl_erik"), fred = user("fl_fred");
		spike(dana, "fl dana", 1, 1);
		spike(erik, "fl erik", 2, 2);
		spike(fred, "fl fred", 3, 3);
		// The first user follows the second. The third user is followed only later, to test the
		// follow broadcast.
		follow(dana, erik);
		logIn(dana);
		int since = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		a.findViewById(R.id.btn_you_feed).performClick();
		// The You feed lists only the logged-in user's own spikes.
		waitFor("your spikes", () -> titles(a).equals(Arrays.asList("fl dana")));
		BackendServer.Request you = request("/you/feed.json", since);
		assertEquals(dana.apiKey, you.params.get("user_api_key"));
		assertEquals("" + dana.id, you.params.get("user_id"));

		// An upload ends with the broadcast that refreshes your feed.
		spike(dana, "fl dana later", 1, 1);
		// The same action string an upload ends with. Receiving it makes the You feed reload.
		a.sendBroadcast(new Intent("action_upload_complete"));
		waitFor("upload refresh", () -> titles(a).equals(Arrays.asList("fl dana later", "fl dana")));

		a.findViewById(R.id.btn_cohort_feed).performClick();
		// The Cohort feed lists the followed users' spikes and not the user's own.
		waitFor("cohort", () -> titles(a).equals(Arrays.asList("fl erik")));
		// A follow ends with the broadcast that refreshes the cohort feed.
		follow(dana, fred);
		a.sendBroadcast(new Intent("action_follow_successed"));
		waitFor("follow refresh", () -> titles(a).equals(Arrays.asList("fl fred", "fl erik")));
		// Both are kept for the next start, each in its own folder.
		File feeds = ((Configuration) Configuration.getInstance()).getFeedDir();
		// Each feed is saved as feed.json in its own subfolder of the feed directory.
		assertTrue(new File(feeds, "you/feed.json").length() > 0 && new File(feeds, "cohort/feed.json").length() > 0);
	}

	@Test
	public void aRowWhoseUploadFailsSaysWhyOnce() throws Exception {
		BackendServer.User ida = user("fl_ida");
		spike(ida, "fl ida", 7, 7);
		logIn(ida);
		ActivityController<MainActivity> first = Launch.launch();
		Launch.tapTab(first.get(), 0);
		first.get().findViewById(R.id.btn_you_feed).performClick();
		waitFor("your feed", () -> titles(first.get()).equals(Arrays.asList("fl ida")));
		// The first activity is destroyed so the next launch finds the local row.
		first.pause().stop().destroy();
		// Saved on the device since, with a photo. Its upload starts as the feed lists it; the
		// server is slow to answer, and the network drops before the photo goes up.
		Configuration conf = (Configuration) Configuration.getInstance();
		LogEntry local = new LogEntry();
		local.title = "fl ida local";
		local.localMod = System.currentTimeMillis();
		local.setImageFiles(new ArrayList<File>(Arrays.asList(Spikes.jpeg(new File(conf.getHomeDir(), LogEntry.getPhotoFileName()), 50, 40, java.awt.Color.GRAY))));
		first.get().getContentResolver().insert(conf.getLogEntryUri(), local.buildContentValuesForLocal(true));
		int toasts;
		// The whole setup runs while holding the SERVER monitor, so the server's answer to the
		// started upload is held back until the network has been cut.
		synchronized (SERVER) {
			MainActivity a = Launch.launch().get();
			Launch.tapTab(a, 0);
			a.findViewById(R.id.btn_you_feed).performClick();
			waitFor("local row", () -> titles(a).contains("fl ida local"));
			// Rows bound again while the upload goes on (as a scroll does) follow it once.
			for (int i = 0; i < 2; i++) {
				((android.widget.BaseAdapter) ((HeaderViewListAdapter) feed(a).getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				Launch.settle();
			}
			// The toast count before the failure. Exactly one more is expected, so the rebinds
			// must not add further failure toasts.
			toasts = ShadowToast.shownToastCount();
			// Cutting the network before the lock is released makes the photo upload fail.
			org.robolectric.Shadows.shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network"));
		Launch.settle();
		assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
		// One toast for one failed upload, however many times the row was bound.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void userFeedShowsTheUserAndOnlyTheirSpikes() throws Exception {
		spike(user("fl_hal"), "fl hal", 5, 7);
		BackendServer.User gus = user("fl_gus");
		spike(gus, "fl gus 1", 5, 5);
		spike(gus, "fl gus 2", 5, 6);
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 0);
		// The feed opens on Popular and, once loaded, sets its spinner to it: only then pick Fresh.
		waitFor("popular", () -> !titles(a).isEmpty());
		((Spinner) a.findViewById(R.id.global_feed_spinner)).setSelection(0);
		waitFor("rows", () -> titles(a).indexOf("fl gus 2") == 0);
		ListView list = feed(a).getListView();
		// Child index is adapter position plus headers minus the first visible position, since
		// getChildAt counts only views on screen.
		View row = list.getChildAt(titles(a).indexOf("fl gus 2") + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first context menu item opens that user's feed, as the wait below confirms.
		org.robolectric.Shadows.shadowOf(menu).clickOnItem(0);
		// since 0 searches every request, because no start index was taken for this test.
		waitFor("user feed", () -> request("/fl_gus/feed.json", 0) != null && titles(a).size() == 2);
		assertTrue(a.findViewById(R.id.group_user_info).isShown());
		assertEquals(Arrays.asList("fl gus 2", "fl gus 1"), titles(a));
		waitFor("header", () -> "fl_gus".equals(((TextView) a.findViewById(R.id.text_username)).getText().toString()));
		assertEquals("2 spikes", ((TextView) a.findViewById(R.id.text_spike_count)).getText().toString());
		assertEquals(a.getString(R.string.label_follow), ((TextView) a.findViewById(R.id.btn_follow)).getText().toString());
		assertFalse(titles(a).contains("fl hal"));

		// An upload elsewhere reloads this uncached feed: it keeps the page the server sends.
		int since = SERVER.requests.size();
		a.sendBroadcast(new Intent("action_upload_complete"));
		waitFor("reload", () -> request("/fl_gus/feed.json", since) != null);
		// Gives a late response time to land before checking that the reload kept the same two
		// rows.
		Thread.sleep(500);
		Launch.settle();
		assertEquals(Arrays.asList("fl gus 2", "fl gus 1"), titles(a));
	}

	/** A pull-up at the end of a feed fetches its last page again, in place of the rows it held. */
	@Test
	public void loadMoreAtTheEndOfAFeedLeavesEachRowOnce() throws Exception {
		// 21 spikes mean a first page of 20, and the first pull-up brings the 21st.
		MainActivity a = userFeed("fl_jon", 21);
		pull(a, false);
		waitFor("second page", () -> titles(a).size() == 21);
		int since = SERVER.requests.size();
		pull(a, false);
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) a.findViewById(R.id.pull_refresh_list);
		waitFor("last page again", () -> request("/fl_jon/feed.json", since) != null && !ptr.isRefreshing());
		// At the end the pull-up asks offset 20 again. The result replaces that last page, so the
		// count stays 21 and "fl jon 0" appears once, at index 20.
		assertEquals("20", request("/fl_jon/feed.json", since).params.get("offset"));
		assertEquals(21, titles(a).size());
		assertEquals("fl jon 0", titles(a).get(20));
	}

	/** A pull-up that can't reach the server keeps the rows held and says why. */
	@Test
	public void aLoadMoreThatFailsAddsNothingAndSaysWhy() throws Exception {
		MainActivity a = userFeed("fl_kim", 20);
		// The server can't be reached: the setting now names a port where nothing listens.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			((Configuration) Configuration.getInstance()).localServer = "127.0.0.1:" + closed.getLocalPort();
		}
		pull(a, false);
		waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Network is not available.", ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())).getMessage().toString());
		// The failed load adds nothing: still 20 rows, ending with "fl kim 0".
		assertEquals(20, titles(a).size());
		assertEquals("fl kim 0", titles(a).get(19));
	}

	// ------------------------------------------------------------------ helpers

	/** A user with that many spikes, and their feed opened on its first page. */
	private static MainActivity userFeed(String name, int spikes) throws Exception {
		BackendServer.User u = user(name);
		for (int i = 0; i < spikes; i++)
			spike(u, name.replace('_', ' ') + " " + i, 40, 10);
		// A screen tall enough for the user's header and a whole row, so that the list can be pulled up.
		RuntimeEnvironment.setQualifiers("+h1000dp");
		MainActivity a = Launch.launch().get();
		Spikes.userFeedRow(a, name, name.replace('_', ' ') + " " + (spikes - 1));
		// Waits for a full first page of 20. With fewer spikes this wait would never end.
		waitFor("first page", () -> titles(a).size() == 20);
		return a;
	}

	private static void follow(BackendServer.User follower, BackendServer.User followee) {
		BackendServer.Cohort c = new BackendServer.Cohort();
		// The id joins both user ids, so each follower and followee pair has its own cohort entry.
		c.id = "fl" + follower.id + "-" + followee.id;
		c.follower = follower.id;
		c.followee = followee.id;
		synchronized (SERVER) {
			SERVER.cohorts.put(c.id, c);
		}
	}

	/** A finger dragging the list down from its top, or up from its end. */
	private static void pull(MainActivity a, boolean down) {
		ListView list = feed(a).getListView();
		if (!down) {
			// Selects the last data row, skipping footers, so a pull-up starts from the end of the
			// list.
			list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
			Launch.settle();
		}
		View ptr = a.findViewById(R.id.pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		// Starts at the centre and moves 40 px per step, downward for a pull-down and upward
		// otherwise. 15 steps make a 600 px drag.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f, step = down ? 40 : -40;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves 10 ms apart and an ACTION_UP at 200 ms, so the gesture reads as a steady drag.
		for (int i = 1; i <= 15; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 15 * step, 0));
	}

	static FeedListFragment feed(MainActivity a) {
		return (FeedListFragment) a.getSupportFragmentManager().findFragmentByTag("tag_feed");
	}

	/** Titles of the rows the shown list holds. */
	static List<String> titles(MainActivity a) {
		List<String> t = new ArrayList<String>();
		ListView list = feed(a).getListView();
		// The wrapped adapter holds only the entries, without the list's header and footer views.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A hidden list yields an empty result, as when the need-login view is shown instead.
		for (int i = 0; list.isShown() && i < rows.getCount(); i++)
			t.add(((LogEntry) rows.getItem(i)).title);
		return t;
	}
}
