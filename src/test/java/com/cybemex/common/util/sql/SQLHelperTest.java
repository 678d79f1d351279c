/*
 * Checks SQLHelper's URI helpers both ways. Each append call adds a query parameter to a content
 * URI, and the matching getter or test reads it back; an absent parameter reads as null or false.
 * It also checks the join clause text that appendJoinTable builds.
 */
package com.cybemex.common.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The query parameters that the provider's delete and query rules read from a LogEntry URI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLHelperTest {
	/**
	 * It carries no query parameters, so it shows what each getter returns by default.
	 */
	private static final Uri LOG_ENTRY = Uri.parse("content://com.solnobex/LogEntry/7");

	@Test
	public void deleteIsSoftUnlessTheUriAsksForHard() {
		assertFalse(SQLHelper.isHardDelete(LOG_ENTRY));
		assertTrue(SQLHelper.isHardDelete(SQLHelper.appendHardDelete(LOG_ENTRY)));
		// A hand-made hard=yes parameter is not taken as a hard delete, so the flag counts only in
		// the form appendHardDelete writes.
		assertFalse(SQLHelper.isHardDelete(LOG_ENTRY.buildUpon().appendQueryParameter("hard", "yes").build()));
	}

	@Test
	public void limitAndServerMarkTravelInTheUri() {
		assertNull(SQLHelper.getLimitCount(LOG_ENTRY));
		// The two appends chain on one URI, and each value comes back as a string, so a limit of
		// 20 reads as "20".
		Uri uri = SQLHelper.appendByServer(SQLHelper.appendLimitCount(LOG_ENTRY, 20), "1");
		assertEquals("20", SQLHelper.getLimitCount(uri));
		assertEquals("1", SQLHelper.getByServerValue(uri));
		assertEquals("a LEFT OUTER JOIN b ON a.id = b.a_id",
				SQLHelper.appendJoinTable("a", "id", "b", "a_id", SQLHelper.JOIN_TYPE_LEFT));
	}
}
