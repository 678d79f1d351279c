/*
 * Shows a swipeable series of images with a page indicator. onCreate builds the file list from
 * either a serialized image entity or a single path in the intent. It can also switch to an
 * ImageViewerFragment subclass named in the intent, and it starts on the requested index. The
 * pager adapter then creates one fragment per file.
 */
package com.cybemex.common.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cybemex.R;
import com.cybemex.common.entity.BaseImageEntity;
import com.cybemex.common.util.UDeliveryException;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;

public class ImageViewerActivity extends FragmentActivity {

	public static final String EXTRA_IMAGE_ENTITY = "extra_image_entity";
	public static final String EXTRA_IMAGE_INDEX = "extra_image_index";
	public static final String EXTRA_IMAGE_PATH = "extra_image_path";
	public static final String EXTRA_IMAGE_VIEWER_CLASS = "extra_image_viewer_class";

	private ArrayList<File> mImageFiles;

	private Class<ImageViewerFragment> mImageViewerClazz = ImageViewerFragment.class;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null is passed instead of the saved state, so no earlier pages are restored and the
		// pager rebuilds every page from the intent.
		super.onCreate(null);

		setContentView(R.layout.image_viewer);

		BaseImageEntity entity = null;
		// The entity extra wins over the path extra. If neither is present, startup fails.
		if (getIntent().hasExtra(EXTRA_IMAGE_ENTITY)) {
			entity = (BaseImageEntity) getIntent().getSerializableExtra(
					EXTRA_IMAGE_ENTITY);

			mImageFiles = entity.getDocumentedImageFiles();

		} else if (getIntent().hasExtra(EXTRA_IMAGE_PATH)) {
			mImageFiles = new ArrayList<File>();
			mImageFiles.add(new File(getIntent().getStringExtra(EXTRA_IMAGE_PATH)));
		} else {
			throw new UDeliveryException("Extra EXTRA_IMAGE_ENTITY or EXTRA_IMAGE_PATH must be set!");
		}

		// The class name must resolve to a loadable class, or onCreate throws.
		if (getIntent().hasExtra(EXTRA_IMAGE_VIEWER_CLASS)) {
			try {
				mImageViewerClazz = (Class<ImageViewerFragment>) Class
						.forName(getIntent().getStringExtra(
								EXTRA_IMAGE_VIEWER_CLASS));
			} catch (ClassNotFoundException e) {
				throw new UDeliveryException(
						"Cannot instansiate ImageViewerFragment with class", e);
			}
		}

		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());

		ImageViewPager pager = (ImageViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// The start page is set through the indicator, which moves the pager. Without an index
		// extra the first image is shown.
		indicator.setCurrentItem(index);
	}

	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ImageViewerFragment fragment = null;
			try {
				fragment = mImageViewerClazz.newInstance();
			} catch (Exception e) {
				throw new UDeliveryException(
						"Cannot instansiate ImageViewerFragment with class", e);
			}
			// Copies every intent extra, so the fragment also gets the entity, then overwrites
			// index and path for this page. For example, position 1 receives the second file's
			// absolute path.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putInt(EXTRA_IMAGE_INDEX, position);
			args.putString(EXTRA_IMAGE_PATH, mImageFiles.get(position).getAbsolutePath());
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return mImageFiles.size();
		}

	}

}
