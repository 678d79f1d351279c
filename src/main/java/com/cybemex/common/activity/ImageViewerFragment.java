/*
 * Displays one image file in a zoomable view. The file path and an optional entity come from the
 * arguments that ImageViewerActivity's adapter sets. The view is created in onCreateView, and the
 * image is loaded again each time the fragment starts.
 */
package com.cybemex.common.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cybemex.R;
import com.cybemex.common.entity.BaseImageEntity;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.view.TouchImageView;

import java.io.File;

public class ImageViewerFragment extends Fragment{
	private TouchImageView mImageView;
	protected BaseImageEntity mImageEntity;
	protected String mImageFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The entity is null when the activity was opened with a path alone.
		mImageEntity = (BaseImageEntity) getArguments().getSerializable(ImageViewerActivity.EXTRA_IMAGE_ENTITY);
		mImageFilePath = getArguments().getString(ImageViewerActivity.EXTRA_IMAGE_PATH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mImageView = new TouchImageView(getActivity());
		mImageView.setMaxZoom(4.0f);
		return mImageView;
	};

	@Override
	public void onStart() {
		super.onStart();
		onStartLoadingImage();
	}

	/**
	 * This method needs mImageView, so it can only run after onCreateView. The drawable is bounded
	 * to a square of image_detail_size on each side using Fit mode.
	 */
	public void onStartLoadingImage() {
		mImageView.setImageDrawable(new SafeBitmapDrawable(getResources(),
		mImageFilePath, new File(mImageFilePath),
				getResources()
						.getDimensionPixelSize(R.dimen.image_detail_size),
				getResources()
						.getDimensionPixelSize(R.dimen.image_detail_size),
				ImageHelper.ResizeMode.Fit));
	}
}
