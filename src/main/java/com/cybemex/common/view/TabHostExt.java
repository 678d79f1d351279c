package com.cybemex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A TabHost that also reports a click on the tab already shown, which a plain TabHost ignores.
 */
public class TabHostExt extends TabHost {

	private OnTabClickListener mOnTabClickListener;

	public TabHostExt(Context context) {
		super(context);
	}

	public TabHostExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		mOnTabClickListener = listener;
	}

	/**
	 * A clicked tab indicator arrives here. The listener hears it before the switch, so
	 * getCurrentTab() still returns the tab being left, or the same index on a reselect.
	 */
	@Override
	public void setCurrentTab(int index) {
		if (mOnTabClickListener != null) {
			mOnTabClickListener.onTabClick(index);
		}
		super.setCurrentTab(index);
	}

	public interface OnTabClickListener {

		void onTabClick(int tabIndex);
	}
}
