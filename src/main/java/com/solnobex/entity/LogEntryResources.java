/*
 * Turns a LogEntry and the app's Resources into remote image and map URLs, plus local cache File
 * paths, for that entry. Each URL method joins a server base URL from the Configuration singleton
 * with entry fields and pixel sizes read from dimension resources. The file methods name their
 * cache files after the entry's entryUUID. The image URL methods return null when the entry has no
 * images, and the per-file ones also return null when the given file is not one of the entry's
 * images.
 */
package com.solnobex.entity;

import android.content.res.Resources;

import com.solnobex.Configuration;
import com.solnobex.R;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.entity.LogEntry;

import java.io.File;

public class LogEntryResources {
	private Resources mRes;
	private LogEntry mLogEntry;
	
	public LogEntryResources(Resources res, LogEntry logEntry) {
		mRes = res;
		mLogEntry = logEntry;
	}
	
	/**
	 * Builds a road map centred on the entry's coordinates with a fixed zoom segment of 9; large
	 * only swaps the width dimension, and the height is always image_map_height.
	 */
	public String getStaticMapUrl(boolean large) {
		Configuration conf = Configuration.getInstance();
		
		return String.format("%sstaticmap/road/%s,%s/9/%sx%s/?cdn=1", conf.getExternalImageAPIServerUrl(), 
				Utils.formatDouble(mLogEntry.latitude), Utils.formatDouble(mLogEntry.longitude),
				(large) ? mRes.getDimensionPixelSize(R.dimen.image_map_width_big) : mRes.getDimensionPixelSize(R.dimen.image_map_width),
				mRes.getDimensionPixelSize(R.dimen.image_map_height));
	}
	
	public File getStaticMapFile(boolean large) {
		Configuration conf = Configuration.getInstance();
		
		// The "_large" suffix keeps the two map sizes in separate cache files, for example uuid
		// and uuid_large.
		return new File(conf.getMapCacheDir(), mLogEntry.entryUUID + ((large) ? "_large" : ""));
	}
	
	public String getPreviewImageUrl() {
		String imageUrl = null;
		if (mLogEntry.getImageCount() == 0) return imageUrl;
		Configuration conf = Configuration.getInstance();
		
		// Only the first raw image file is previewed, requested in crop mode at the preview width
		// and height.
		imageUrl = String.format("%s%s/%s/%sx%s/%s/75", conf.getImageAPIServerUrl(), mLogEntry.userId, 
				mLogEntry.getRawImageFiles().get(0),
				mRes.getDimensionPixelSize(R.dimen.image_preview_width), mRes.getDimensionPixelSize(R.dimen.image_preview_height),
				"crop");

		return imageUrl;
	}
	
	public String getPreviewImageFileName() {
		return mLogEntry.entryUUID + "_preview";
	}
	
	public File getPreviewImageFile() {
		Configuration conf = Configuration.getInstance();
		
		return new File(conf.getPreviewDir(), getPreviewImageFileName());
	}
	
	public String getMainImageUrl() {
		String imageUrl = null;
		if (mLogEntry.getImageCount() == 0) return imageUrl;
		Configuration conf = Configuration.getInstance();
		
		imageUrl = String.format("%s%s/%s/%sx%s/%s/75", conf.getImageAPIServerUrl(), mLogEntry.userId, 
				mLogEntry.getRawImageFiles().get(0),
				mRes.getDimensionPixelSize(R.dimen.image_main_width), mRes.getDimensionPixelSize(R.dimen.image_main_height_flexible),
				"fit");

		return imageUrl;
	}
	
	public String getThumbnailImageUrl(File imageFile) {
		String imageUrl = null;
		if (mLogEntry.getImageCount() == 0) return imageUrl;
		// An index below zero means the file is not among the entry's images, so no URL is built
		// for it.
		int imageIdx = mLogEntry.getImageIndex(imageFile);
		if (imageIdx < 0) return imageUrl;
		Configuration conf = Configuration.getInstance();
		
		imageUrl = String.format("%s%s/%s/%sx%s/%s/75", conf.getImageAPIServerUrl(), mLogEntry.userId, 
				imageFile.getName(),
				mRes.getDimensionPixelSize(R.dimen.image_gallery_size), mRes.getDimensionPixelSize(R.dimen.image_gallery_size),
				"crop");

		return imageUrl;
	}
	
	public String getImageUrl(File imageFile) {
		String imageUrl = null;
		if (mLogEntry.getImageCount() == 0) return imageUrl;
		int imageIdx = mLogEntry.getImageIndex(imageFile);
		if (imageIdx < 0) return imageUrl;
		Configuration conf = Configuration.getInstance();
		
		imageUrl = String.format("%s%s/%s/%sx%s/%s/75", conf.getImageAPIServerUrl(), mLogEntry.userId, 
				imageFile.getName(),
				mRes.getDimensionPixelSize(R.dimen.image_detail_size), mRes.getDimensionPixelSize(R.dimen.image_detail_size),
				"fit");

		return imageUrl;
	}
}
