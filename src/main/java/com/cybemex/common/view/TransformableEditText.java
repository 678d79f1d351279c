package com.cybemex.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that can look and behave like a plain TextView: mode 0 displays, mode 1 edits.
 */
public class TransformableEditText extends EditText {

	private static final int EDIT_MODE = 1;

	/**
	 * The edit background from the style or layout, put back when edit mode returns.
	 */
	private Drawable mEditBackground;

	public TransformableEditText(Context context) {
		super(context);
		mEditBackground = getBackground();
	}

	public TransformableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEditBackground = getBackground();
	}

	public void toggleMode(int mode) {
		boolean edit = mode == EDIT_MODE;
		if (!edit) {
			clearFocus();
		}
		setFocusable(edit);
		setFocusableInTouchMode(edit);
		setLongClickable(edit);
		setCursorVisible(edit);
		setBackgroundDrawable(edit ? mEditBackground : null);
	}
}
