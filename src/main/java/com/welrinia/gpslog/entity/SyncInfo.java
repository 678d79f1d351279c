/*
 * Holds the sync state kept in the SyncInfo table: database and sync identifiers, the last synced
 * version and a serialized SyncStats object. load reads the first row into a new instance, and
 * save writes the fields back. Instances come only from load, since the constructor is private.
 */
package com.welrinia.gpslog.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybemex.common.util.SerializationHelper;
import com.welrinia.gpslog.provider.DatabaseHelper;

public class SyncInfo {

	public final static String TABLE_NAME = "SyncInfo";
	

	public final static String _DB_UUID = "DBUUID";
	public final static String _CREATOR_UDID = "CreatorUDID";
	     
    public final static String _SYNC_UUID = "SyncUUID"; 
    public final static String _SYNC_LAST_VERSION = "SyncLastVersion";
    public final static String _SYNC_LAST_STATS = "SyncLastStats";
    
    public static final String STATS_DEFAULTFEED = "defaultFeed";
    public static final String STATS_MAXSYNCIMAGESIZE = "maxSyncImageSize";
    public static final String STATS_REALNAME = "realName";
    public static final String STATS_HASPROFILE = "hasProfile";
    public static final String STATS_USERNAME = "username";
    
    private static final String[] PROJECTION = new String[]{
    	_DB_UUID,
    	_CREATOR_UDID,
    	_SYNC_UUID,
    	_SYNC_LAST_VERSION,
    	_SYNC_LAST_STATS
    };
    
    public SyncStats syncLastStats;
    public long syncLastVersion;
    public String dbUUID;
    public String creatorUDID;
    public String syncUUID;
    
    private SyncInfo() {
    	
    }
    
    public void save(Context context) {
    	ContentValues values = new ContentValues();
    	values.put(_DB_UUID, dbUUID);
    	values.put(_CREATOR_UDID, creatorUDID);
    	values.put(_SYNC_UUID, syncUUID);
    	values.put(_SYNC_LAST_VERSION, syncLastVersion);
    	// Stats are stored as a serialized blob, which load turns back into SyncStats.
    	values.put(_SYNC_LAST_STATS, (syncLastStats == null) ? null : SerializationHelper.serialize(syncLastStats));
    	SQLiteDatabase db = DatabaseHelper.getDatabase(context, true);
    	// There is no where clause, so every row in the table is updated; nothing is inserted when
    	// the table is empty.
    	db.update(TABLE_NAME, values, null, null);
    	// The database is opened for each call and closed right after.
    	db.close();
    }
    
    public static SyncInfo load(Context context) {
    	SQLiteDatabase db = DatabaseHelper.getDatabase(context, false);
    	Cursor cursor = db.query(TABLE_NAME, PROJECTION, null, null, null, null, null);
    	SyncInfo info = new SyncInfo();
    	// With no row, every field keeps its default and syncLastStats stays null.
    	if (cursor.moveToFirst()) {
    		info.dbUUID = cursor.getString(cursor.getColumnIndex(_DB_UUID));
    		info.creatorUDID = cursor.getString(cursor.getColumnIndex(_CREATOR_UDID));
    		info.syncUUID = cursor.getString(cursor.getColumnIndex(_SYNC_UUID));
    		info.syncLastVersion = cursor.getLong(cursor.getColumnIndex(_SYNC_LAST_VERSION));
    		byte[] stats = cursor.getBlob(cursor.getColumnIndex(_SYNC_LAST_STATS));
			// A missing or empty stats blob yields a fresh SyncStats, so a loaded row always ends
			// with non-null stats.
			if (stats == null || stats.length == 0) {
				info.syncLastStats = new SyncStats();
			} else {
				info.syncLastStats = (SyncStats) SerializationHelper
						.deserialize(stats);
			}
    	} 
    	cursor.close();
    	db.close();
    	return info;
    }
}
