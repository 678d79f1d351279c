/*
 * Exercises the LogEntry content provider through the application's ContentResolver, as library
 * callers do. The insert helper builds a LogEntry and passes its global content values to the
 * resolver, which returns an item URI. The uuid and count helpers read rows back by id or by
 * selection. All tests share the resolver and the directory URI from the Configuration singleton.
 * The counts they assert assume each test begins with no rows, since the first test expects zero
 * after deleting only its own two.
 */
package com.solnobex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cybemex.common.util.sql.SQLHelper;
import com.solnobex.AppTestRunner;
import com.solnobex.Configuration;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** LogEntry rows through the ContentResolver under the manifest's authority, as the library's callers use them. */
@RunWith(AppTestRunner.class)
public class SolnobexProviderTest {
	/**
	 * Resolver of the Robolectric application, so calls reach the provider the manifest registers.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Directory URI for every LogEntry row; item URIs are this plus a row id.
	 */
	private final Uri mUri = ((Configuration) Configuration.getInstance()).getLogEntryUri();

	@Test
	public void rowsAreInsertedReadUpdatedAndDeletedByUriAndSelection() {
		// Both rows start with ServerVersion -1 and LocalMod 0, and differ only in time (1000 and
		// 2000 ms).
		Uri first = insert("First", -1, 0, 1000);
		Uri second = insert("Second", -1, 0, 2000);
		assertEquals("content://com.solnobex/LogEntry/" + ContentUris.parseId(first), first.toString());
		assertEquals("vnd.android.cursor.item/vnd.solnobex.logentry", mResolver.getType(first));
		assertEquals("vnd.android.cursor.dir/vnd.solnobex.logentry", mResolver.getType(mUri));
		assertEquals("Second", LogEntry.getLogEntryByID(RuntimeEnvironment.getApplication(), ContentUris.parseId(second)).title);

		// An item URI narrows the caller's selection to its own row.
		ContentValues values = new ContentValues();
		values.put("ServerVersion", 42);
		assertEquals(0, mResolver.update(second, values, "ServerVersion = 7 OR ServerVersion = 8", null));
		// Both rows hold -1, yet only one row changes, so the selection only applied inside the
		// item's own row.
		assertEquals(1, mResolver.update(second, values, "ServerVersion = -1 OR ServerVersion = 8", null));
		// On the directory URI the selection alone picks the row, here the first one by its UUID.
		assertEquals(1, mResolver.update(mUri, values, "EntryUUID = ?", new String[] { uuid(first) }));
		assertEquals(2, count(mUri, "ServerVersion = 42"));

		// The first row now holds 42, so this selection matches nothing and no row goes.
		assertEquals(0, mResolver.delete(first, "ServerVersion = 7", null));
		assertEquals(1, mResolver.delete(SQLHelper.appendHardDelete(first), null, null));
		assertEquals(1, mResolver.delete(mUri, "EntryUUID = ?", new String[] { uuid(second) }));
		// One row went through the hard-delete marker on its item URI and the other through a UUID
		// selection on the directory URI; neither shows up in queries afterwards.
		assertEquals(0, count(mUri, null));

		// An insert on an item URI is expected to throw IllegalArgumentException.
		try {
			mResolver.insert(first, values);
			fail("an item URI takes no insert");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queriesSortNewestFirstAndTakeALimit() {
		insert("Old", -1, 0, 1000);
		insert("New", -1, 0, 3000);
		insert("Middle", -1, 0, 2000);
		// No sort order is passed, so the expected New, Middle order (3000, then 2000 ms) is the
		// provider's default; the limit of 2 drops Old.
		Cursor c = mResolver.query(SQLHelper.appendLimitCount(mUri, 2), new String[] { "_id", "LogEntryData" }, null, null, null);
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext())
			titles.add(LogEntry.fromDatabase(c).title);
		c.close();
		assertEquals("[New, Middle]", titles.toString());
	}

	/**
	 * Of the five rows, New is counted because it has never been uploaded and Edited because its
	 * LocalMod is set. Gone has server version 7 and is deleted, so it is counted as a deletion.
	 * Synced is left out because it is unchanged. Never sent is deleted but was never uploaded, so
	 * it is left out too; that gives 3.
	 */
	@Test
	public void theExportTakesNewAndLocallyChangedRowsWithDeletionsAsStubs() {
		insert("New", -1, 0, 1000);
		insert("Synced", 5, 0, 2000);
		insert("Edited", 6, 1400000000000L, 3000);
		Uri uploadedThenDeleted = insert("Gone", 7, 0, 4000);
		Uri newThenDeleted = insert("Never sent", -1, 0, 5000);
		// Deleting a spike marks its row (SpikeFragment.deleteEntity), it does not remove it.
		softDelete(uploadedThenDeleted);
		softDelete(newThenDeleted);

		assertEquals(3, LogEntry.getModifiedLogEntryCount(RuntimeEnvironment.getApplication()));
		List<String> exported = new ArrayList<String>();
		for (LogEntry e : LogEntry.listExportLogEntries(RuntimeEnvironment.getApplication()))
			exported.add(e.isDeleted() ? "deleted " + e.serverVersion : e.title);
		// The expected order follows the rows' times: 4000, 3000, then 1000 ms.
		assertEquals("[deleted 7, Edited, New]", exported.toString());
		LogEntry stub = LogEntry.getLogEntryByUUID(RuntimeEnvironment.getApplication(), uuid(uploadedThenDeleted));
		assertEquals(LogEntry.DELETED_STATE_DELETED, stub.deletionStatus);
		assertNull(stub.visitDates);
	}

	/**
	 * Creation and update time are both set from lastUpdate, so a row's place in the default order
	 * comes from that one value.
	 */
	private Uri insert(String title, long serverVersion, long localMod, long lastUpdate) {
		LogEntry entry = new LogEntry();
		entry.title = title;
		entry.serverVersion = serverVersion;
		entry.localMod = localMod;
		entry.creationDate = new Date(lastUpdate);
		entry.lastUpdateTime = new Date(lastUpdate);
		return mResolver.insert(mUri, entry.buildContentValuesForGlobal());
	}

	/**
	 * Marks a row deleted the way the app does: Deleted holds the string "9000", LocalMod 9000
	 * flags it as changed, and LogEntryData is cleared.
	 */
	private void softDelete(Uri row) {
		ContentValues values = new ContentValues();
		values.put("Deleted", Long.toString(9000));
		values.put("LocalMod", 9000);
		values.putNull("LogEntryData");
		mResolver.update(row, values, null, null);
	}

	/**
	 * Reads the row by the id in its URI, so it must run before that row is deleted.
	 */
	private String uuid(Uri row) {
		return LogEntry.getLogEntryByID(RuntimeEnvironment.getApplication(), ContentUris.parseId(row)).entryUUID;
	}

	/**
	 * Projects only _id and closes the cursor before returning its row count.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = mResolver.query(uri, new String[] { "_id" }, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
