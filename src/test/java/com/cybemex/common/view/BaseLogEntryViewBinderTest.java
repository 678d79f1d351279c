/*
 * Drives BaseLogEntryViewBinder through a SimpleCursorAdapter over LogEntry rows inserted into the
 * app's content provider. One row has a title and tags and one is empty, and they are read back
 * ordered by _id. The adapter builds each row with row() and hands column _id to the binder, whose
 * prepareLogEntry turns the cursor into a LogEntry. The test then reads the filled views. Binding
 * the second entry into the same view checks that none of the first row's text stays behind.
 */
package com.cybemex.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cybemex.R;
import com.solnobex.AppTestRunner;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** LogEntry rows from the provider bound into a list row by a caller's binder. */
@RunWith(AppTestRunner.class)
public class BaseLogEntryViewBinderTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void aLogRowIsBoundAndARecycledRowKeepsNothingOfTheLast() {
		LogEntry tagged = new LogEntry();
		tagged.title = "Lake";
		tagged.tags = "Hike";
		tagged.locTags = "Alps";
		Configuration conf = (Configuration) Configuration.getInstance();
		mApp.getContentResolver().insert(conf.getLogEntryUri(), tagged.buildContentValuesForLocal(true));
		mApp.getContentResolver().insert(conf.getLogEntryUri(), new LogEntry().buildContentValuesForLocal(true));
		// Ordering by _id fixes the positions: the tagged entry, inserted first, is row 0.
		Cursor cursor = mApp.getContentResolver().query(conf.getLogEntryUri(), new String[] { "_id", "LogEntryData" },
				null, null, "_id");

		// Layout id 0 is never inflated because newView is overridden. Column _id maps to view id
		// 1, the row's root, so the binder is called once with the whole row.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(mApp, 0, cursor, new String[] { "_id" }, new int[] { 1 }) {
			@Override
			public View newView(android.content.Context context, Cursor c, ViewGroup parent) {
				return row();
			}
		};
		adapter.setViewBinder(new BaseLogEntryViewBinder() {
			@Override
			public LogEntryListItem prepareLogEntry(View rootItem, Cursor c) {
				// The adapter has already moved the cursor to the row being bound, so reading it
				// directly yields that entry.
				return LogEntry.fromDatabase(c);
			}
		});

		View row = adapter.getView(0, null, null);
		assertEquals("Lake", text(row, R.id.text_logEntry_title));
		// The tags and location tags are lower-cased and joined after a leading "# ": Hike and
		// Alps give "# hike, alps".
		assertEquals("# hike, alps", text(row, R.id.text_logEntry_subTitle));
		assertEquals(mApp.getResources().getColor(R.color.green),
				((TextView) row.findViewById(R.id.text_logEntry_time)).getCurrentTextColor());
		assertNotNull(((ImageView) row.findViewById(R.id.img_logEntry_icon)).getDrawable());

		// Passing row as convertView makes the adapter reuse it. The same view must come back, now
		// bound to the untitled entry.
		assertEquals(row, adapter.getView(1, row, null));
		assertEquals("(No title)", text(row, R.id.text_logEntry_title));
		// With no tags only the prefix remains, so the tagged row's text must not linger in the
		// reused view.
		assertEquals("# ", text(row, R.id.text_logEntry_subTitle));
		cursor.close();
	}

	/** The caller's row: the ids the binder fills, under a root the adapter binds column _id to. */
	private LinearLayout row() {
		LinearLayout row = new LinearLayout(mApp);
		// Id 1 matches the adapter's to array, so column _id is bound to this root view.
		row.setId(1);
		ImageView icon = new ImageView(mApp);
		icon.setId(R.id.img_logEntry_icon);
		row.addView(icon);
		for (int id : new int[] { R.id.text_logEntry_title, R.id.text_logEntry_subTitle, R.id.text_logEntry_timeLabel,
				R.id.text_logEntry_time }) {
			TextView text = new TextView(mApp);
			text.setId(id);
			row.addView(text);
		}
		return row;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
