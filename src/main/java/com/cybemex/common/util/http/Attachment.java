package com.cybemex.common.util.http;

import com.cybemex.common.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper object to encapsulate the metadata and file or data bytes to be sent as
 * an attachment with the {@link ServerRequest}.
 *
 */
public class Attachment {

	/**
	 * form key format for the json encoded metadata of the Attachment.
	 */
	public static final String ARGUMENT_META_KEY = "FileMetaDataJSON[%s]";
	
	/**
	 * MD5 and Filesize are filled in by HttpHelper when the body is built. They overwrite any
	 * values set here beforehand.
	 */
	public static final String META_KEY_MD5 = "MD5";
	public static final String META_KEY_CONTENT_TYPE = "ContentType";
	public static final String META_KEY_FILE_SIZE = "Filesize";
	public static final String META_KEY_FILE_NAME = "Filename";
	public static final String META_KEY_JPEG_QUALITY = "ImageJPEGQuality";
	public static final String META_KEY_MAX_AVAILABLE_IMAGE_WIDTH = "gpslog.ImageMaxAvailableImageWidth";
	public static final String META_KEY_MAX_AVAILABLE_IMAGE_HEIGHT = "gpslog.ImageMaxAvailableImageHeight";
	public static final String META_KEY_IMAGE_SIZE_CONSTRAINT = "gpslog.ImageSizeConstraint";
	public static final String META_KEY_IS_FULL_QUALITY = "gpslog.IsMaxAvailableQuality";
	public static final String META_KEY_IS_SYNC_QUALITY = "gpslog.ImageIsSyncQualityKey";

	/**
	 * Only one data source is sent. HttpHelper checks stringData first, then rawData, then file.
	 */
	public String fileName;
	public String contentType;
	public byte[] rawData;
	public String stringData;
	public File file;

	//metadata values to be sent with the file or data bytes
	//this hash, if set, will be JSON encoded and added along with the attachment
    Map<String, Object> metaData;
	
	/**
	 * create an Attachment with the given file name and content type, both of which
	 * are also recorded in the metadata.
	 * @param fileName name of the attachment
	 * @param contentType content type of the attachment
	 */
	public Attachment(String fileName, String contentType){
		this.fileName = fileName;
		this.contentType = contentType;
		// The name and type are copied into the metadata here. Later changes to the public fields
		// do not update these entries.
		addMetaData(META_KEY_FILE_NAME, fileName);
		addMetaData(META_KEY_CONTENT_TYPE, contentType);
	}

	/**
	 * Used to add entries to the attachment metadata. That metadata map will be json
	 * serialized and added to the {@link ServerRequest} as {@value #ARGUMENT_META_KEY}
	 * @param key a string key value for the data element.
	 * @param value data must be json serializable. Passing objects or non-serializable
	 *              types may result in failure during json serialization.
	 */
	public void addMetaData(String key, Object value){
		// The map is created on first use. Adding a key that already exists replaces its value.
		if (Utils.isEmptyMap(metaData))
			metaData = new HashMap<String, Object>();
		metaData.put(key, value);
	}

}
