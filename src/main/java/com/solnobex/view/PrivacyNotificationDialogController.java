/*
 * Builds two dialogs by tag for a DialogManager. The first is a yes/no privacy notice: yes stores
 * an approval flag in the default shared preferences, and no finishes the activity. The second is
 * a privacy-policy dialog holding a WebView; it is built once and reused. Each prepare hides the
 * WebView behind a progress bar and reloads the page, and the WebView clients advance the bar and
 * bring the WebView back when the page finishes. Any other tag throws UDeliveryException.
 */
package com.solnobex.view;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solnobex.R;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.view.InputWebView;

public class PrivacyNotificationDialogController extends DialogController {

    public static final String DIALOG_PRIVACY_NOTIFICATION = "dialog_privacy_notification";

    public static final String DIALOG_PRIVACY_POLICY = "dialog_privacy_policy";

    private Dialog mWebViewDialog;

    private WebView mWebView;

    private ProgressBar mProgressBar;

    /**
     * Attached only when the policy dialog is built, after mProgressBar is assigned, so the bar
     * exists by the time progress arrives.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            mProgressBar.setProgress(progress);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            String proto = Uri.parse(failingUrl).getScheme();

            // Load errors for URLs with the dialog scheme are not logged; all others are.
            if (!proto.equals("dialog")) {
                Log.e("Getting WebView failed with URL :: %s", failingUrl);
            }

        }

        // Undoes the hiding that prepareDialog does, once the page has loaded.
        @Override
        public void onPageFinished(WebView view, String url) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus(View.FOCUS_DOWN);

            mProgressBar.setVisibility(View.GONE);
        }
    };

    private DialogManager.UtilDialogCallback mPrivacyNotificationDialogCallback = new DialogManager.UtilDialogCallback() {

        @Override
        public void onYes() {
            setPrivacyApproved();
        }

        @Override
        public void onNo() {
            getActivity().finish();
        }

    };

    public PrivacyNotificationDialogController(DialogManager manager) {
        super(manager);
    }

    @Override
    public Dialog prepareDialog(final String dialogTag) {
        Dialog dialog;

        if (DIALOG_PRIVACY_NOTIFICATION.equals(dialogTag)) {
            dialog = getManager().getYesNoDialog(dialogTag, getString(R.string.title_privacyNotification),
                    getString(R.string.msg_privacyNotification),
                    getString(R.string.label_approve),
                    getString(R.string.label_deny),
                    false,
                    mPrivacyNotificationDialogCallback);
        } else if (DIALOG_PRIVACY_POLICY.equals(dialogTag)) {
            // The dialog and its views are built only on the first request and kept in fields for
            // reuse.
            if (mWebViewDialog == null) {
                mWebViewDialog = new Dialog(getActivity());
                mWebViewDialog.setContentView(R.layout.webview);
                mWebViewDialog.setTitle(R.string.title_privacyNotification);
                mWebViewDialog.setCancelable(true);

                ViewHelper.maximizeDialogWindow(mWebViewDialog);

                mWebView = (InputWebView)mWebViewDialog.findViewById(R.id.webview);
                mWebView.setWebChromeClient(mWebChromeClient);
                mWebView.setWebViewClient(mWebViewClient);
                mProgressBar = (ProgressBar)mWebViewDialog.findViewById(R.id.progress_webview);
                // The listener captures the tag of the first request. That tag is always
                // DIALOG_PRIVACY_POLICY, since only this branch builds the dialog.
                mWebViewDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_close) {
                            dismissDialog(dialogTag);
                        }
                    }
                });
            }

            // Each prepare puts the view back into its loading state and reloads, so a reopened
            // dialog shows the progress bar until onPageFinished.
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
            mWebView.setVisibility(View.GONE);
            mWebView.loadUrl("https://app.example/privacy");
            mWebView.onCreateInputConnection(null);
            dialog = mWebViewDialog;
        } else {
            throw new UDeliveryException("Unknown dialog tag");
        }

        return dialog;
    }

    /**
     * Stores true under pref_privacy_approved; commit writes the change before returning.
     */
    private void setPrivacyApproved() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("pref_privacy_approved", true);
        editor.commit();
    }

}
