/*
 * Map marker item for one log entry that uses the entry's flag image as its marker. A valid cached
 * file is used at once; otherwise a download is queued, and its callback sets the marker and asks
 * the map fragment to reload the overlay.
 */
package com.solnobex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.solnobex.entity.UserInfo;
import com.solnobex.fragment.MapFragment;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.service.ImageDownloadExecutor;

import java.io.File;

public class FlagOverlayItem  extends OverlayItem implements RequestExecutor.RequestCallback<Pair<String, File>>{
	private LogEntry mLogEntry;
	private Handler mHandler;
	private Context mContext;
	private MapFragment mMapFragment;
	
	public FlagOverlayItem(Context context,
			Handler mainThreadHandler,
			GeoPoint point, LogEntry spike, MapFragment mapFragment) {
		super(point, spike.title, spike.subtitle);
		mContext = context;
		mHandler = mainThreadHandler;
		mLogEntry = spike;
		mMapFragment = mapFragment;
	}
	
	public void setMarker(){
		File image = UserInfo.getFlagCacheFile(mLogEntry);
		String url = UserInfo.getFlagUrl(mLogEntry);
		String tag = "flag_" + mLogEntry.userId;
		// An empty or unreadable cache file counts as missing; with no URL the item keeps no
		// marker of its own.
		if (Utils.isEmptyFile(image) || !ImageHelper.isValidImageFile(image)){
			if(Utils.isEmptyString(url)) return;
			Log.v("Cannot find image file %s, initialize download process...", image);
			
			// Executors are keyed by user, so items of the same user share one download and each
			// registers its callback.
			ImageDownloadExecutor executor = (ImageDownloadExecutor)APIRequestManager.getExecutor(tag);
			if(executor != null){
				executor.addRequestCallback(this);
			}else{
				executor = new ImageDownloadExecutor(mContext, this, url, image, tag, "view_stack_map");
				APIRequestManager.queue(executor);
			}
		}else{			
			SafeBitmapDrawable marker = new SafeBitmapDrawable(
                    mContext.getResources(), tag, image, DisplayMetrics.DENSITY_XHIGH);
			setMarker(marker);
		}
	}
	
	@Override
    public void setMarker(final Drawable m) {
        // Let's bound the drawable
        super.setMarker(m == null ? null : FlagMapOverlay.boundLeftBottom(m));
    }
	
	public LogEntry getLogEntry(){
		return mLogEntry;
	}
	
	@Override
	public void onRequestComplete(Pair<String, File> result) {
		// A null file means nothing was obtained, so the marker is left as it was.
		if(result.second != null){
			SafeBitmapDrawable marker = new SafeBitmapDrawable(
	                mContext.getResources(), result.first, result.second, DisplayMetrics.DENSITY_XHIGH);
			setMarker(marker);
			// The reload is skipped while the fragment is detached or not resumed.
			if(!mMapFragment.isDetached() && mMapFragment.isResumed()){
				mMapFragment.reloadFlagOverlay();
			}
		}
	}

	/**
	 * Failures, progress and cancellation are ignored; the item just keeps its current marker.
	 */
	@Override
	public void onRequestFailed(Pair<String, File> result, String message) {
	}

	@Override
	public Handler getMainHandler() {
		return mHandler;
	}

	@Override
	public void updateProgress(Integer... values) {
	}

	@Override
	public void updateProgressText(String... values) {
	}

	@Override
	public void onRequestCancelled(Pair<String, File> result) {
	}
}
