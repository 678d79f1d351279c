/*
 * Checks the first screen after a launch: five tabs, Nearby as the fourth label, the centre button
 * shown and StartFragment in the tab content. A second test puts a plain file where the home
 * folder was and runs the application's onCreate again. That call must complete and leave the file
 * in place.
 */
package com.solnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import com.solnobex.AppTestRunner;
import com.solnobex.Launch;
import com.solnobex.R;
import com.solnobex.fragment.StartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
	@Test
	public void opensOnTheStartTabWithFiveTabsAndTheCentreButton() {
		MainActivity activity = Launch.launch().get();
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		// Index 3 is the fourth tab; its label is the view with id R.id.title inside the tab's
		// indicator.
		assertEquals("Nearby", ((TextView) tabs.getChildTabViewAt(3).findViewById(R.id.title)).getText().toString());
		assertTrue(activity.findViewById(R.id.btn_tabCenter).isShown());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof StartFragment);
	}

	/** A home folder that can't take the readme note doesn't stop the start. */
	@Test
	public void startsWhenTheHomeFolderTakesNoNote() throws Exception {
		com.solnobex.Solnobex app = (com.solnobex.Solnobex) org.robolectric.RuntimeEnvironment.getApplication();
		java.io.File home = com.cybemex.common.Configuration.getInstance().getHomeDir();
		// The folder is deleted first so createNewFile can put a file at its path; the assertion
		// confirms it did.
		com.cybemex.common.util.Utils.deleteFolder(home);
		assertTrue(home.createNewFile());
		// A second onCreate on the running application, now meeting a file where a folder belongs;
		// any exception fails the test.
		app.onCreate();
		// Start-up must neither delete nor replace the file.
		assertTrue(home.isFile());
	}
}
