/*
 * Keeps a table of images, each a file name plus the entry UUID it belongs to. push adds rows, and
 * the static methods count them, list them and remove them by file name. Each method opens a
 * database handle, runs a single statement and closes the handle. The image itself is found by the
 * same file name, either in the home directory or in the cache directory.
 */
package com.welrinia.gpslog.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.provider.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

public class DownloadImage implements BaseColumns {

    //Table Name
    public static final String TABLE_NAME = "DownloadImage";

    //Columns
    public static final String _FILE_NAME = "FileName";
    public static final String _ENTRY_UUID = "EntryUUID";

    //column list
    private static final String[] PROJECTION = new String[]{
            _FILE_NAME,
            _ENTRY_UUID,
    };

    /**
     * COUNT(_id) is the only column, and the cursor names it by this same expression text, which
     * getDownloadImageCount uses to look it up.
     */
    private static final String[] DOWNLOAD_IMAGE_COUNT_PROJECTION = new String[]{
            "COUNT(" + _ID + ")"
    };

    /**
     * Deletion matches on fileName alone, so every row with that name is removed, whatever its
     * entry.
     */
    public String fileName;
    public String entryUUID;

    private DownloadImage() {
        super();
    }

    public DownloadImage(String fileName, String entryUUID) {
        super();
        this.fileName = fileName;
        this.entryUUID = entryUUID;
    }

    public File getImageFile() {
        Configuration conf = Configuration.getInstance();
        // The home-directory location; getImageCacheFile uses the cache directory for the same
        // name.
        return new File(conf.getHomeDir(), fileName);
    }

    /**
     * Return the image file with file name in Image Cache.
     * 获取缓存文件
     */
    public File getImageCacheFile() {
        Configuration conf = Configuration.getInstance();
        return new File(conf.getCacheDir(), fileName);
    }

    /**
     * 查询DownloadImage表，返回记录总数
     *
     * @param context
     */
    public static int getDownloadImageCount(Context context) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context, false);
        Cursor cursor = db.query(
                DownloadImage.TABLE_NAME,//查询表
                DownloadImage.DOWNLOAD_IMAGE_COUNT_PROJECTION,//查询结果项目
                null,//where语句
                null,//where语句中?的参数
                null,//从哪些列中查询结果集进行分组。
                null,//where of group
                null//an "ORDER BY" SQL statement
        );
        int count = 0;
        // A COUNT query gives one row, and count stays 0 only if no row comes back.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex(DownloadImage.DOWNLOAD_IMAGE_COUNT_PROJECTION[0]));
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * 查询DownloadImage表，返回表中所有记录
     *
     * @param context
     */
    public static ArrayList<DownloadImage> load(Context context) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context, false);
        Cursor cursor = db.query(
                DownloadImage.TABLE_NAME,
                DownloadImage.PROJECTION,
                null,
                null,
                null,
                null,
                null
        );
        ArrayList<DownloadImage> downloadImages = new ArrayList<>();
        // One object is made per row, in whatever order SQLite returns them, because no ORDER BY
        // is given.
        while (cursor.moveToNext()) {
            DownloadImage downloadImage = new DownloadImage();
            downloadImages.add(downloadImage);

            if (cursor.getColumnIndex(DownloadImage._FILE_NAME) != -1) {
                // Each column is copied only when the cursor has it; otherwise the field stays
                // null.
                downloadImage.fileName = cursor.getString(cursor.getColumnIndex(DownloadImage._FILE_NAME));
            }
            if (cursor.getColumnIndex(DownloadImage._ENTRY_UUID) != -1) {
                downloadImage.entryUUID = cursor.getString(cursor.getColumnIndex(DownloadImage._ENTRY_UUID));
            }
        }
        cursor.close();
        db.close();
        return downloadImages;
    }

    /**
     * 保存日志图片下载信息到 DownloadImage 表
     *
     * @param context
     */
    public void push(Context context) {
        ContentValues values = new ContentValues();
        values.put(DownloadImage._FILE_NAME, fileName);
        values.put(DownloadImage._ENTRY_UUID, entryUUID);

        SQLiteDatabase db = DatabaseHelper.getDatabase(context, true);
        // Always inserts with no duplicate check, so pushing the same image twice leaves two rows,
        // and delete removes both together.
        db.insert(DownloadImage.TABLE_NAME, null, values);
        db.close();
    }

    /**
     * 删除DownloadImage表中该文件名的记录
     *
     * @param context
     * @param downloadImage
     */
    public static void delete(Context context, DownloadImage downloadImage) {
        Log.v("Delete DownloadImage where clause :: " + downloadImage.fileName);
        SQLiteDatabase db = DatabaseHelper.getDatabase(context, true);
        db.delete(DownloadImage.TABLE_NAME,
                DownloadImage._FILE_NAME + " = ?",
                new String[]{String.valueOf(downloadImage.fileName)}
        );
        db.close();
    }

    /**
     * 删除DownloadImage表中这些文件名的记录
     *
     * @param context
     * @param downloadImages
     */
    public static void delete(Context context, ArrayList<DownloadImage> downloadImages) {
        // Nothing is deleted when Utils.isEmptyCollection reports the list as empty.
        if (!Utils.isEmptyCollection(downloadImages)) {
            StringBuilder sb = new StringBuilder();
            String[] whereArgs = new String[downloadImages.size()];
            int index = 0;
            for (DownloadImage downloadImage : downloadImages) {
                // One placeholder per image keeps the number of placeholders equal to
                // whereArgs.length.
                sb.append("?,");
                whereArgs[index++] = String.valueOf(downloadImage.fileName);
            }
            // Builds the IN clause: for three images "?,?,?," becomes "(?,?,?," then "(?,?,?)"
            // once the trailing comma is replaced, and finally "FileName in (?,?,?)".
            sb.insert(0, "(").replace(sb.length() - 1, sb.length(), ")").insert(0, DownloadImage._FILE_NAME + " in ");
            Log.v("Delete DownloadImage where clause :: " + sb.toString());

            SQLiteDatabase db = DatabaseHelper.getDatabase(context, true);
            db.delete(DownloadImage.TABLE_NAME,
                    sb.toString(),
                    whereArgs
            );
            db.close();
        }
    }

}
