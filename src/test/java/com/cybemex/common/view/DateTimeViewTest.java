/*
 * Checks DateTimeView through its own buttons. After a date is set and edit mode is on, each
 * button click opens a dialog, which is fetched as the latest one shown; the test moves the picker
 * and presses a button. A positive press must update the view's date, its listener and both button
 * labels, and a negative press must leave the date alone. open and press settle the main looper
 * after each click, so the dialog shows or its callback runs before the next step.
 */
package com.cybemex.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.cybemex.R;
import com.cybemex.common.util.Utils;
import com.solnobex.AppTestRunner;
import com.solnobex.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** A date and a time picked through the view's two buttons and their dialogs. */
@RunWith(AppTestRunner.class)
public class DateTimeViewTest {
	@Test
	public void aDateAndATimePickedThroughTheDialogs() {
		DateTimeView view = new DateTimeView(Launch.launch().get());
		// A one-slot array lets the anonymous listener record the last date it was given.
		final Date[] changed = { null };
		view.setOnDateChangedListener(new DateTimeView.OnDateChangedListener() {
			public void onDateChanged(Date date) {
				changed[0] = date;
			}
		});
		// It starts at a different day and time from the ones picked later, so a match can only
		// come from the dialogs.
		view.setDate(new Date(113, 4, 17, 9, 30));
		view.toggleMode(DateTimeView.EDIT_MODE);

		DatePickerDialog date = (DatePickerDialog) open(view, R.id.btn_date);
		date.updateDate(2014, 0, 2);
		press(date, DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog time = (TimePickerDialog) open(view, R.id.btn_time);
		time.updateTime(18, 45);
		press(time, DialogInterface.BUTTON_POSITIVE);

		// The Date constructor counts years from 1900 and months from 0, as the picker counts
		// months, so 114 with month 0 is the 2014 and 0 given to the picker.
		Date picked = new Date(114, 0, 2, 18, 45);
		assertEquals(picked, view.getDate());
		// The listener must receive the very object the view now holds.
		assertSame(view.getDate(), changed[0]);
		assertEquals(Utils.formatDate(picked), ((Button) view.findViewById(R.id.btn_date)).getText().toString());
		assertEquals(Utils.formatTime(picked), ((Button) view.findViewById(R.id.btn_time)).getText().toString());

		// A cancelled picker leaves the date as it was.
		date = (DatePickerDialog) open(view, R.id.btn_date);
		// A different day is set before cancelling, so a cancel that still applied the picker
		// would show up.
		date.updateDate(2020, 6, 6);
		press(date, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(picked, view.getDate());
	}

	private static Dialog open(DateTimeView view, int button) {
		view.findViewById(button).performClick();
		// The click only schedules the dialog; settling the looper lets it show before
		// ShadowDialog is asked for the latest one.
		Launch.settle();
		return ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog dialog, int which) {
		((android.app.AlertDialog) dialog).getButton(which).performClick();
		Launch.settle();
	}
}
