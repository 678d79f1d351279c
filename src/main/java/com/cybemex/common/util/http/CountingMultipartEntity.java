/*
 * Counts the bytes of a multipart request body as it is written out and reports the running total,
 * together with the entity's content length, to an optional progress monitor. writeTo wraps the
 * destination stream in a new CountingOutputStream on every call, so each write of the body starts
 * counting again from zero.
 */
package com.cybemex.common.util.http;

import com.cybemex.common.view.ProgressMonitor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartEntity extends MultipartEntity {

    private final ProgressMonitor mProgressMonitor;
	
	public static class CountingOutputStream extends FilterOutputStream {
		private long mUploaded;
		private long mContentLength;
		private final ProgressMonitor mProgressMonitor;

		public CountingOutputStream(OutputStream out, long contentLength, ProgressMonitor progressMonitor) {
			super(out);
			mProgressMonitor = progressMonitor;
			mContentLength = contentLength;
			mUploaded = 0;
		}

		/**
		 * Both write overloads forward the bytes first and only then add to the count and report,
		 * so progress reflects data already written; a null monitor just skips reporting.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			mUploaded += len;
			if (null != mProgressMonitor){
				mProgressMonitor.setProgress((int) mContentLength, (int) mUploaded);
			}
		}

		public void write(int b) throws IOException {
			out.write(b);
			mUploaded ++;
			if (null != mProgressMonitor){
				mProgressMonitor.setProgress((int) mContentLength, (int) mUploaded);
			}
		}


	}

	
	
	
	public CountingMultipartEntity(ProgressMonitor progressMonitor){
		super();
		mProgressMonitor = progressMonitor;
	}
	
	public CountingMultipartEntity(final HttpMultipartMode mode, ProgressMonitor progressMonitor) {
		super(mode);
		mProgressMonitor = progressMonitor;
	}
	
	public CountingMultipartEntity(final HttpMultipartMode mode, final String boundary, Charset charset, ProgressMonitor progressMonitor) {
		super(mode, boundary, charset);
		mProgressMonitor = progressMonitor;
	}
    

	@Override
	public void writeTo(OutputStream outstream) throws IOException  {
		// The content length is read once, before any part is written, and used as the total for
		// every progress update.
		super.writeTo(new CountingOutputStream(outstream, getContentLength(), mProgressMonitor));
	}
	
}
