package com.cybemex.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Static helpers for views found by id under a root view, a fragment's view or an activity.
 */
public class ViewHelper {

	public static void setViewText(int id, View root, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void setViewText(int id, View root, int resId) {
		((TextView) root.findViewById(id)).setText(resId);
	}

	public static void setViewText(int id, Fragment f, String text) {
		setViewText(id, f.getView(), text);
	}

	public static void setViewText(int id, Fragment f, int resId) {
		setViewText(id, f.getView(), resId);
	}

	public static void setViewText(int id, Activity a, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * root is a View or a Fragment; anything else gives null.
	 */
	public static String getViewText(int id, Object root) {
		View view = null;
		if (root instanceof View) {
			view = (View) root;
		} else if (root instanceof Fragment) {
			view = ((Fragment) root).getView();
		}
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * resId 0 clears the image.
	 */
	public static void setImageSource(int id, View root, int resId) {
		((ImageView) root.findViewById(id)).setImageResource(resId);
	}

	public static void setImageSource(int id, View root, Drawable d) {
		((ImageView) root.findViewById(id)).setImageDrawable(d);
	}

	public static void setTitle(Activity a, String title) {
		a.setTitle(title);
	}

	/**
	 * May be called off the UI thread: the toast is posted to it.
	 */
	public static void showToast(final Activity a, final String msg) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(Activity a, int resId) {
		showToast(a, a.getString(resId));
	}

	/**
	 * No-op for null or a view without parent.
	 */
	public static void removeViewFromParent(View v) {
		if (v != null && v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	/**
	 * Call after setContentView: the window takes the whole screen.
	 */
	public static void maximizeDialogWindow(Dialog d) {
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Full width, wrapped height, 2dp margin on each side.
	 */
	public static LinearLayout.LayoutParams newLinearLayoutWithMargin2(Resources res) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
		params.setMargins(margin, margin, margin, margin);
		return params;
	}
}
