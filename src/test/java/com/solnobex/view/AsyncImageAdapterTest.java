/*
 * Checks that an AsyncImageView handed a second image before its first download ends still fetches
 * the second item's avatar into the second item's file. avatarOf registers a user on the shared
 * test server and returns a LogEntry carrying only that username, from which UserInfo.getAvatarUrl
 * builds the URL.
 */
package com.solnobex.view;

import static com.solnobex.Launch.waitFor;

import android.content.Context;

import com.solnobex.AppTestRunner;
import com.solnobex.entity.UserInfo;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The image a row's view downloads, when the list reuses the view for another item. */
@RunWith(AppTestRunner.class)
public class AsyncImageAdapterTest {
	@Test
	public void aReusedViewDownloadsTheNewItemsImageIntoThatItemsFile() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		LogEntry first = avatarOf("ai_first"), second = avatarOf("ai_second");
		// Each item has its own cache file, so an avatar written to the wrong file leaves
		// secondFile empty and the wait never succeeds.
		File firstFile = new File(c.getCacheDir(), "ai_first"), secondFile = new File(c.getCacheDir(), "ai_second");
		AsyncImageView view = new AsyncImageView(c);
		view.setImage("avatar_ai_first", firstFile, UserInfo.getAvatarUrl(first));
		// Reused before the first download ends.
		view.setImage("avatar_ai_second", secondFile, UserInfo.getAvatarUrl(second));
		waitFor("second avatar", () -> secondFile.length() > 0);
	}

	private static LogEntry avatarOf(String name) {
		AppTestRunner.SERVER.createUser(name, name, "pw", null);
		LogEntry e = new LogEntry();
		e.username = name;
		return e;
	}
}
