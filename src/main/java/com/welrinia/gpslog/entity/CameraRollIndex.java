/*
 * Stores, in the CameraRoll table, which camera-roll file a log entry's documented photo came
 * from, keyed by entry UUID plus documented file name. find returns the stored row or, when there
 * is none, an unsaved instance with a null camera-roll path, and it records which case applied.
 * save relies on that record to choose between update and insert. getBestQualityFile falls back
 * from the camera-roll original to the home-directory copy and then to the sync-cache copy.
 */
package com.welrinia.gpslog.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.cybemex.common.util.Utils;
import com.cybemex.common.util.sql.WhereClause;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.provider.DatabaseHelper;

import java.io.File;

/**
 * table
 * EntryUUID 记录日志的UUID
 * DocumentPhotoFileName
 * cameraRollFilePath
 */
@SuppressWarnings("WeakerAccess")
public class CameraRollIndex implements BaseColumns {

    //Table Name
    public static final String TABLE_NAME = "CameraRoll";

    //Columns
    public static final String _ENTRY_UUID = "EntryUUID";
    /**
     * Together with _ENTRY_UUID, this column forms the lookup key that both find and save use.
     */
    public static final String _DOCUMENTED_FILE_NAME = "DocumentPhotoFileName";
    public static final String _CAMERA_ROLL_FILE_PATH = "CameraRollFilePath";

    //column list
    private static final String[] PROJECTION = new String[]{
            _ENTRY_UUID,
            _DOCUMENTED_FILE_NAME,
            _CAMERA_ROLL_FILE_PATH
    };

    public String entryUUID;
    public String documentedFileName;
    public String cameraRollFilePath;
    // set by find when the index came from a stored row
    private boolean stored;

    /**
     * 仅供从数据库读取时使用
     */
    private CameraRollIndex() {
        // Only find uses this constructor, and the fields stay null until they are copied from the
        // cursor.
        super();
    }

    /**
     * 构造函数
     *
     * @param logEntryUUID
     * @param documentedFileName
     * @param cameraRollFilePath
     */
    public CameraRollIndex(String logEntryUUID, String documentedFileName, String cameraRollFilePath) {
        super();
        this.entryUUID = logEntryUUID;
        this.documentedFileName = documentedFileName;
        this.cameraRollFilePath = cameraRollFilePath;
    }

    public File getDocumentedFile() {
        Configuration conf = Configuration.getInstance();
        // The path is resolved against the home directory on every call, so it follows the current
        // Configuration instance.
        return new File(conf.getHomeDir(), documentedFileName);
    }

    /**
     * 在sync cache里面的文件路径
     */
    public File getCachedFile() {
        Configuration conf = Configuration.getInstance();
        return new File(conf.getCacheDir(), documentedFileName);
    }

    public File getCameraRollFile() {
        // Returns null when no camera-roll path is known; getBestQualityFile passes this value
        // straight to Utils.isEmptyFile.
        return this.cameraRollFilePath == null ? null : new File(this.cameraRollFilePath);
    }

    public File getBestQualityFile() {
        Configuration conf = Configuration.getInstance();
        File imageFile = getCameraRollFile();
        // The fallback order is the camera-roll file, then the home-directory copy, then the cache
        // copy, and the cache is checked only when shouldMovePhotoToCacheAfterSync is true. E.g.
        // if the camera-roll file is deleted and the documented file is present, the documented
        // file is returned; if the flag is false and both files are empty, the empty documented
        // file is returned.
        if (Utils.isEmptyFile(imageFile)) {
            imageFile = getDocumentedFile();
        }
        if (Utils.isEmptyFile(imageFile) && conf.shouldMovePhotoToCacheAfterSync()) {
            imageFile = getCachedFile();
        }
        return imageFile;
    }

    /**
     * 查询数据库中图片信息，没有记录时返回一个未保存的新对象
     *
     * @param context           上下文
     * @param logEntryUUID      日志uuid
     * @param documentedFileName 图片文件名
     */
    public static CameraRollIndex find(Context context, String logEntryUUID, String documentedFileName) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context, false);

        WhereClause whereClause = new WhereClause(CameraRollIndex._ENTRY_UUID + " = ?");
        whereClause.appendAnd(CameraRollIndex._DOCUMENTED_FILE_NAME + " = ?");
        // String.valueOf turns a null argument into the text "null", so a null UUID matches rows
        // that hold that text, not SQL NULL.
        String[] whereArgs = new String[]{String.valueOf(logEntryUUID), String.valueOf(documentedFileName)};

        Cursor cursor = db.query(
                CameraRollIndex.TABLE_NAME,
                CameraRollIndex.PROJECTION,
                whereClause.toString(),
                whereArgs,
                null,
                null,
                null);

        CameraRollIndex cameraRollIndex;
        // Only the first matching row is read, and any further rows with the same key are ignored.
        if (cursor.moveToFirst()) {
            cameraRollIndex = new CameraRollIndex();
            cameraRollIndex.stored = true;
            if (cursor.getColumnIndex(CameraRollIndex._ENTRY_UUID) != -1) {
                cameraRollIndex.entryUUID = cursor.getString(cursor.getColumnIndex(CameraRollIndex._ENTRY_UUID));
            }
            if (cursor.getColumnIndex(CameraRollIndex._DOCUMENTED_FILE_NAME) != -1) {
                cameraRollIndex.documentedFileName = cursor.getString(cursor.getColumnIndex(CameraRollIndex._DOCUMENTED_FILE_NAME));
            }
            if (cursor.getColumnIndex(CameraRollIndex._CAMERA_ROLL_FILE_PATH) != -1) {
                cameraRollIndex.cameraRollFilePath = cursor.getString(cursor.getColumnIndex(CameraRollIndex._CAMERA_ROLL_FILE_PATH));
            }
        } else {
            // With no row, the result is an unsaved instance that repeats the key, has a null path
            // and keeps stored false.
            cameraRollIndex = new CameraRollIndex(logEntryUUID, documentedFileName, null);
        }

        // Both are closed before returning, so the result holds no database handle.
        cursor.close();
        db.close();

        return cameraRollIndex;
    }

    /**
     * 保存cameraRollIndex数据到数据库
     *
     * @param context
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(CameraRollIndex._ENTRY_UUID, entryUUID);
        values.put(CameraRollIndex._DOCUMENTED_FILE_NAME, documentedFileName);
        values.put(CameraRollIndex._CAMERA_ROLL_FILE_PATH, cameraRollFilePath);

        SQLiteDatabase db = DatabaseHelper.getDatabase(context, true);

        // find runs its own query and closes its own handle, and only its stored flag is used
        // here.
        CameraRollIndex existed = find(context, entryUUID, documentedFileName);
        // A stored row for this entry and file name, with or without a camera roll path, is
        // updated in place; otherwise a new row is inserted.
        if (existed.stored) {
            WhereClause whereClause = new WhereClause(CameraRollIndex._ENTRY_UUID + " = ?");
            whereClause.appendAnd(CameraRollIndex._DOCUMENTED_FILE_NAME + " = ?");
            String[] whereArgs = new String[]{String.valueOf(entryUUID), String.valueOf(documentedFileName)};

            // All three columns are rewritten from the current fields, so a null
            // cameraRollFilePath clears a path that was stored before.
            db.update(CameraRollIndex.TABLE_NAME, values, whereClause.toString(), whereArgs);
        } else {
            db.insert(CameraRollIndex.TABLE_NAME, null, values);
        }
        db.close();
    }

}
