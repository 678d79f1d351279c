package com.cybemex.common.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView with pinch zoom and pan through the image matrix. Each new drawable is fitted into
 * the view (zoom 1). Touch works only while the scale type is MATRIX, which the constructors set;
 * with another scale type it is a plain ImageView.
 */
public class TouchImageView extends ImageView {

	private Matrix mMatrix;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Scale of the fitted image; the zoom is the matrix scale divided by it.
	 */
	private float mFitScale = 1f;
	private float mMaxZoom = 3f;
	private float mLastX;
	private float mLastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * The largest zoom, relative to the fitted image.
	 */
	public void setMaxZoom(float max) {
		mMaxZoom = max;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private boolean isTouchable() {
		return mMatrix != null && getScaleType() == ScaleType.MATRIX && getDrawable() != null;
	}

	/**
	 * Centres the whole image in the view (like FIT_CENTER) and resets the zoom.
	 */
	private void fitImage() {
		if (!isTouchable()) {
			return;
		}
		Drawable d = getDrawable();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		int vw = getContentWidth();
		int vh = getContentHeight();
		if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) {
			return;
		}
		mFitScale = Math.min((float) vw / dw, (float) vh / dh);
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((vw - dw * mFitScale) / 2f, (vh - dh * mFitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	private RectF getImageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the image on screen: a side smaller than the view is centred, a larger one may not
	 * leave a gap at its edges.
	 */
	private void fixTranslation() {
		RectF rect = getImageRect();
		mMatrix.postTranslate(getFixDelta(rect.left, rect.right, getContentWidth()),
				getFixDelta(rect.top, rect.bottom, getContentHeight()));
		setImageMatrix(mMatrix);
	}

	private static float getFixDelta(float start, float end, float viewSize) {
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	/**
	 * True while the zoomed image can still pan that way, so a ViewPager parent leaves the drag to
	 * this view.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isTouchable()) {
			return super.canScrollHorizontally(direction);
		}
		RectF rect = getImageRect();
		return direction < 0 ? rect.left < -1 : rect.right > getContentWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isTouchable()) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				fixTranslation();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from the finger that stays.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float[] values = new float[9];
			mMatrix.getValues(values);
			float zoom = values[Matrix.MSCALE_X] / mFitScale;
			// The factor is limited so that the zoom stays between 1 and mMaxZoom.
			float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), mMaxZoom / zoom));
			mMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
					detector.getFocusY() - getPaddingTop());
			fixTranslation();
			return true;
		}
	}
}
