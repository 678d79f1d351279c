/*
 * Lets the user draw on a canvas and saves the drawing as an image file. onCreate reads optional
 * texts, the title, the output size limit and the image quality from intent extras. The action bar
 * offers Done, Clear and Cancel. Done renders the container into a bitmap, scales it, and writes
 * it to the File given as MediaStore.EXTRA_OUTPUT before returning the original intent.
 */
package com.cybemex.common.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.cybemex.R;
import com.cybemex.common.util.CameraLauncher;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.view.PaintView;

import java.io.File;

public class StrokeCaptureActivity extends SherlockActivity {

	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_WATER_MARK = "extra_water_mark";
	public static final String EXTRA_TOP_TEXT = "extra_top_text";
	public static final String EXTRA_BOTTOM_TEXT = "extra_bottom_text";
	public static final String EXTRA_NOTE_TEXT = "extra_note_text";
	public static final String EXTRA_IMAGE_SIZE_LIMIT = "extra_image_size_limit";
	public static final String EXTRA_IMAGE_QUALITY = "extra_image_quality";

	private PaintView mPaintView;
	private RelativeLayout mContainer;

	/**
	 * Side limit for the resize and the quality used when storing. Both fall back to
	 * CameraLauncher defaults.
	 */
	private int mSizeLimit;
	private int mQuality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.strokecapture);

		// Each text view is set only when its extra is present; otherwise it keeps the text from
		// the layout.
		if (getIntent().hasExtra(EXTRA_TOP_TEXT)) {
			ViewHelper.setViewText(R.id.text_top, this,
					getIntent().getStringExtra(EXTRA_TOP_TEXT));
		}
		if (getIntent().hasExtra(EXTRA_BOTTOM_TEXT)) {
			ViewHelper.setViewText(R.id.text_bottom, this,
					getIntent().getStringExtra(EXTRA_BOTTOM_TEXT));
		}

		if (getIntent().hasExtra(EXTRA_WATER_MARK)) {
			ViewHelper.setViewText(R.id.text_watermark, this,
					getIntent().getStringExtra(EXTRA_WATER_MARK));
		}

		if (getIntent().hasExtra(EXTRA_NOTE_TEXT)) {
			ViewHelper.setViewText(R.id.text_note, this,
					getIntent().getStringExtra(EXTRA_NOTE_TEXT));
		}
		
		mSizeLimit = getIntent().getIntExtra(EXTRA_IMAGE_SIZE_LIMIT, CameraLauncher.DEFAULT_CAPTURED_IMAGE_SIZE);
		mQuality = getIntent().getIntExtra(EXTRA_IMAGE_QUALITY, CameraLauncher.DEFAULT_CAPTURED_QUALITY);
		

		// Without a title extra, the title_signature string is used.
		ViewHelper.setTitle(
				this,
				getIntent().hasExtra(EXTRA_TITLE) ? getIntent().getStringExtra(
						EXTRA_TITLE) : getString(R.string.title_signature));

		mContainer = (RelativeLayout) findViewById(R.id.container);
		mPaintView = (PaintView) findViewById(R.id.paintView);

	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		com.actionbarsherlock.view.MenuItem menuItem;
		// All three items always appear in the action bar with their labels. onOptionsItemSelected
		// matches them by id.
		menuItem = menu.add(Menu.NONE, R.id.menuItem_done, Menu.NONE,
				R.string.label_done);
		menuItem.setIcon(R.drawable.ic_menu_save);
		menuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuItem = menu.add(Menu.NONE, R.id.menuItem_clear, Menu.NONE,
				R.string.label_clear);
		menuItem.setIcon(R.drawable.ic_menu_revert);
		menuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuItem = menu.add(Menu.NONE, R.id.menuItem_cancel, Menu.NONE,
				R.string.label_cancel);
		menuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
		menuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == R.id.menuItem_done) {
			// The caller must put a File, not a Uri, under EXTRA_OUTPUT, because the value is read
			// back as a Serializable and cast.
			File file = (File) getIntent().getSerializableExtra(
					MediaStore.EXTRA_OUTPUT);

			// Enabling the drawing cache makes getDrawingCache return a bitmap of the whole
			// container, not only the strokes.
			mContainer.setDrawingCacheEnabled(true);

			int specWidth = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int specHeight = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);

			mContainer.measure(specWidth, specHeight);

			// Fit mode keeps the capture within mSizeLimit by mSizeLimit.
			Bitmap signature = ImageHelper.resizeBitmap(
					mContainer.getDrawingCache(), mSizeLimit, mSizeLimit,
					ImageHelper.ResizeMode.Fit);

			// The cache is disabled only after the resize has read it, because disabling it
			// discards the cached bitmap.
			mContainer.setDrawingCacheEnabled(false);

			ImageHelper.storeBitmapToFile(signature, file,
					mQuality);

			// Returning the original intent gives the caller back its own extras, including the
			// output file.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		} else if (item.getItemId() == R.id.menuItem_clear) {
			mPaintView.clear();

		} else if (item.getItemId() == R.id.menuItem_cancel) {
			// Cancel returns no data and writes no file.
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			// Unhandled items return the superclass's result. Handled items return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
