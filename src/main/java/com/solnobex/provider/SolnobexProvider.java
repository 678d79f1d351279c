/*
 * Exposes the single SQLite table LogEntries to other components through Android's ContentProvider
 * interface. A URI whose path is the LogEntry class's simple name addresses the whole table, and
 * that path plus a numeric segment addresses one row by _id. onCreate loads the app Configuration,
 * opens a DatabaseHelper and builds the shared UriMatcher once. Query, insert, update and delete
 * each resolve the URI through that matcher before touching the database. Writes then call
 * notifyChange, and query registers its cursor for the same URI, so observers of a URI can
 * re-query when it changes.
 */
package com.solnobex.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.solnobex.Configuration;
import com.solnobex.R;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.sql.SQLHelper;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.provider.DatabaseHelper;

public class SolnobexProvider extends ContentProvider {
	
	/**
	 * Static, so it is shared by every instance of the provider; it is built only on the first
	 * onCreate, with the Configuration package name as the authority.
	 */
	private static UriMatcher sUriMatcher;
	/**
	 * Match codes returned by sUriMatcher: LOGENTRYS for the collection path and LOGENTRY_ID for
	 * the collection path followed by a "#" segment, which matches digits only.
	 */
	private static final int LOGENTRYS = 1;
	private static final int LOGENTRY_ID = 2;
	
	/**
	 * Shared access to database
	 */
	private DatabaseHelper mDBHelper;
	
	/**
	 * Instance of the app configuration class
	 */
	private Configuration mConf;
	
	@Override
	public boolean onCreate() {
		// Configuration supplies the database name and version, the authority for the matcher and
		// the base log-entry URI that insert uses for its result.
		mConf = Configuration.getInstance((Application)getContext().getApplicationContext());
		mDBHelper = new DatabaseHelper(getContext(), mConf.getDatabaseName(), mConf.getDatabaseVersion());
		
		// The null check keeps a second onCreate from adding the same patterns again to the shared
		// matcher.
		if( sUriMatcher == null ) {
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(mConf.getPackageName(), LogEntry.class.getSimpleName(), LOGENTRYS);
			sUriMatcher.addURI(mConf.getPackageName(), LogEntry.class.getSimpleName() + "/#", LOGENTRY_ID);
		}
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();  
		qb.setTables("LogEntries");
		
		switch(sUriMatcher.match(uri)) {
		case LOGENTRYS:
			// With no sort order from the caller, rows come newest first by LastUpdateTime.
			sortOrder = (sortOrder == null) ? "LastUpdateTime" + " DESC"
					: sortOrder;
			break;
		case LOGENTRY_ID:
			// For a URI ending in LogEntry/42, segment 0 is "LogEntry" and segment 1 is "42", so
			// this adds _id=42 and the builder ANDs it with the caller's selection.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			sortOrder = (sortOrder == null) ? "LastUpdateTime" + " DESC"
					: sortOrder;
			break;
		default:
			break;
		}
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		// The logged statement is built without the limit, while the real query below passes
		// SQLHelper.getLimitCount(uri).
		Log.v("Generated SQL statement :: " + qb.buildQuery(
				projection, selection, selectionArgs, null, null, sortOrder, null));
		
		Cursor curs = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, SQLHelper.getLimitCount(uri));
		// Registers the cursor for this URI so that a later notifyChange on it reaches the
		// cursor's observers.
		curs.setNotificationUri(getContext().getContentResolver(), uri);
		return curs;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		switch(sUriMatcher.match(uri)) {
		case LOGENTRYS:
			// Both MIME types come from string resources; any other URI throws instead of
			// returning null.
			result = getContext().getString(R.string.app_contentType);
			break;
		case LOGENTRY_ID:
			result = getContext().getString(R.string.app_contentItemType);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch(sUriMatcher.match(uri)) {
		// Inserts are accepted only on the collection URI, and an item URI throws here.
		case LOGENTRYS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Log.d("Inserting logEntry by Uri:" + uri);
		
		// "LogEntryData" is the null-column hack: if values is empty, SQLite inserts a row with
		// that column NULL instead of rejecting an empty insert.
		long logEntryId = db.insert("LogEntries", "LogEntryData", values);
		// SQLiteDatabase.insert returns -1 on error, and any id of 0 or less is treated as failure
		// and thrown to the caller.
		if( logEntryId <= 0 ) {
			throw new SQLException("Failed to insert row into " + uri);
		} else {
			// For new id 7 this yields the configured log-entry URI with "/7" appended, and
			// observers are notified on that row URI.
			Uri logEntryUri = ContentUris.withAppendedId(mConf.getLogEntryUri(), logEntryId);
			getContext().getContentResolver().notifyChange(logEntryUri, null);
			return logEntryUri;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String newWhereStatement = selection;
		switch(sUriMatcher.match(uri)) {
		case LOGENTRYS:
			break;
		case LOGENTRY_ID:
			String logEntryId = uri.getPathSegments().get(1);
			// LogEntry/5 with selection "Lat > ?" becomes "_id=5 AND (Lat > ?)"; the parentheses
			// keep an OR inside the selection from reaching rows other than 5, and selectionArgs
			// still line up because the id is inlined.
			newWhereStatement = "_id" + "=" + logEntryId 
				+ ( Utils.isEmptyString(selection) ? "" : " AND (" + selection + ")");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Log.d("Deleting logEntry by Uri:" + uri);
		
		int affectedCount = db.delete("LogEntries", newWhereStatement, selectionArgs);
		// Observers are notified on the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String newWhereStatement = selection;
		switch(sUriMatcher.match(uri)) {
		case LOGENTRYS:
			break;
		case LOGENTRY_ID:
			String logEntryId = uri.getPathSegments().get(1);
			// Built the same way as in delete: the row id, plus the caller's selection in
			// parentheses when it is not empty.
			newWhereStatement = "_id" + "=" + logEntryId 
				+ ( Utils.isEmptyString(selection) ? "" : " AND (" + selection + ")");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Log.d("Updating logEntry by Uri:" + uri);
		
		int affectedCount = db.update("LogEntries", values, newWhereStatement, selectionArgs);
		// As in delete, the notification goes out whatever the affected count is.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedCount;
	}

}
