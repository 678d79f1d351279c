/*
 * Full-screen viewer for one image of a LogEntry, loaded through a zoomable AsyncTouchImageView
 * that shows download progress. onCreateView builds the view tree in code: the image view fills a
 * container and a hidden horizontal progress bar sits on top of it. In onStartLoadingImage a large
 * enough local thumbnail is promoted to the full image file, and then the adapter loads the image.
 * The adapter reports back through the OnImageLoadListener methods, which show, update and hide
 * the progress bar. Pausing cancels the matching download.
 */
package com.solnobex.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solnobex.R;
import com.solnobex.entity.LogEntryResources;
import com.solnobex.view.AsyncImageAdapter;
import com.solnobex.view.AsyncTouchImageView;
import com.cybemex.common.activity.ImageViewerFragment;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.service.ImageDownloadExecutor;

import java.io.File;

public class AsyncImageViewerFragment extends ImageViewerFragment implements AsyncImageAdapter.OnImageLoadListener {
	private ViewGroup mContainer;
	private AsyncTouchImageView mImageView;
	private ProgressBar mProgressBar;
	private LinearLayout mProgressBarContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = (ViewGroup)inflater.inflate(R.layout.fragment_container, container, false);

        mImageView = new AsyncTouchImageView(getActivity());
        // The MATRIX scale type lets the touch view apply its own zoom and pan, capped at 4x.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setMaxZoom(4f);
        mImageView.getAdapter().setOnImageLoadListener(this);
        mContainer.addView(mImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mProgressBarContainer = new LinearLayout(getActivity());
        mProgressBarContainer.setOrientation(LinearLayout.VERTICAL);
        mProgressBarContainer.setVisibility(View.GONE);
        mProgressBarContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        
        mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBarContainer.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.addView(mProgressBarContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        return mContainer;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		File imageFile = new File(mImageFilePath);
		// The download executor is looked up by the image file's name, the same key
		// onStartLoadingImage passes to setImage, so pausing stops that image's download.
		ImageDownloadExecutor executor = (ImageDownloadExecutor)APIRequestManager.getExecutor(imageFile.getName());
		if (executor != null) {
			APIRequestManager.cancel(executor);
		}
	}
	
	@Override
	public void onStartLoadingImage() {
		File imageFile = new File(mImageFilePath);
		File thumbFile = Utils.addSuffixToFileName(imageFile, "_thumb"); //This file maybe not in sdcard now.
		Pair<Integer, Integer> imageBound = ImageHelper.getImageSizeFromFile(thumbFile);
		// getDimension gives pixels as a float, so with a detail size of 1000 px a thumbnail 800
		// px or taller qualifies; a null bound skips the shortcut.
		if (imageBound != null && (imageBound.second >= getResources().getDimension(R.dimen.image_detail_size) * 0.8)) {
			//The size of this image is good enough. We use it.
			thumbFile.renameTo(imageFile);
		}
		
		// This cast assumes the viewed entity is a LogEntry; any other type throws
		// ClassCastException here.
		LogEntry logEntry = (LogEntry)mImageEntity;
		LogEntryResources logEntryRes = new LogEntryResources(getResources(), logEntry);
		mImageView.getAdapter().setLoadingImage(thumbFile);
		mImageView.getAdapter().setLoadingImageRes(R.drawable.spike_photo_main);
		// getImageUrl returns null when the entry has no images or this file is not one of them,
		// and the adapter then receives a null URL.
		mImageView.setImage(imageFile.getName(), imageFile, logEntryRes.getImageUrl(imageFile));
	}

	@Override
	public void onImageLoadStart() {
		mProgressBarContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onImageLoadFinished() {
		mProgressBarContainer.setVisibility(View.GONE);
	}

	@Override
	public void onImageLoadFailed(String errorMsg) {
		mProgressBarContainer.setVisibility(View.GONE);
	}

	@Override
	public void onImageLoadCancel() {
		mProgressBarContainer.setVisibility(View.GONE);
	}

	@Override
	public void onProgressUpdated(int max, int progress) {
		mProgressBar.setMax(max);
		mProgressBar.setProgress(progress);
	}
}
