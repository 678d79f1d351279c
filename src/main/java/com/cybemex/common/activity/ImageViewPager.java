/*
 * A ViewPager with only the two standard constructors, one for creating it in code and one for
 * inflating it from a layout; all paging behaviour comes from ViewPager.
 */
package com.cybemex.common.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pages through the images of ImageViewerActivity. A zoomed TouchImageView keeps horizontal drags
 * while it can still pan that way (it answers canScrollHorizontally, which ViewPager asks).
 */
public class ImageViewPager extends ViewPager {

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
