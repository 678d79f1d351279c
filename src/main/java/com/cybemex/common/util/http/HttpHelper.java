package com.cybemex.common.util.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.codec.DigestUtils;
import com.cybemex.common.view.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Utility class with a number of helper methods for common HTTP request
 * construction and execution.
 *
 */
public class HttpHelper {
	
	public final static String CONTENT_TYPE_JPEG = "image/jpeg";
	public final static String CONTENT_TYPE_PNG = "image/png";
	public final static String CONTENT_TYPE_GZIP = "application/x-gzip-compressed";
	public final static String CONTENT_TYPE_XML = "text/xml";
	public final static String CONTENT_TYPE_JSON = "application/json";
	public final static String CONTENT_TYPE_TEXT = "text/plain";
	public static final String DEFAULT_MULTIPART_BOUNDARY = "_gpslog-42398453985984598452_";
	public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * 4096 bytes, used for both buffered streams and the copy buffer.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	
	/**
	 * create the HTTP body content in form multipart form style encoding.
	 * If passing an attachment to the request, after populating the form parameters,
	 * the attachment content and a FileMetaDataJSON property with a json serialized
	 * value of the attachment metadata hash are added to the form.
	 * @param arguments parameters to be added as form parameters of the request
	 * @param attachment optional attachment object containing the context bytes to be sent
	 * 					 with the request. Null value means no attachment is to be set
	 * @param progressMonitor optional progress monitor to receive progress updates as the
	 *                        request content is written out.
	 * @return the multipart entity holding the request body
	 */
	public static MultipartEntity buildHttpBodyContent(Map<String, String> arguments, Attachment attachment, ProgressMonitor progressMonitor) {
		//create a custom multipart entity that provides a nice progress report on upload of the request.
		CountingMultipartEntity reqEntity = new CountingMultipartEntity(progressMonitor);
		
		// Each argument becomes its own UTF-8 text part. Part order follows the map's iteration
		// order.
		if (!Utils.isEmptyMap(arguments)) {
			for (String key : arguments.keySet()) {
				String value = arguments.get(key);
				Log.v(String.format("Adding paramters to request :: Key=%s, Value=%s", key, value));
				try {
					reqEntity.addPart(key, new StringBody(value, DEFAULT_CHARSET));
				} catch (UnsupportedEncodingException e) {
					throw new UDeliveryException(e);
				}
			}
		}
		
		//check of the request contains attachment data and add it to the body
		if (attachment != null){
			Log.v(String.format("Adding attachment to request :: %s", attachment.fileName));
			ContentBody contentBody = null;
			String md5 = null;
			
			// Sources are checked in priority order, and only the first non-null one is used.
			if (attachment.stringData != null){
				try {
					contentBody = new StringBody(attachment.stringData, DEFAULT_CHARSET);
					md5 = DigestUtils.md5Hex(attachment.stringData.getBytes(DEFAULT_CHARSET));
				} catch (UnsupportedEncodingException e) {
					Log.e(e.getMessage(), e);
					throw new UDeliveryException(e);
				}
			}else if (attachment.rawData != null){
				contentBody = new ByteArrayBody(attachment.rawData, attachment.fileName);
				md5 = DigestUtils.md5Hex(attachment.rawData);
			}else if (Utils.isExistedFile(attachment.file)){
				// The file part is always labelled application/octet-stream. The attachment's
				// contentType only reaches the server through the metadata JSON.
				contentBody = new FileBody(attachment.file, attachment.fileName, "application/octet-stream", null);
				md5 = DigestUtils.md5Hex(attachment.file);
			}
	
			// If no source is set, or the file does not exist, the attachment is skipped with only
			// a warning. The request still carries the form arguments.
			if (contentBody == null){
				Log.w("No Attachment found.");
			}else {
	            //add the data body
				reqEntity.addPart(new FormBodyPart(attachment.fileName, contentBody));
	            //add the metadata json
				attachment.addMetaData(Attachment.META_KEY_MD5, md5);
				attachment.addMetaData(Attachment.META_KEY_FILE_SIZE, Long.toString(contentBody.getContentLength()));
				
				Log.v(String.format("Adding attachment metadata to request :: Key=%s, Value=%s", String.format(Attachment.ARGUMENT_META_KEY, attachment.fileName),
				 		  attachment.metaData));
				
				JSONObject json = new JSONObject(attachment.metaData);
				try {
					// The metadata part key is built from the file name. For example, "photo.jpg"
					// gives "FileMetaDataJSON[photo.jpg]", sent next to the data part named
					// "photo.jpg".
					reqEntity.addPart(String.format(Attachment.ARGUMENT_META_KEY, attachment.fileName), new StringBody(json.toString()));
				} catch (UnsupportedEncodingException e) {
					Log.e(e.getMessage(), e);
					throw new UDeliveryException(e);
				}
			}
		}
		
		return reqEntity;
	}
	
	public static String simpleHttpRequestString(String urlString){
		try { 			
			// The body is always decoded as UTF-8, whatever charset the server declares.
			byte[] bytes = simpleHttpRequest(urlString);
			return bytes == null ? null : new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UDeliveryException(e);	
		}
	}
	
	public static Bitmap simpleHttpRequestBitmap(String urlString){
		byte[] bytes = simpleHttpRequest(urlString);
		// BitmapFactory returns null when the bytes are not a decodable image.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	/**
	 * Returns null for an empty URL. Otherwise the whole response body is held in memory. I/O and
	 * URL errors are rethrown as UDeliveryException.
	 */
	public static byte[] simpleHttpRequest(String urlString){
		if (!Utils.isEmptyString(urlString)) {
			InputStream httpStream = null;
	        InputStream in = null;
	        OutputStream out = null;
	        
	        try {
	        	URL url = new URL(urlString);
	        	
	        	httpStream = url.openStream();
	        	in = new BufferedInputStream(httpStream, IO_BUFFER_SIZE);
	
	        	final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
	        	copy(in, out);
	        	// The flush is required before toByteArray. Otherwise up to IO_BUFFER_SIZE bytes
	        	// stay in the BufferedOutputStream and the returned data is cut short.
	        	out.flush();
	
	        	return dataStream.toByteArray();
	        } catch (MalformedURLException e) {
	        	throw new UDeliveryException(e);
	        } 
	        catch (IOException e) {
	        	throw new UDeliveryException(e.getMessage(), e);
	        } 
	        finally {
	        	// The streams are closed in finally, so they are released on failure as well.
	        	// httpStream is closed separately because the failure may happen before in is
	        	// created.
	        	Utils.closeStream(httpStream);
	        	Utils.closeStream(in);
	        	Utils.closeStream(out);
	        }
		}//if urlstring not empty
		
		return null;
	}
	
	/**
     * Copy the content of the input stream into the output stream, using a
     * temporary byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     *
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     *
     * @throws IOException If any error occurs during the copy.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // Reading stops only at end of stream (-1). A short read just writes fewer bytes.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
	
}
