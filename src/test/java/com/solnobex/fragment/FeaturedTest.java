/*
 * Checks the second tab, which asks the server for its spike of the day and shows it in the spike
 * screen. The test first makes one spike the most liked on the stub server. It records how many
 * requests came before launch so the landing request can be found afterwards. It then waits for
 * the tab's content to become a SpikeFragment, reads the title field, and presses Back.
 */
package com.solnobex.fragment;

import static com.solnobex.fragment.Feeds.SERVER;
import static com.solnobex.fragment.Feeds.request;
import static com.solnobex.fragment.Feeds.spike;
import static com.solnobex.fragment.Feeds.user;
import static com.solnobex.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The featured tab opens the spike of the day; Back from it leaves the tab. */
@RunWith(AppTestRunner.class)
public class FeaturedTest {
	@Test
	public void featuredTabOpensTheSpikeOfTheDay() throws Exception {
		BackendServer.Spike s = spike(user("ft_jo"), "ft of the day", 10, 10);
		// The likes set is changed under the SERVER monitor, the same lock the helpers take around
		// the server's maps.
		synchronized (SERVER) {
			// Liked by more users than any other spike, as the server picks it.
			for (long id = -1; id > -5000; id--)
				s.likes.add(id);
		}
		// Requests are numbered in order, so since lets request find only those made after launch.
		int since = SERVER.requests.size();
		MainActivity a = Launch.launch().get();
		Launch.tapTab(a, 1);
		// android.R.id.tabcontent hosts the current tab's fragment, so the wait ends when the
		// spike screen replaces it.
		waitFor("spike of the day", () -> a.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof SpikeFragment);
		Launch.settle();
		assertNotNull(request("/landing/spikeoftheday.json", since));
		assertEquals("ft of the day", ((TextView) a.findViewById(R.id.input_title)).getText().toString());
		// The spike stands at the tab's root: Back leaves the app as from any other tab root.
		a.onBackPressed();
		Launch.settle();
		// isFinishing shows Back closed the activity instead of popping a fragment.
		assertTrue(a.isFinishing());
	}
}
