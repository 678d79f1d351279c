/*
 * Supplies the confirmation dialogs for deleting, saving and discarding an entity, taking each
 * from the shared DialogManager by tag. prepareDialog turns each tag constant into a yes/no or
 * yes/no/cancel dialog with fixed texts and a fixed callback. Those callbacks forward the user's
 * choice to an EntityValidateDelegate. The delete flow stores the entity URI before showing its
 * dialog, and the deletion callback reads that URI later.
 */
package com.cybemex.common.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;

import com.cybemex.R;
import com.cybemex.common.util.UDeliveryException;

public class EntityValidateDialogController extends DialogController {
	public static final String DIALOG_DELETE = "dialog_delete_logEntry";

	/**
	 * Set by showDeletionDialog and read only when the delete dialog's yes button is pressed, so
	 * the URI from the latest call is the one deleted.
	 */
	private Uri mEntityUri;

	/**
	 * Messages loaded from resources in the constructor. They are public, so a caller can replace
	 * them before a dialog is prepared.
	 */
	public String deleteConfirmation;
	public String saveConfirmation;
	public String emptyLocationConfirmation;
	public String inaccurateLocationConfirmation;

	public static final String DIALOG_SAVE = "dialog_save_logEntry";
	public static final String DIALOG_SAVE_NULL_LOCATION = "dialog_save_null_location";
	public static final String DIALOG_SAVE_INACCURATE_LOCATION = "dialog_save_inaccurate_location";
	public static final String DIALOG_DISCARD_TO_EXIT = "dialog_discard_to_exit";

	public boolean needSaveConfirm;
	public boolean saveOnExit;

	public EntityValidateDialogController(DialogManager manager,
			EntityValidateDelegate entityValidateDelegate) {
		super(manager);
		// The field initializers that build the callbacks run before this constructor body. The
		// callbacks read the delegate only on a button press, so they see the value assigned here.
		mEntityValidateDelegate = entityValidateDelegate;
		deleteConfirmation = getString(R.string.msg_deleteConfirmation);
		saveConfirmation = getString(R.string.msg_saveConfirmation);
		emptyLocationConfirmation = getString(R.string.msg_saveWithEmptyLocation);
		inaccurateLocationConfirmation = getString(R.string.msg_saveWithInaccurateLocation);
	}

	public final void showDeletionDialog(Uri entityUri) {
		mEntityUri = entityUri;
		showDialog(DIALOG_DELETE);
	}

	@Override
	public Dialog prepareDialog(String dialogTag) {
		AlertDialog alert = null;
		// Delete and discard dialogs have no title, and save has three buttons. The two location
		// warnings use Save as the positive label and Try again or Wait as the negative one.
		if (DIALOG_DELETE.equals(dialogTag)) {
			alert = getManager().getYesNoDialog(dialogTag, null,
					deleteConfirmation, getString(R.string.label_yes),
					getString(R.string.label_no), true,
					mDeletionDialogCallback);
		} else if (DIALOG_SAVE.equals(dialogTag)) {
			alert = getManager().getYesNoCancelDialog(dialogTag,
					getString(R.string.label_save), saveConfirmation,
					getString(R.string.label_yes), getString(R.string.label_no),
					getString(R.string.label_cancel), true,
					mSaveDialogCallback);
		} else if (DIALOG_SAVE_NULL_LOCATION.equals(dialogTag)) {
			// Both location warnings share a callback that handles only the positive button.
			// Pressing Try again or Wait therefore just closes the dialog.
			alert = getManager().getYesNoDialog(dialogTag,
					getString(R.string.label_save),
					emptyLocationConfirmation,
					getString(R.string.label_save),
					getString(R.string.label_tryAgain), true,
					mValidateSaveDialogCallback);
		} else if (DIALOG_SAVE_INACCURATE_LOCATION.equals(dialogTag)) {
			alert = getManager().getYesNoDialog(dialogTag,
					getString(R.string.label_save),
					inaccurateLocationConfirmation,
					getString(R.string.label_save),
					getString(R.string.label_wait), true,
					mValidateSaveDialogCallback);
		} else if (DIALOG_DISCARD_TO_EXIT.equals(dialogTag)) {
			alert = getManager().getYesNoDialog(dialogTag, null,
					getString(R.string.msg_discardToExit),
					getString(R.string.label_discard),
					getString(R.string.label_no), true,
					mDiscardConfirmDialogCallback);
		}else  {
			// Any tag not listed above fails at once.
			throw new UDeliveryException("Unknown dialog tag");
		}
		return alert;
	}
	
	private DialogManager.UtilDialogCallback mDeletionDialogCallback = new DialogManager.UtilDialogCallback() {
		public void onYes() {
			mEntityValidateDelegate.deleteEntity(mEntityUri);
		};
	};

	/**
	 * Yes confirms saving, No discards changes, and the neutral button reports that saving was
	 * cancelled.
	 */
	private DialogManager.UtilDialogCallback mSaveDialogCallback = new DialogManager.UtilDialogCallback() {
		@Override
		public void onYes() {
			if (mEntityValidateDelegate != null) {
				mEntityValidateDelegate.onSaveConfirmed();
			}
		}

		@Override
		public void onNo() {
			if (mEntityValidateDelegate != null) {
				mEntityValidateDelegate.discardChanges();
			}
		}

		@Override
		public void onCancel() {
			if (mEntityValidateDelegate != null) {
				mEntityValidateDelegate.onCancelSaving();
			}
		}
	};
	private EntityValidateDelegate mEntityValidateDelegate;

	private DialogManager.UtilDialogCallback mValidateSaveDialogCallback = new DialogManager.UtilDialogCallback() {
		@Override
		public void onYes() {
			if (mEntityValidateDelegate != null) {
				mEntityValidateDelegate.onValidateConfirmed();
			}
		}
	};

	private DialogManager.UtilDialogCallback mDiscardConfirmDialogCallback = new DialogManager.UtilDialogCallback() {
		@Override
		public void onYes() {
			if (mEntityValidateDelegate != null) {
				mEntityValidateDelegate.onDiscardToExit();
			}
		}
	};
	
	public interface EntityValidateDelegate {
		public void onDiscardToExit();

		public void onValidateConfirmed();

		public void onCancelSaving();

		public void onSaveConfirmed();

		public void discardChanges();

		public void deleteEntity(Uri uri);
	}
}
