/*
 * Opens the app's SQLite database, building the schema on first use and migrating it on upgrade.
 * onCreate makes five tables: LogEntries for each entry's data blob and sync flags, a visit index
 * pointing at LogEntries ids, SyncInfo seeded with one row, and tables for image downloads and
 * camera roll links. getDatabase takes the name and version from Configuration, so raising that
 * version is what makes SQLiteOpenHelper call onUpgrade.
 */
package com.welrinia.gpslog.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybemex.common.util.DeviceHelper;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.VisitIndex;

import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context mContext;

    public DatabaseHelper(Context context, String name, int version) {

        // calls the super constructor, requesting the default cursor factory.
        super(context, name, null, version);
        mContext = context;
    }

    /**
     * Creates the tables and inserts the initial sync info row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE TABLE LogEntries (" +
                "_id INTEGER PRIMARY KEY, " +
                "EntryUUID VARCHAR(36), " +
                "LogEntryData BLOB, " +
                "LastUpdateTime INTEGER, " +
                "CreationDate INTEGER, " +
                "ServerVersion INTEGER, " +
                "LocalMod INTEGER, " +
                "Deleted INTEGER);");
        // EntryId refers to LogEntries._id, so each row ties one date index to one entry.
        db.execSQL("CREATE TABLE " + VisitIndex.TABLE_NAME + " (" +
                VisitIndex._ID + " INTEGER PRIMARY KEY, " +
                VisitIndex._ENTRY_ID + " INTEGER, " +
                VisitIndex._DATE_INDEX + " INTEGER, " +
                "FOREIGN KEY (" + VisitIndex._ENTRY_ID + ") REFERENCES LogEntries(_id)" +
                ")");
        db.execSQL("CREATE TABLE SyncInfo (" +
                "DBUUID VARCHAR(36), " +
                "CreatorUDID VARCHAR(36), " +
                "SyncUUID VARCHAR(36), " +
                "SyncLastVersion INTEGER, " +
                "SyncLastStats BLOB);");
        // The single seeded SyncInfo row gets two independent random UUIDs, the DeviceHelper code
        // as creator, and SyncLastVersion 0; SyncLastStats is left null.
        ContentValues values = new ContentValues();
        values.put("DBUUID", UUID.randomUUID().toString());
        values.put("CreatorUDID", DeviceHelper.getIMEICode(mContext));
        values.put("SyncUUID", UUID.randomUUID().toString());
        values.put("SyncLastVersion", 0);
        db.insert("SyncInfo", null, values);
        db.execSQL("CREATE TABLE DownloadImage (" +
                "_id INTEGER PRIMARY KEY, " +
                "FileName VARCHAR(36), " +
                "EntryUUID VARCHAR(36));");
        db.execSQL("CREATE TABLE CameraRoll (" +
                "_id INTEGER PRIMARY KEY, " +
                "EntryUUID VARCHAR(36), " +
                "DocumentPhotoFileName VARCHAR(36), " +
                "CameraRollFilePath VARCHAR(200));");
        //@formatter:on
    }

    /**
     * Upgrading from version 1 removes downloaded images and log entries and adds the camera roll table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version above 1 passes through unchanged.
        if (oldVersion <= 1) {
            Configuration conf = Configuration.getInstance();
            // Matching image files in the home folder go, and every LogEntries row is deleted; the
            // other tables keep their rows.
            Utils.deleteFolder(conf.getHomeDir(), "(\\d|\\.)+.jpg");
            db.execSQL("DELETE FROM LogEntries");
            // Same columns as the CameraRoll table in onCreate, so upgraded and new databases
            // match; the two definitions have to be kept in step.
            db.execSQL("CREATE TABLE CameraRoll (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "EntryUUID VARCHAR(36), " +
                    "DocumentPhotoFileName VARCHAR(36), " +
                    "CameraRollFilePath VARCHAR(200));");
        }
    }

    /**
     * Builds a fresh helper from the configured name and version on each call and returns the
     * writable or readable handle as asked.
     */
    public static SQLiteDatabase getDatabase(Context context, boolean writeable) {
        Configuration conf = Configuration.getInstance();
        DatabaseHelper dbHelper = new DatabaseHelper(context, conf.getDatabaseName(), conf.getDatabaseVersion());
        return writeable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
    }
}
