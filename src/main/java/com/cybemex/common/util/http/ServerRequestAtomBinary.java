/*
 * Downloads the response body into a file and can resume it. Bytes go to a sibling ".part" file,
 * and when that file already holds data the request asks only for the rest through a Range header.
 * onReceived takes the total size from Content-Range or Content-Length, streams the body into the
 * part file, renames it onto the destination and throws error_download_incomplete if the final
 * size differs. processResponse then wraps the result in a ServerReplyBinary. A failure in
 * onReceived makes the base class retry, and the next buildRequest resumes from whatever the part
 * file holds.
 */
package com.cybemex.common.util.http;

import com.cybemex.R;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class ServerRequestAtomBinary extends ServerRequestAtom {

	/**
	 * Total file size; it stays 0 when the response has neither size header.
	 */
	private long mContentLength;
	/**
	 * Bytes already in the part file at request time; it then counts bytes received while progress
	 * is shown.
	 */
	private long mDownloadedLength;
	private File mBinaryFile;
	private File mTempFile;
	
	public ServerRequestAtomBinary(ServerRequest parentRequest, File destFile) {
		super(parentRequest);
		mBinaryFile = destFile;
		mTempFile = new File(destFile.getParentFile(), destFile.getName() + ".part");
	}

	@Override
	protected HttpUriRequest buildRequest() {
		Log.d("Initializing Binary Http request...");
		HttpUriRequest rawRequest;
		
		// Uses a GET when there are no arguments and a POST of the arguments otherwise, never with
		// an attachment.
		if (Utils.isEmptyMap(parentRequest.arguments)) {
			rawRequest = new HttpGet(parentRequest.url);
		} else {
			HttpPost httpPost = new HttpPost(parentRequest.url);
			httpPost.setEntity(HttpHelper.buildHttpBodyContent(parentRequest.arguments, null, parentRequest.getProgressMonitor()));
			rawRequest = httpPost;
		}
		
		if (!Utils.isEmptyFile(mTempFile)) {
			mDownloadedLength = mTempFile.length();
			// For example, a part file of 4096 bytes sends "Range: bytes=4096-", asking for
			// everything from offset 4096 on.
			rawRequest.setHeader("Range", "bytes=" + mDownloadedLength + "-");
		}

		return rawRequest;
	}

	@Override
	protected ServerReply processResponse(HttpResponse rawResponse) throws Exception {
		ServerReply reply = parentRequest.mServerReplyClazz.newInstance();

		if (!(reply instanceof ServerReplyBinary)) {
			throw new UDeliveryException("ServerReply class is incorrect.");
		}

		return ((ServerReplyBinary)reply).init(parentRequest, rawResponse, mContentLength, mBinaryFile);
	}

	public void onReceived() throws ServerConnectionException {
		super.onReceived();
		
		Header contentRange = rawResponse.getFirstHeader("Content-Range");
		Header contentLength = rawResponse.getFirstHeader("Content-Length");
		
		if (contentRange != null) {
			// For a header such as "bytes 4096-9999/10000", the value after the slash, 10000, is
			// the whole file's size, not this response's length.
			mContentLength = Integer.parseInt(contentRange.getValue().split("/")[1]);
		} else if (contentLength != null) {
			// the whole file, not the range asked for: nothing is appended to the partial file
			mDownloadedLength = 0;
			mContentLength = Integer.parseInt(contentLength.getValue());
		}
		
		// The returned length is the destination's length after the rename, so a resumed download
		// is checked as a whole file; with an unknown total (0) there is no check.
		long downloadLength = saveBinaryFile();

		// check that the whole file was downloaded
		if (mContentLength > 0 && downloadLength != mContentLength) {
			throw new ServerConnectionException(R.string.error_download_incomplete,
					String.format("Downloaded file size is not matched. Expected %s, but received %s", mContentLength, downloadLength));

		}

		Log.v("Received binary response in length %s", downloadLength);
	}
	
	private long saveBinaryFile() throws ServerConnectionException {
		long contentLength = 0;

		InputStream instream = null;
		FileOutputStream fos = null;

		try {
			HttpEntity resEntity = rawResponse.getEntity();

			if (resEntity == null) {
				throw new IllegalArgumentException("HTTP entity should not be null.");
			}

			instream = resEntity.getContent();
			if (instream != null) {
				// make sure the parent directory exists
				if (!mBinaryFile.getParentFile().exists()) {
					mBinaryFile.getParentFile().mkdirs();
				}

				// re-download
				if (mDownloadedLength >= mContentLength || mContentLength == 0) {
					// A part file already at or beyond the total, or an unknown total, deletes the
					// destination and restarts from zero, so the stream below overwrites the part
					// file.
					mBinaryFile.delete();
					mDownloadedLength = 0;
				}

				// Appends only when resuming: with 4096 bytes already kept, the new bytes go after
				// them.
				fos = new FileOutputStream(mTempFile, (mDownloadedLength != 0));

				if (parentRequest.getProgressMonitor() != null) {
					parentRequest.getProgressMonitor().setText(mBinaryFile.getName());
				}

				byte[] tmp = new byte[8192];
				int bufLength;
				while ((bufLength = instream.read(tmp)) != -1) {
					fos.write(tmp, 0, bufLength);

					// Progress is reported only when the total is known and a monitor exists; both
					// values are cast to int.
					if (mContentLength > 0) {
						if (parentRequest.getProgressMonitor() != null) {
							mDownloadedLength += bufLength;
							parentRequest.getProgressMonitor().setProgress((int) mContentLength, (int) mDownloadedLength);
						}
					}
				}

				// The rename replaces the destination, and the length is read from it afterwards.
				mTempFile.renameTo(mBinaryFile);

				contentLength = mBinaryFile.length();
			}

		} catch (IOException e) {
			// The part file keeps what was written, so a retry can resume from it.
			throw new ServerConnectionException(R.string.error_network_error, "Download file " + mBinaryFile.getName() + " failed.", e);
		} finally {
			Utils.closeStream(instream);
			Utils.closeStream(fos);
		}

		return contentLength;
	}
}
