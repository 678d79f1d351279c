/*
 * Builds Android alert and progress dialogs and routes button presses back to callbacks keyed by a
 * string tag. A caller first gets a dialog from one of the get methods, which stores the callback
 * under the tag. The caller then passes the same tag and dialog to showDialog, which records the
 * dialog as shown. When a button is pressed, its listener dismisses whatever dialog is recorded
 * under that tag, then calls the matching method of the callback stored under it.
 */
package com.cybemex.common.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.util.HashMap;
import java.util.Hashtable;

public class DialogManager {

	public interface DialogManagerAdapter {
		public DialogManager getDialogManager();
	}

	private AlertDialog mYesNoCancelDialog;

	private AlertDialog mYesNoDialog;

	private AlertDialog mAlertDialog;

	private ProgressDialog mProgressDialog;

	private AlertDialog mYesNoTitledDialog;

	private Context mContext;

	/**
	 * Callback per tag. A later get call with the same tag replaces the earlier entry, and this
	 * class never removes entries.
	 */
	private HashMap<String, UtilDialogCallback> mCallbacks;

	/**
	 * Dialogs shown by tag. showDialog adds entries and dismissDialog removes them, so a tag never
	 * passed to showDialog has nothing to dismiss.
	 */
	protected Hashtable<String, Dialog> mManagedDialogs = new Hashtable<String, Dialog>();

	private AlertDialog mAlertTitledDialog;

	private AlertDialog mYesNoCancelTitledDialog;

	public DialogManager(Context context) {
		if (context == null) {
			throw new UDeliveryException("Context cannot be null.");
		}
		mContext = context;
		mCallbacks = new HashMap<String, DialogManager.UtilDialogCallback>();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * One shared indeterminate progress dialog is created on first use. Later calls only change
	 * its message and cancelability, so every tag gets the same object.
	 */
	public ProgressDialog getProgressDialog(final String dialogTag,
			String message, boolean cancelable, UtilDialogCallback callback) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
		}
		mCallbacks.put(dialogTag, callback);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(cancelable);
		return mProgressDialog;
	}

	public AlertDialog getAlertDialog(final String dialogTag, String title,
			String message, final String yesLabel, boolean cancelable,
			UtilDialogCallback callback) {
		// An empty title selects the untitled field, because generateAlertDialog strips the title
		// bar from dialogs built without a title.
		AlertDialog alert = Utils.isEmptyString(title) ? mAlertDialog
				: mAlertTitledDialog;
		// A null field means a new dialog is built with only a positive button. Otherwise the
		// existing dialog's texts are rewritten in place.
		if (alert == null) {
			alert = generateAlertDialog(dialogTag, title, message, yesLabel,
					null, null);
		} else {
			alert.setTitle(title);
			alert.setMessage(message);
			// getButton returns null until the dialog's content has been created, so the label is
			// only changed on a dialog that already exists on screen.
			if (alert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setText(
						yesLabel);
			}
		}
		alert.setCancelable(cancelable);
		mCallbacks.put(dialogTag, callback);

		return alert;
	}

	public AlertDialog getYesNoDialog(final String dialogTag, String title,
			String message, final String yesLabel, String noLabel,
			boolean cancelable, UtilDialogCallback callback) {
		// Follows the same pattern as getAlertDialog but adds a negative button. If noLabel is
		// empty, a newly built dialog has no negative button.
		AlertDialog alert = Utils.isEmptyString(title) ? mYesNoDialog
				: mYesNoTitledDialog;
		if (alert == null) {
			alert = generateAlertDialog(dialogTag, title, message, yesLabel,
					noLabel, null);
		} else {
			alert.setTitle(title);
			alert.setMessage(message);
			if (alert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setText(
						yesLabel);
			}
			if (alert.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
						noLabel);
			}
		}
		alert.setCancelable(cancelable);
		mCallbacks.put(dialogTag, callback);

		return alert;
	}

	public AlertDialog getYesNoCancelDialog(final String dialogTag,
			String title, String message, final String yesLabel,
			final String noLabel, final String cancelLabel, boolean cancelable,
			UtilDialogCallback callback) {
		AlertDialog alert = Utils.isEmptyString(title) ? mYesNoCancelDialog
				: mYesNoCancelTitledDialog;
		if (alert == null) {
			alert = generateAlertDialog(dialogTag, title, message, yesLabel,
					noLabel, cancelLabel);
		} else {
			alert.setTitle(title);
			alert.setMessage(message);
			if (alert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setText(
						yesLabel);
			}
			if (alert.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
						noLabel);
			}
			if (alert.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
				alert.getButton(DialogInterface.BUTTON_NEUTRAL).setText(
						cancelLabel);
			}
		}
		alert.setCancelable(cancelable);
		mCallbacks.put(dialogTag, callback);

		return alert;
	}

	/**
	 * Each listener looks up the callback when the button is clicked, not when the dialog is
	 * built, so it runs whatever callback was last registered for dialogTag.
	 */
	private AlertDialog generateAlertDialog(final String dialogTag,
			String title, String message, final String yesLabel,
			final String noLabel, final String cancelLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(yesLabel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Dismissing comes before the callback. This lets the callback
								// show a new dialog under the same tag without that dialog being
								// closed immediately.
								dismissDialog(dialogTag);
								UtilDialogCallback callback = mCallbacks
										.get(dialogTag);
								if (callback != null) {
									callback.onYes();
								}
							}
						});

		// A negative button is added only for a non-empty label, so getAlertDialog, which passes
		// null, gets a single-button dialog.
		if (!Utils.isEmptyString(noLabel)) {
			builder.setNegativeButton(noLabel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dismissDialog(dialogTag);
							UtilDialogCallback callback = mCallbacks
									.get(dialogTag);
							if (callback != null) {
								callback.onNo();
							}
						}
					});
		}

		if (!Utils.isEmptyString(cancelLabel)) {
			builder.setNeutralButton(cancelLabel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dismissDialog(dialogTag);
							UtilDialogCallback callback = mCallbacks
									.get(dialogTag);
							if (callback != null) {
								callback.onCancel();
							}
						}
					});
		}

		AlertDialog alert = builder.create();

		if (Utils.isEmptyString(title)) {
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		return alert;
	}

	/**
	 * Records the dialog before showing it, so a button press or dismissDialog with that tag can
	 * close it. Calling again with the same tag replaces the record.
	 */
	void showDialog(String dialogTag, Dialog dialog) {
		mManagedDialogs.put(dialogTag, dialog);
		dialog.show();
	}

	/**
	 * Does nothing for an unknown tag, so a repeated call is harmless.
	 */
	void dismissDialog(String dialogTag) {
		Dialog dialog = mManagedDialogs.get(dialogTag);
		if (dialog != null) {
			dialog.dismiss();
			mManagedDialogs.remove(dialogTag);
		}
	}

	/**
	 * Every method does nothing by default, so callers override only the buttons they handle.
	 */
	public static abstract class UtilDialogCallback {
		public void onYes() {
		};

		public void onNo() {
		};

		public void onCancel() {
		};
	}

}
