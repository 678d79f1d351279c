/*
 * A base fragment that puts every subclass layout inside one inflated container and reads the
 * default shared preferences. It also takes a dialog manager from the host activity and guesses
 * soft keyboard visibility from layout changes, passing the result to onKeyboardVisibilityChanged.
 * setContentView and findViewById need onCreateView to have run first.
 */
package com.cybemex.common.activity;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.actionbarsherlock.app.SherlockFragment;
import com.cybemex.R;

public abstract class BaseFragment extends SherlockFragment {

	protected DialogManager mDialogManager;

	protected SharedPreferences mPref;

	protected ViewGroup mContainer;

	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardChangedListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			if (isDetached() || !isResumed()) {
				// Fragment was paused.
				return;
			}

			Rect r = new Rect();
			getView().getWindowVisibleDisplayFrame(r);
			int screenHeight = getView().getRootView().getHeight();
			// The visible frame shrinks when the keyboard opens. For example, a root height of
			// 1280 and a frame from 50 to 730 give 1280 - 680 = 600, which counts as open if it
			// exceeds the keyboard_min_heights dimension.
			int keyboardHeight = screenHeight - (r.bottom - r.top);

			// The status is a guess based on the height difference.
			boolean isOpen = keyboardHeight > getResources().getDimensionPixelSize(R.dimen.keyboard_min_heights);
			onKeyboardVisibilityChanged(isOpen, r.right, r.bottom);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The host activity must implement DialogManager.DialogManagerAdapter, or this cast
		// throws.
		mDialogManager = ((DialogManager.DialogManagerAdapter) getActivity()).getDialogManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardChangedListener);

		return mContainer;
	}

	@Override
	public void onDestroyView() {
		// The listener is removed here so no keyboard callback reaches a destroyed view.
		mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardChangedListener);
		super.onDestroyView();
	}

	public void onKeyboardVisibilityChanged(boolean open, int width, int bottom) {
	}

	public void setContentView(int layoutResID) {
		// Clearing first makes repeated calls replace the layout instead of stacking layouts.
		mContainer.removeAllViews();
		getLayoutInflater(null).inflate(layoutResID, mContainer);
	}

	public View findViewById(int viewId) {
		return mContainer.findViewById(viewId);
	}

	public interface FragmentKeyDownHandler {

		boolean onKeyDown(int keyCode, KeyEvent event);
	}
}
