package com.cybemex.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;

public abstract class DialogController {
	/**
	 * Return code which indicating the failure showing the dialog with {@link DialogController#showDialog(String)}.
	 */
	public static final int STATE_CODE_SHOW_DIALOG_FAILED = 0x00000303;

	protected DialogManager mManager;

	public DialogController(DialogManager manager) {
		setDialogManager(manager);
	}

	public void setDialogManager(DialogManager manager) {
		// Rejecting null here means later getManager() calls never return null.
		if (manager == null) {
			throw new UDeliveryException("DialogManager cannot be null.");
		}
		mManager = manager;
	}

	/**
	 * Performing some counter actions.
	 */
	public void onShowDialogFailed(String tag) {

	}

	/**
	 * Call {@link #prepareDialog(String)} and {@link DialogManager#showDialog(String, android.app.Dialog)} Using
	 * {@link Activity#runOnUiThread(Runnable)} to perform the execution in <i>UI Thread</i>.
	 */
	public final void showDialog(final String dialogTag) {
		try {
			// getActivity() returns null for a non-Activity context. The resulting exception is
			// caught below and reported through onShowDialogFailed().
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Failures while preparing or showing are reported on the UI thread. Failures
					// before posting are reported on the caller's thread.
					try {
						Dialog dialog = prepareDialog(dialogTag);
						getManager().showDialog(dialogTag, dialog);
					} catch (Exception e) {
						Log.w("Failed to show dialog. %s", e, e.getMessage());
						onShowDialogFailed(dialogTag);
					}
				}
			});
		} catch (Exception e) {
			Log.w("Failed to show dialog. %s", e.getMessage());
			onShowDialogFailed(dialogTag);
		}
	}

	public final void dismissDialog(String tag) {
		getManager().dismissDialog(tag);
	}

	public DialogManager getManager() {
		return mManager;
	}

	/**
	 * Call {@link DialogManager#getContext()} to retrieve the target {@link Activity} instance.
	 *
	 * @return the activity, or null if the context is not an activity.
	 */
	public Activity getActivity() {
		return getContext() instanceof Activity ? (Activity) getContext() : null;
	}

	public Context getContext() {
		return mManager.getContext();
	}

	public String getString(int resId) {
		return mManager.getContext().getString(resId);
	}

	public final String getString(int resId, Object... formatArgs) {
		return mManager.getContext().getString(resId, formatArgs);
	}

	/**
	 * May throw for an unknown tag. showDialog() catches the exception and calls
	 * onShowDialogFailed().
	 */
	public abstract Dialog prepareDialog(String id);
}
