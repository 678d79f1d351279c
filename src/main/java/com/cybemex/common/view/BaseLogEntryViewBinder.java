/*
 * Binds one cursor row to a log-entry list item. It first clears the item's icon and texts, then
 * asks the subclass for a LogEntryListItem built from the row. It fills the icon, title, subtitle,
 * time label and time from that item, and finally calls a hook that subclasses can override to
 * adjust the view.
 */
package com.cybemex.common.view;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cybemex.R;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;

abstract public class BaseLogEntryViewBinder implements SimpleCursorAdapter.ViewBinder {

	/**
	 * Returns true for every column, so the adapter never binds a column itself, and the whole
	 * item is redrawn on each call.
	 */
	@Override
	public boolean setViewValue(View rootItem, Cursor cursor, int columnIndex) {
		// List item views are reused, so any field skipped below would otherwise keep a previous
		// row's value.
		clearViewItemContent(rootItem);
		LogEntryListItem logEntryItem = prepareLogEntry(rootItem, cursor);
		Drawable iconDrawable = logEntryItem.getIconDrawable(rootItem.getResources());
		// A drawable from the item wins over a resource ID; with neither, the icon stays cleared.
		if (iconDrawable != null) {
			ViewHelper.setImageSource(R.id.img_logEntry_icon, rootItem, iconDrawable);
		} else if (logEntryItem.getIconRes() != 0) {
			ViewHelper.setImageSource(R.id.img_logEntry_icon, rootItem, new SafeBitmapDrawable(rootItem.getResources(),
					logEntryItem.getIconRes()));
		}
		if (!Utils.isEmptyString(logEntryItem.getTitle())) {
			ViewHelper.setViewText(R.id.text_logEntry_title, rootItem, logEntryItem.getTitle());
		} else {
			// An empty or null title shows a placeholder string instead of a blank line.
			ViewHelper.setViewText(R.id.text_logEntry_title, rootItem, R.string.label_noTitle);
		}
		if (!Utils.isEmptyString(logEntryItem.getSubTitle()))
			ViewHelper.setViewText(R.id.text_logEntry_subTitle, rootItem, logEntryItem.getSubTitle());
		if (!Utils.isEmptyString(logEntryItem.getTimeLabel()))
			ViewHelper.setViewText(R.id.text_logEntry_timeLabel, rootItem, logEntryItem.getTimeLabel());
		TextView timeView = (TextView) rootItem.findViewById(R.id.text_logEntry_time);
		if (!Utils.isEmptyString(logEntryItem.getTimeString())) {
			timeView.setText(logEntryItem.getTimeString());
		}
		// The colour is always set, even when no time text is shown, and falls back to green when
		// the item returns 0.
		timeView.setTextColor(rootItem.getResources().getColor(
				logEntryItem.getTimeColorRes() != 0 ? logEntryItem.getTimeColorRes() : R.color.green));
		postConfigViewItem(rootItem);
		return true;
	}

	/**
	 * This empty hook runs last, so an override sees the fully bound item.
	 */
	protected void postConfigViewItem(View viewItem) {		
	}

	abstract public LogEntryListItem prepareLogEntry(View rootItem, Cursor cursor);

	/**
	 * Icon resource 0 and empty strings reset every field that setViewValue may fill.
	 */
	private void clearViewItemContent(View rootItem) {
		ViewHelper.setImageSource(R.id.img_logEntry_icon, rootItem, 0);
		ViewHelper.setViewText(R.id.text_logEntry_title, rootItem, "");
		ViewHelper.setViewText(R.id.text_logEntry_subTitle, rootItem, "");
		ViewHelper.setViewText(R.id.text_logEntry_timeLabel, rootItem, "");
		ViewHelper.setViewText(R.id.text_logEntry_time, rootItem, "");
	}

}
