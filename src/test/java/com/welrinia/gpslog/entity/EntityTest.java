/*
 * Stores the library's entities and reads them back. A CameraRollIndex saved twice for the same
 * entry and file name must end up as one row that holds the later path. A LogEntry serialized to
 * JSON must come back with its UUID and title.
 */
package com.welrinia.gpslog.entity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cybemex.common.util.JsonHelper;
import com.solnobex.AppTestRunner;
import com.welrinia.gpslog.provider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The library's entities as they are stored and read back. */
@RunWith(AppTestRunner.class)
public class EntityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void savingAnIndexAgainUpdatesItsRowEvenWithoutACameraRollPath() {
		// The first save has no camera-roll path; the second save, with the same keys, must update
		// that row.
		new CameraRollIndex("entry-1", "a.jpg", null).save(mApp);
		new CameraRollIndex("entry-1", "a.jpg", "/sdcard/DCIM/a.jpg").save(mApp);
		// Counts the table's rows directly in the database, so a duplicate insert would show up as
		// 2.
		SQLiteDatabase db = DatabaseHelper.getDatabase(mApp, false);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, CameraRollIndex.TABLE_NAME));
		db.close();
		assertEquals("/sdcard/DCIM/a.jpg", CameraRollIndex.find(mApp, "entry-1", "a.jpg").cameraRollFilePath);
	}

	@Test
	public void aSerializedLogEntryReadsBack() {
		LogEntry entry = new LogEntry();
		entry.title = "Summit";
		// The entry's UUID is compared as the new entry holds it, since the test never sets one.
		LogEntry read = LogEntry.fromJson(JsonHelper.toJson(entry, LogEntry.class));
		assertEquals(entry.entryUUID, read.entryUUID);
		assertEquals("Summit", read.title);
	}
}
