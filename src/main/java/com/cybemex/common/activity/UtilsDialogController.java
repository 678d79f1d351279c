/*
 * Builds and shows the app's shared utility dialogs, each identified by a string tag: progress,
 * alert, GPS-enable prompt and discard-to-exit confirmation. The show methods first store the
 * message and cancel flag in fields, then call the inherited showDialog with a tag. prepareDialog
 * later switches on that tag, reads those stored fields and builds the dialog through the
 * DialogManager. A yes answer on either confirmation dialog runs a callback held in a field here.
 */
package com.cybemex.common.activity;

import android.app.AlertDialog;
import android.app.Dialog;

import com.cybemex.R;
import com.cybemex.common.util.IntentHelper;
import com.cybemex.common.util.UDeliveryException;

public class UtilsDialogController extends DialogController {
    public static final String DIALOG_PROGRESS = "dialog_progress";
    public static final String DIALOG_ALERT = "dialog_alert";
    public static final String DIALOG_ENABLE_GPS = "dialog_enable_gps";
    public static final String DIALOG_DISCARD_TO_EXIT= "dialog_discard_to_exit";

    /**
     * Set by showProgressDialog and read when prepareDialog builds the progress dialog; only the
     * latest call's values are kept.
     */
    private String mProgressMessage;
    private boolean mProgressCancelable;

    private String mAlertMessage;

    public UtilsDialogController(DialogManager manager) {
        super(manager);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    /**
     * The fields must be assigned before showDialog, because prepareDialog reads them when it
     * builds the DIALOG_PROGRESS dialog.
     */
    public void showProgressDialog(String message, boolean cancelable) {
        mProgressMessage = message;
        mProgressCancelable = cancelable;

        showDialog(DIALOG_PROGRESS);
    }

    public void dismissProgressDialog() {
        dismissDialog(DIALOG_PROGRESS);
    }

    public void showAlertDialog(String message) {
        mAlertMessage = message;

        showDialog(DIALOG_ALERT);
    }

    public void dismissAlertDialog() {
        dismissDialog(DIALOG_ALERT);
    }

    /**
     * On yes, opens the GPS settings screen; this is skipped when the controller has no activity.
     */
    private DialogManager.UtilDialogCallback mEnableGPSDialogCallback = new DialogManager.UtilDialogCallback() {
        @Override
        public void onYes() {
            if (getActivity() != null) {
                IntentHelper.startActivityWrapper(getActivity(), IntentHelper.getGPSSettingIntent());
            }
        }
    };
    /**
     * On yes, finishes the host activity and so leaves the screen.
     */
    private DialogManager.UtilDialogCallback mDiscardConfirmDialogCallback = new DialogManager.UtilDialogCallback() {
        @Override
        public void onYes() {
            getActivity().finish();
        }
    };

    @Override
    public Dialog prepareDialog(String tag) {
        AlertDialog dialog = null;

        if (DIALOG_ENABLE_GPS.equals(tag)) {
            dialog = getManager().getYesNoDialog(tag, null, getString(R.string.msg_enableGPSConfirmation),
                    getString(R.string.label_yes), getString(R.string.label_no), true, mEnableGPSDialogCallback);
        } else if (DIALOG_PROGRESS.equals(tag)) {
            dialog = getManager().getProgressDialog(tag, mProgressMessage, mProgressCancelable, null);
        } else if (DIALOG_ALERT.equals(tag)) {
            dialog = getManager().getAlertDialog(tag, null, mAlertMessage,
                    getString(R.string.label_ok), true, null);
        } else if (DIALOG_DISCARD_TO_EXIT.equals(tag)) {
            dialog = getManager().getYesNoDialog(tag, null, getString(R.string.msg_discardToExit),
                    getString(R.string.label_discard), getString(R.string.label_no), true, mDiscardConfirmDialogCallback);
        } else {
            // Any tag other than the four constants above throws here instead of returning null.
            throw new UDeliveryException("Unknown dialog tag");
        }
        return dialog;
    }
}
