/*
 * Shows a maximized dialog whose web view loads the server's account-creation or device-login
 * page, with identifiers from the stored SyncInfo in the URL. The page reports its outcome by
 * navigating to a "dialog:" URL. onPageStarted catches that URL, stores a fresh database UUID and
 * a zero sync version, and for login also the returned SyncUUID. It then hands the returned
 * credentials to the subclass's onAuthSuccess and dismisses the dialog. A progress bar tracks
 * loading until the page finishes, and only then is the web view shown.
 */
package com.welrinia.gpslog.util;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.view.InputWebView;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.SyncInfo;

import java.util.UUID;

/**
 * 处理登陆/设置用户名/注册请求。
 */
public abstract class AuthWebViewDialogController extends DialogController {

	/**
	 * These tags select the page path and title in prepareDialog.
	 */
	public final static String DIALOG_CREATE_ACCOUNT = "dialog_create_account";
	public final static String DIALOG_LOGIN = "dialog_login";

	/**
	 * Replaced on every prepareDialog call, so the close button and a successful auth dismiss the
	 * tag currently shown.
	 */
	private String mDialogTag;
	private Dialog mDialog;
	private InputWebView mWebView;
	private ProgressBar mProgressBar;

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mProgressBar.setProgress(newProgress);
		}
	};

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Uri url = Uri.parse(failingUrl);

			// "dialog:" URLs are result signals rather than pages, so load errors for them are not
			// logged.
			if (!url.getScheme().equals("dialog")) {
				Log.e("Getting WebView failed with URL :: %s", failingUrl);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("Received URL from WebView :: %s", url);

			Uri returnURL = Uri.parse(url);
			String action;

			if (returnURL.getScheme().equals("dialog")) {
				// The action is the scheme-specific part up to the first "?", so
				// "dialog:loginsuccess?username=x" gives "loginsuccess".
				action = returnURL.getSchemeSpecificPart();
				action = action.substring(0, action.indexOf("?"));

				String username;
				String userAPIKey;
				String userId;
				boolean loginActionSuccess = false;

				SyncInfo curSyncInfo = SyncInfo
						.load(AuthWebViewDialogController.this.getActivity());

				if ("setusernamesuccess".equals(action)
						|| "loginsuccess".equals(action)) {

					username = Utils.getQueryParameter(returnURL, "username");
					userAPIKey = Utils.getQueryParameter(returnURL,
							"user_api_key");
					userId = Utils.getQueryParameter(returnURL, "user_id");

					// Only a login reply carries a SyncUUID; setting a username keeps the stored
					// one.
					if ("loginsuccess".equals(action)) {
						curSyncInfo.syncUUID = Utils.getQueryParameter(
								returnURL, "SyncUUID");
						loginActionSuccess = true;
					}

					// clear old data
					// generate new UUID to replace old one
					curSyncInfo.dbUUID = UUID.randomUUID().toString();
					// SyncInfo is saved before onAuthSuccess runs and before the dialog closes.
					curSyncInfo.syncLastVersion = 0L;
					curSyncInfo
							.save(AuthWebViewDialogController.this.getActivity());

					// process successfully callback
					onAuthSuccess(username, userAPIKey, userId,
							loginActionSuccess);
					
					// close dialog
					dismissDialog(mDialogTag);

				} else {
					// Any other "dialog:" action is treated as an error and thrown from the web
					// view callback.
					throw new UDeliveryException("unknow webview action : " + action);
				}
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The web view becomes visible only when a page finishes loading, replacing the
			// progress bar shown by prepareDialog.
			mWebView.setVisibility(InputWebView.VISIBLE);
			mWebView.requestFocus(View.FOCUS_DOWN);
			mProgressBar.setVisibility(View.GONE);
		}
	};

	private Configuration mConf = Configuration.getInstance();

	public AuthWebViewDialogController(DialogManager manager) {
		super(manager);
	}

	/**
	 * 当处理账户设置/登陆完成时调用。
	 * 
	 * 
	 * @param username
	 *            从服务器返回的username
	 * @param userAPIKey
	 *            从服务器返回的userAPIKey
	 * @param userId
	 *            从服务器返回的userId
	 * @param isLogin
	 *            是否是Login过程
	 */
	public abstract void onAuthSuccess(String username, String userAPIKey,
			String userId, boolean isLogin);

	@Override
	public Dialog prepareDialog(String dialogTag) {
		// The dialog and its views are built once and reused; later calls only change the tag,
		// title and URL.
		if (mDialog == null) {
			mDialog = new Dialog(getActivity());
			mDialog.setContentView(R.layout.webview);

			mDialog.setTitle("Title Place Holder");
			mDialog.setCancelable(true);

			ViewHelper.maximizeDialogWindow(mDialog);

			mWebView = (InputWebView) mDialog.findViewById(R.id.webview);
			mWebView.setWebChromeClient(mWebChromeClient);

			mWebView.setWebViewClient(mWebViewClient);

			mProgressBar = (ProgressBar) mDialog
					.findViewById(R.id.progress_webview);

			mDialog.findViewById(R.id.btn_close).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.btn_close) {
								dismissDialog(mDialogTag);
							}
						}
					});
		}

		mDialogTag = dialogTag;

		StringBuilder urlBuilder = new StringBuilder();
		SyncInfo curSyncInfo = SyncInfo.load(getActivity());

		if (DIALOG_CREATE_ACCOUNT.equals(dialogTag)) {
			urlBuilder.append(mConf.getWebServerUrl()).append(
					"user/set_username");
			mDialog.setTitle(R.string.pref_createAccount);
		} else if (DIALOG_LOGIN.equals(dialogTag)) {
			urlBuilder.append(mConf.getWebServerUrl()).append(
					"user/device_login");
			mDialog.setTitle(R.string.pref_login);
		} else {
			new UDeliveryException("unknow dialog type: " + dialogTag);
		}

		// The SyncInfo values and device model are appended without encoding, and lang is added
		// only when the locale string is non-empty.
		urlBuilder.append("?SyncUUID=").append(curSyncInfo.syncUUID)
				.append("&UDID=").append(curSyncInfo.creatorUDID)
				.append("&DBUUID=").append(curSyncInfo.dbUUID)
				.append("&UserDeviceName=").append(Build.MODEL)
				.append("&URLScheme=").append("gpslog");

		String locale = getString(R.string.app_locale);

		if (!Utils.isEmptyString(locale)) {
			urlBuilder.append("&lang=").append(locale);
		}

		// Each load starts with the progress bar in front and the web view hidden.
		mProgressBar.setVisibility(ProgressBar.VISIBLE);
		mProgressBar.bringToFront();

		mWebView.setVisibility(View.GONE);
		mWebView.loadUrl(urlBuilder.toString());
		mWebView.onCreateInputConnection(null);

		return mDialog;
	}
}
