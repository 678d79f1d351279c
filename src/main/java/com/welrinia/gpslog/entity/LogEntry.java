/*
 * Represents one location log entry and moves it between three forms: a row in the LogEntries
 * content provider table, a serialized object blob stored in that row's LogEntryData column, and
 * server JSON built with Gson. Rows become objects through fromDatabase and go back through the
 * buildContentValues methods. Export selects new or locally modified rows and runs preJson to
 * convert dates, time zone and localMod into server units. It then writes them to a gzip file, and
 * postJson reverses those conversions on received entries. Photo uploads are prepared separately
 * by getExportedImageAttachment, which sizes images using limits read from SyncInfo.
 */
package com.welrinia.gpslog.entity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cybemex.common.entity.BaseEntity;
import com.cybemex.common.entity.BaseLogEntry;
import com.cybemex.common.util.CompressionHelper;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.Attachment;
import com.cybemex.common.util.sql.SQLHelper;
import com.cybemex.common.util.sql.WhereClause;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class LogEntry extends BaseLogEntry {

	private static final long serialVersionUID = 6497894502819635481L;
	
	/**
	 * Columns that fromDatabase reads; Deleted is included so deleted rows become stub entries
	 * without decoding their blob, and ServerVersion, LocalMod and the two dates come from their
	 * own columns to override the blob's values.
	 */
	private static final String[] LOGENTRY_QUERY_PROJECTION = new String[]{
		
		LogEntry.TABLE_NAME + "." + "_id",
		
		//log entry data, on or off device db
		"LogEntryData",
		
		//properties
		LogEntry._ENTRY_UUID,
		LogEntry._SERVER_VERSION,
		LogEntry._LOCAL_MOD,
		LogEntry.TABLE_NAME + "." + "CreationDate",
		LogEntry.TABLE_NAME + "." + "LastUpdateTime",
		
		LogEntry._DELETED,
		
	};
	
	/**
	 * getModifiedLogEntryCount looks the result up by this same expression as its column name.
	 */
	private static final String[] LOGENTRY_COUNT_PROJECTION = new String[]{
		"COUNT(_id)" };
	
	/**
	 * Values of deletionStatus; isDeleted treats both deleted and trashed as deleted, and
	 * fromDatabase sets deleted for rows with a nonzero Deleted column.
	 */
	public static final String DELETED_STATE_NOTDELETED = "notdeleted";
	public static final String DELETED_STATE_DELETED = "deleted";
	public static final String DELETED_STATE_TRASHED = "trashed";
	
	/****** table setting ******/
	public final static String TABLE_NAME = "LogEntries";
	
	//entry uuid
	public final static String _ENTRY_UUID = "EntryUUID";
	
	//entry version on server side
	public final static String _SERVER_VERSION = "ServerVersion";
	
	//entry modified count
	public final static String _LOCAL_MOD = "LocalMod";
	
	//deleted status
	public final static String _DELETED = "Deleted";
	
	
	/****** server sync mapping ******/
	//local field name => server field name
	public static final HashMap<String, String> FIELDS_NAMING = new HashMap<String, String>();
		static
    {
		// Keys are Java field names, several of them inherited from the base entry;
		// getStrippedLogEntry uses the primaryKey mapping to name its id key.
		FIELDS_NAMING.put("primaryKey", "app_entryid");
		FIELDS_NAMING.put("latitude", "location_latitude");
		FIELDS_NAMING.put("longitude", "location_longitude");
		FIELDS_NAMING.put("accuracy", "location_horizontal_accuracy");
		FIELDS_NAMING.put("altitude", "location_altitude");
		FIELDS_NAMING.put("locationTimestamp", "location_timestamp");
		FIELDS_NAMING.put("thumbnailIndex", "thumbnail_index");
		FIELDS_NAMING.put("thumbnailDataMimeType", "thumbnail_data_mimetype");
		FIELDS_NAMING.put("thumbnailData2xMimeType", "thumbnail_data_2x_mimetype");
		FIELDS_NAMING.put("mThumbnail", "thumbnail_data_base64");
		FIELDS_NAMING.put("mThumbnail2x", "thumbnail_data_2x_base64");
		FIELDS_NAMING.put("mImageFiles", "image_files");
    }
	
	/**
	 * The two Date fields listed here reach the server instead as entryCreationDate and
	 * entryLastModifiedDate, which preJson fills in whole seconds.
	 */
	public final static ArrayList<String> SKIP_FIELDS;
		static
    {
		SKIP_FIELDS = new ArrayList<String>();
		SKIP_FIELDS.add("creationDate");
		SKIP_FIELDS.add("lastUpdateTime");
    }
	
	
	/**
	 * A new entry gets a fresh random UUID; fromDatabase replaces it with the stored EntryUUID
	 * column when the cursor has one.
	 */
	@SerializedName("spike_uuid")            public String entryUUID = UUID.randomUUID().toString();
	/**
	 * -1 marks an entry never uploaded, which the export where clause selects; values above 0
	 * count as already on the server.
	 */
	@SerializedName("id")                    public long serverVersion = -1;
	@SerializedName("spike_num")             public long serverNum;
	
	                                         public String title = "";
	                                         public String subtitle = "";
	                                         public String note = "";
	                                         /**
	                                          * Raw offset in milliseconds on the device; preJson
	                                          * divides it by 1000 and postJson multiplies it back,
	                                          * so 3600000 becomes 3600 and returns to 3600000.
	                                          */
	                                         public int timezone = TimeZone.getDefault().getRawOffset();
	                                         public String tags = "";
	@SerializedName("loc_tags")              public String locTags = "";
	
	                                         public int thumbnailIndex = -1;
	// convenience data for view
    @JsonHelper.SkipJson           
    public Date visitStub; 
    
    @SerializedName("comment_count")         public int commentCount;
	@SerializedName("user_id")   			 public long userId;
    @SerializedName("user_username") 		 public String username = "";
    
	//seconds since 1/1/2001 =~ 978307200 seconds
	@SerializedName("app_entry_creation_date") public long  entryCreationDate;
	/**
	 * Whole seconds counted from 978307200 seconds after the Unix epoch; filled only by preJson
	 * and reset to 0 by postJson once turned into lastUpdateTime.
	 */
	@SerializedName("last_modified")           public long  entryLastModifiedDate;
	@SerializedName("deletion_status")         public String deletionStatus;  //deleted : trashed
	@SerializedName("deletion_time")           public Date deletionTime;
	@SerializedName("location_vertical_accuracy") public double locationVerticalAccuracy = 0.0;
	
	/**
	 * The constructor seeds this with the creation moment; equalsVisitDates compares it by order
	 * and length, and deepClone copies each Date.
	 */
	@SerializedName("visit_dates") public LinkedList<Date> visitDates = new LinkedList<Date>();
	
	
	/**
	 * Stored in the LocalMod column; a positive value together with a positive serverVersion marks
	 * an uploaded entry as changed for export. preJson and postJson rescale it.
	 */
	@SerializedName("local_mod") public long  localMod;
	
	
	/**
	 * Kept private so callers get copies through getDataFields; equalsDataFields and deepClone
	 * read it directly.
	 */
	@SerializedName("datafields") private LinkedList<DataField> mDataFields;
	
	
	/**
	 * set dataFields
	 */
	public void setDataFields(LinkedList<DataField> dataFields)
	{
		mDataFields = dataFields;
	}
	
	/**
	 * get a copy of dataFields
	 */
	public LinkedList<DataField> getDataFields()
	{
		// Each field is copied with cloneMe, so editing the returned list or its items leaves this
		// entry unchanged; changes must be stored back with setDataFields.
		LinkedList<DataField> tempDataFields = new LinkedList<DataField>();
		
		for (DataField dataField : mDataFields)
		{
			tempDataFields.add(dataField.cloneMe());
		}
		
		return tempDataFields;
	}
	
	/**
	 * A null deletionStatus or notdeleted both count as not deleted.
	 */
	public boolean isDeleted() {
		return DELETED_STATE_DELETED.equals(deletionStatus) || DELETED_STATE_TRASHED.equals(deletionStatus);
	}
	
	/**
	 * A latitude or longitude of exactly zero counts as no location.
	 */
	public boolean hasLocation() {
		return !Utils.isZero(this.latitude) && !Utils.isZero(this.longitude);
	}
	
	
	public LogEntry()  {
		// Every new entry starts with one visit date, its construction time.
		this.visitDates.add( new Date() );
		mDataFields = new LinkedList<DataField>();
	}
	
	
	/**
	 * Returns an upload attachment for the best-quality file of the named image in the camera roll
	 * index: either the original, or a downscaled JPEG in the temp folder. It returns null when
	 * the source or the written copy is empty or shrinking fails, and a returned attachment
	 * carries the original width and height.
	 */
	public static Attachment getExportedImageAttachment(Context context, String uuid, String name, boolean quickSync) {
		// find image file from camera roll index
		File imgFile = CameraRollIndex.find(context, uuid, name)
				.getBestQualityFile();
		if (Utils.isEmptyFile(imgFile)) {
			Log.w("Couldn't found requested image file %s, skip uploading",
					imgFile.getAbsolutePath());
			return null;
		}
		// load sync stats and config to get tmp folder
		SyncInfo syncInfo = SyncInfo.load(context);
		Configuration conf = Configuration.getInstance();

		Pair<Integer, Integer> imageSize = ImageHelper
				.getImageSizeFromFile(imgFile);
		int imageWidth = imageSize.first;
		int imageHeight = imageSize.second;

		Attachment attachment = new Attachment(name, "image/jpeg");
		System.gc();
		// Keeps the original when resizing is off (maxSyncImageSize below 0), when the pixel count
		// fits the square of maxSyncImageSize, or for quick sync when it is at most 1000000
		// pixels. Example: a 4000x3000 photo has 12000000 pixels; with maxSyncImageSize 2048 the
		// limit is 4194304, so it is shrunk, and under quick sync it also exceeds 1000000 and
		// shrinks to QUICK_SYNC_IMAGE_SIZE squared.
		if ((!quickSync && syncInfo.syncLastStats.maxSyncImageSize < 0)
				|| (!quickSync && (imageWidth * imageHeight) <= (syncInfo.syncLastStats.maxSyncImageSize * syncInfo.syncLastStats.maxSyncImageSize))
				|| quickSync && ((imageWidth * imageHeight) <= 1000000) // 1M
		) {
			// resize not enabled, for photo less than requested, or photo less
			// than
			// 1M for quick sync
			// keep photo unmodified
			attachment.file = imgFile;
			attachment.addMetaData("gpslog.IsMaxAvailableQuality", true);
			attachment.addMetaData("gpslog.ImageIsSyncQualityKey", true);
		} else {
			int newSize = quickSync ? Configuration.QUICK_SYNC_IMAGE_SIZE : syncInfo.syncLastStats.maxSyncImageSize;
			int quality = quickSync ? Configuration.EXPORT_IMAGE_JPEG_QUALITY_QUICK : Configuration.EXPORT_IMAGE_JPEG_QUALITY_FULL;
			Bitmap imgBitmap = ImageHelper.loadBitmapFromFile(imgFile, 1);
			// The target is a pixel count, the square of the chosen edge size, not a width.
			imgBitmap = ImageHelper.shrinkBitmap(imgBitmap, newSize * newSize);
			if (imgBitmap == null) {
				return null;
			} else {
				// The copy keeps the source file name, so a later export of an image with the same
				// name overwrites it in the temp folder.
				File newFile = new File(conf.getTempDir(), imgFile.getName());
				ImageHelper.storeBitmapToFile(imgBitmap, newFile, quality);
				if (Utils.isEmptyFile(newFile)) {
					return null;
				} else {
					attachment.file = newFile;
					imgBitmap.recycle();
					// A downscaled image counts as sync quality only for a full sync, and never as
					// the maximum available quality.
					attachment.addMetaData("gpslog.ImageIsSyncQualityKey", !quickSync);
					attachment.addMetaData("gpslog.IsMaxAvailableQuality", false);
				}
			}
		}
		// should have both width and height saved
		attachment.addMetaData("gpslog.ImageMaxAvailableImageHeight", imageHeight);
		attachment.addMetaData("gpslog.ImageMaxAvailableImageWidth", imageWidth);
		return attachment;
	}
	
	
	/**
	 * newInsert adds CreationDate and EntryUUID, which an update leaves as stored; LastUpdateTime
	 * is set to now on every call. The whole object goes into LogEntryData through toByteArray,
	 * and fromDatabase reads it back with fromByteArray.
	 */
	public ContentValues buildContentValuesForLocal(boolean newInsert) {
		ContentValues values = new ContentValues();
		if ( newInsert ) {
			values.put("CreationDate", System.currentTimeMillis());
			values.put(LogEntry._ENTRY_UUID, entryUUID);
		}		
		values.put("LogEntryData", toByteArray());
		values.put(LogEntry._SERVER_VERSION, serverVersion);
		values.put(LogEntry._LOCAL_MOD, localMod);
        values.put("LastUpdateTime", System.currentTimeMillis());
        
		return values;
	}
	
	/**
	 * Copies the entry's own creationDate and lastUpdateTime instead of the current time, so both
	 * must be set before calling; unlike buildContentValuesForLocal it always includes
	 * CreationDate and EntryUUID.
	 */
	public ContentValues buildContentValuesForGlobal() {
		ContentValues values = new ContentValues();
		values.put("CreationDate", creationDate.getTime());
		values.put(LogEntry._ENTRY_UUID, entryUUID);
		
		values.put("LogEntryData", toByteArray());
		values.put(LogEntry._SERVER_VERSION, serverVersion);
		values.put(LogEntry._LOCAL_MOD, localMod);
        values.put("LastUpdateTime", lastUpdateTime.getTime());
        
		return values;
   }

	
	/**
	 * Create an LogEntry instance from a database cursor. DO NOT close the cursor at return.
	 */
	public static LogEntry fromDatabase(Cursor c) {
    	// Rows with a nonzero Deleted value become stubs holding only deletionStatus, a
    	// deletionTime read from that value as milliseconds, and null visitDates. Other rows are
    	// decoded from LogEntryData, and a cursor with neither column throws. Columns present in
    	// the cursor then override the matching fields, so database columns win over values stored
    	// in the blob.
    	LogEntry logEntry;
    	
    	int deletedCol = c.getColumnIndex(LogEntry._DELETED);
    	int dataCol = c.getColumnIndex("LogEntryData");
    	
    	if (deletedCol != -1 && c.getLong(deletedCol) != 0L) {
    		logEntry = new LogEntry();
    		logEntry.deletionStatus = LogEntry.DELETED_STATE_DELETED;
    		logEntry.deletionTime = new Date(c.getLong(deletedCol));
    		logEntry.visitDates = null;
    	} else if (dataCol != -1) {
	    	byte[] logEntryData = c.getBlob(dataCol);
	    	logEntry = (LogEntry) fromByteArray(logEntryData);
    	} else {
    		throw new UDeliveryException("Reading cursor from non-supported query");
    	}

    	// The cursor must include an _id column.
    	logEntry.primaryKey = c.getLong(c.getColumnIndex("_id"));
    	
    	if (c.getColumnIndex(LogEntry._ENTRY_UUID) != -1) {
    		logEntry.entryUUID = c.getString(c.getColumnIndex(LogEntry._ENTRY_UUID));
    	}
    	if (c.getColumnIndex(LogEntry._SERVER_VERSION) != -1) {
    		logEntry.serverVersion = c.getLong(c.getColumnIndex(LogEntry._SERVER_VERSION));
    	}
    	if (c.getColumnIndex(LogEntry._LOCAL_MOD) != -1) {
    		logEntry.localMod = c.getLong(c.getColumnIndex(LogEntry._LOCAL_MOD));
    	}

    	if (c.getColumnIndex("CreationDate") != -1) {
    		logEntry.creationDate = new Date(c.getLong(c.getColumnIndex("CreationDate")));
    	}
    	if (c.getColumnIndex("LastUpdateTime") != -1) {
    		logEntry.lastUpdateTime = new Date(c.getLong(c.getColumnIndex("LastUpdateTime")));
    	}
		
		return logEntry;
	}
    
    //change units to server's
    public void preJson()
    {
    	// Deleted entries drop creationDate and lastUpdateTime; others get whole seconds minus
    	// 978307200, so a creation time of 978307260 seconds becomes 60, and each data field
    	// converts itself. The change is made in place and is not idempotent: a second call
    	// divides timezone by 1000 again.
    	if ( !this.isDeleted() ) {
    		// 978307200: seconds between 1/1/1970 and 1/1/2001
    		this.entryCreationDate = Utils.getTimeWithoutMillisecond(this.creationDate) - 978307200;
    		this.entryLastModifiedDate = Utils.getTimeWithoutMillisecond(this.lastUpdateTime) - 978307200;
    		
    		for (DataField dataField : this.mDataFields)
    		{
    			dataField.preJson();
    		}
    		this.timezone /= 1000;
    	}else{
    		this.creationDate = null;
    		this.lastUpdateTime = null;
    	}
    	// Applied to deleted and live entries alike; postJson multiplies it by 1000.
    	this.localMod = Utils.getTimeWithoutMillisecond(this.localMod);
    }
    
    //change units back from server's
    public void postJson()
    {
       	if ( !this.isDeleted()) {
    		// Reverses preJson: 60 becomes (60 + 978307200) * 1000 = 978307260000 milliseconds.
    		this.creationDate = new Date((this.entryCreationDate + 978307200) * 1000);
    		this.lastUpdateTime = new Date((this.entryLastModifiedDate + 978307200) * 1000);
    		//reset
       		this.entryCreationDate = 0;
       		// After zeroing, the Date fields are the only holders of these times.
       		this.entryLastModifiedDate = 0;
       		
       		for (DataField dataField : this.mDataFields)
    		{
    			dataField.postJson();
    		}
       		
    		this.timezone *= 1000;
       	}
       	// Runs even for deleted entries, matching preJson.
       	this.localMod *= 1000;
    }
    
    public static <T extends BaseEntity> T fromJson(String jsonStr) {
        // The cast is unchecked, so a caller whose T cannot hold a LogEntry gets a
        // ClassCastException at the call site.
        return (T) JsonHelper.fromJson(jsonStr, LogEntry.class);
	}
	
	/**
	 * transform a string of json as a list of log entries
	 */
	public static List<LogEntry> fromJsonToList(String jsonStr) {
        // The anonymous TypeToken subclass keeps the List element type at run time, so Gson builds
        // LogEntry objects rather than maps.
        Type type = new TypeToken<List<LogEntry>>() {} .getType();
        return JsonHelper.fromJson(jsonStr, type);
	}
	
	/**
	 * retrieve modified log entries, write them into a file, then compress & return
	 * the compressed file
	 */
	public static File getExportAttachmentFile(Context context) {
		// Entries come from listExportLogEntries, so at most MAX_UPLOAD_SPIKES are written.
		// preJson converts them in place before serializing, and these converted objects are not
		// saved back to the database. The JSON goes to the configured export path, and the gzip
		// result of that file is returned.
		Configuration conf = Configuration.getInstance();
    	List<LogEntry> entries = listExportLogEntries(context);
		 
		
		//serialize log entries to json
		for ( LogEntry entry : entries ) {
			entry.preJson();
		}
	    String jsonStr = JsonHelper.toJson(entries, LogEntry.class);
	    File outputFile = conf.getExportLogEntryDataFilePath();
	    //write log entries to file
	    Utils.stringToFile(jsonStr, outputFile);
	    
	    return CompressionHelper.compressByGZip(outputFile);
	}
	
	/**
	 * retrieve modified log entry count
	 */
	public static int getModifiedLogEntryCount(Context context) {
		Configuration conf = Configuration.getInstance();
		// Uses the same where clause as listExportLogEntries but no limit, so the count can exceed
		// what one export file holds; 0 when the query yields no row.
		Cursor cc = context.getContentResolver().query(conf.getLogEntryUri(), LOGENTRY_COUNT_PROJECTION, getExportLogEntriesWhereClause(), null, null);
		int result = 0;
		if (cc.moveToNext()) {
			result = cc.getInt(cc.getColumnIndex(LOGENTRY_COUNT_PROJECTION[0]));
		}
		cc.close();
		return result;
	}
	
	/**
	 * list modified logentries
	 */
	public static List<LogEntry> listExportLogEntries(Context context) {
		Configuration conf = Configuration.getInstance();
		// The limit is added to the URI and the newest LastUpdateTime comes first, so when more
		// rows match, the most recently updated ones are exported.
		Cursor cc = context.getContentResolver().query(SQLHelper.appendLimitCount(conf.getLogEntryUri(), Configuration.MAX_UPLOAD_SPIKES), 
				LOGENTRY_QUERY_PROJECTION, getExportLogEntriesWhereClause(), null, "LastUpdateTime DESC");
		List<LogEntry> outputEntries = new ArrayList<LogEntry>();
		while (cc.moveToNext()) {
			outputEntries.add(LogEntry.fromDatabase(cc));
		}
		cc.close();
		return outputEntries;
	}
	
	/**
	 * build where clause for export log entries
	 */
	private static String getExportLogEntriesWhereClause()
	{
		// Selects entries never uploaded (ServerVersion -1) that aren't marked deleted, grouped in
		// parentheses, or entries already on the server (ServerVersion above 0) with a positive
		// LocalMod, deleted ones included.
		WhereClause wc = new WhereClause(String.format("%s = -1", _SERVER_VERSION));   //new entry
		wc.appendAnd(String.format("%s IS NULL", _DELETED)).wrapParenthesis();
		wc.appendOr(String.format("(%s > 0 AND %s > 0)", _LOCAL_MOD, _SERVER_VERSION));  //already uploaded
		return wc.toString();
	}
	
	/**
	 * retrieve a log entry by its _id
	 */
	public static LogEntry getLogEntryByID(Context context, long id) {
		Configuration conf = Configuration.getInstance();
		// id is a long, so the clause is a plain numeric comparison; null is returned when no row
		// matches.
		WhereClause wc = new WhereClause("_id" + " = " + id);
		Cursor cc = context.getContentResolver().query(conf.getLogEntryUri(), 
				LOGENTRY_QUERY_PROJECTION, wc.toString(), null, "");
		LogEntry result = null;
		if (cc.moveToFirst()) {
			result = LogEntry.fromDatabase(cc);
		}
		cc.close();
		return result;
	}
	
	/**
	 * get a log entry by uuid
	 */
	public static LogEntry getLogEntryByUUID(Context context, String uuid) {
		Configuration conf = Configuration.getInstance();
		// escape quotes so the uuid stays a string literal
		String escapedUUID = (uuid == null) ? null : uuid.replace("'", "''");
		// Returns the first matching row, or null when none matches.
		WhereClause wc = new WhereClause(_ENTRY_UUID + " = '" + escapedUUID + "'");
		Cursor cc = context.getContentResolver().query(conf.getLogEntryUri(), 
				LOGENTRY_QUERY_PROJECTION, wc.toString(), null, "");
		LogEntry result = null;
		if (cc.moveToFirst()) {
			result = LogEntry.fromDatabase(cc);
		}
		cc.close();
		return result;
	}
	
	/**
	 * delete this log entry from database
	 */
	public int deleteFromDatabase(Context context)
	{
		Configuration conf = Configuration.getInstance();
		// Deletes by primaryKey appended to the URI and returns the provider's count of removed
		// rows; the object itself is left as is.
		return context.getContentResolver().delete(ContentUris.withAppendedId(conf.getLogEntryUri(), this.primaryKey), null, null);
	}
	
	/**
	 * Builds a header-only map for one row, keyed with server names. It holds the FIELDS_NAMING id
	 * key, the SerializedName keys of localMod, entryUUID, serverVersion and both dates, and
	 * HEADER_ONLY set to true. Dates pass through getTimeWithoutMillisecond only, without the
	 * 978307200 shift preJson applies, and localMod is unconverted. Returns null when the row
	 * doesn't exist.
	 */
	public static HashMap<String, Object> getStrippedLogEntry(Context context, long logEntryPK) {
		Configuration conf = Configuration.getInstance();
		WhereClause wc = new WhereClause("_id" + " = " + logEntryPK);
		Cursor cc = context.getContentResolver().query(conf.getLogEntryUri(), 
				LOGENTRY_QUERY_PROJECTION, wc.toString(), null, "");
		HashMap<String, Object> result = null;
		if (cc.moveToFirst()) {
			LogEntry entry = LogEntry.fromDatabase(cc);
			result = new HashMap<String, Object>();
			result.put(FIELDS_NAMING.get("primaryKey"), entry.primaryKey);
			result.put("local_mod", entry.localMod);
			result.put("spike_uuid", entry.entryUUID);
			result.put("id", entry.serverVersion);

			result.put("app_entry_creation_date", Utils.getTimeWithoutMillisecond(entry.creationDate));
			result.put("last_modified", Utils.getTimeWithoutMillisecond(entry.lastUpdateTime));
			result.put("HEADER_ONLY", true);
		} 
		cc.close();
		return result;
	}

	@Override
	public int getIconRes() {
		return R.drawable.icon_noimage;
	}
	
	/**
	 * Returns null when there are no thumbnail bytes; otherwise the drawable is identified by
	 * primaryKey plus _thumb.
	 */
	@Override
	public Drawable getIconDrawable(Resources res) {
		return (getRawThumbnail() != null && getRawThumbnail().length > 0) ?
				 new SafeBitmapDrawable(res, (primaryKey + "_thumb"), getRawThumbnail()) : null;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	/**
	 * Joins tags and locTags with a comma only when both are present, then lowercases: Cafe and
	 * Park give # cafe, park; only Park gives # park; neither gives a bare # and a space.
	 */
	@Override
	public String getSubTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append("# ")
			.append((Utils.isEmptyString(this.tags)) ? "" : this.tags)
			.append((Utils.isEmptyString(this.tags) || Utils.isEmptyString(this.locTags)) ? "" : ", ")
				.append((Utils.isEmptyString(this.locTags)) ? "" : this.locTags);
		return sb.toString().toLowerCase();
	}

	@Override
	public String getTimeLabel() {
		return null;
	}

	/**
	 * Shows the time of visitStub when it falls on today's date and the date otherwise; null when
	 * visitStub isn't set.
	 */
	@Override
	public String getTimeString() {
		if ( visitStub == null )
			return null;
    	else if ( Utils.isSameDate(visitStub, new Date()) )
    		return Utils.formatTime(visitStub);
    	else
    		return Utils.formatDate(visitStub);
	}

	@Override
	public int getTimeColorRes() {
		return R.color.green;
	}
	
	/**
	 * Each image name resolves under the home folder. When that file is empty and photos are moved
	 * to the cache after sync, the cache path is used instead, without checking that it exists.
	 */
	@Override
	public ArrayList<File> getDocumentedImageFiles() {
		Configuration conf = Configuration.getInstance();
		ArrayList<File> result = new ArrayList<File>();
		for (String imgFileName : this.mImageFiles) {
			File imgFile = new File(conf.getHomeDir(), imgFileName);
			if ( Utils.isEmptyFile(imgFile) && conf.shouldMovePhotoToCacheAfterSync() ) {
				imgFile = new File(conf.getCacheDir(), imgFileName);
			}
			result.add(imgFile);
		}
		return result;
	}
	
	
	/**
	 * True only for lists of equal length whose dates match position by position, so order
	 * matters.
	 */
	public boolean equalsVisitDates(LinkedList<Date> visitDates) {
		if (this.visitDates.size() == visitDates.size()) {
			for (int i = 0; i < this.visitDates.size(); i++ ) {
				if ( !this.visitDates.get(i).equals(visitDates.get(i)) )
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same positional comparison as equalsVisitDates, using DataField.equals.
	 */
	public boolean equalsDataFields(LinkedList<DataField> dataFields) {
		if (this.mDataFields.size() == dataFields.size()) {
			for (int i = 0; i < this.mDataFields.size(); i++ ) {
				if ( !this.mDataFields.get(i).equals(dataFields.get(i)) )
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Equal when the base entry fields, identifiers, version, localMod, texts, time zone, visit
	 * dates and data fields all match, lists compared in order.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof LogEntry)) return false;
		final LogEntry o = (LogEntry) obj;
		
		return super.equals(obj) &&
				entryUUID.equals(o.entryUUID) && serverVersion == o.serverVersion && localMod == o.localMod &&
				title.equals(o.title) && subtitle.equals(o.subtitle) && note.equals(o.note) && timezone == o.timezone && 
				tags.equals(o.tags) && locTags.equals(o.locTags) &&
				equalsVisitDates(o.visitDates) && equalsDataFields(o.mDataFields);
	}
	
	/**
	 * Gives the clone its own visitDates and data fields, with each Date and DataField copied, so
	 * changes to either entry's lists don't reach the other; clonedObj must be a LogEntry.
	 */
	@Override
	protected <T extends BaseEntity> void deepClone(T clonedObj) {
		LogEntry clone = (LogEntry)clonedObj;
		clone.visitDates = new LinkedList<Date>();
		for (Date d : visitDates) {
			clone.visitDates.add(new Date(d.getTime()));
		}
		clone.mDataFields = getDataFields();
	}
}
