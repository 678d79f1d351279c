package com.cybemex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * A WebView whose form fields take text input, also inside a Dialog: a touch gives it the focus,
 * which the soft keyboard needs.
 */
public class InputWebView extends WebView {

	public InputWebView(Context context) {
		super(context);
		init();
	}

	public InputWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !hasFocus()) {
			requestFocus();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Callers also call this with null after loadUrl; there is no editor to describe then, so it
	 * returns null.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (outAttrs == null) {
			return null;
		}
		return super.onCreateInputConnection(outAttrs);
	}
}
