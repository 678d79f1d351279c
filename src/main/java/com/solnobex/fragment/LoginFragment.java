/*
 * Shows the login screen and turns its input into login requests, handling their results.
 * Username/password login and guest login both go through LoginExecutor, with this fragment as the
 * request callback. Sign-up opens a web-view auth dialog that stores the returned credentials in
 * default shared preferences. The forgot-password button opens a browser on a URL built from the
 * API server address and the app locale. A successful login or sign-up clears the form and
 * navigates back through the fragment controller.
 */
package com.solnobex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.activity.FragmentController;
import com.solnobex.entity.UserInfo;
import com.solnobex.services.LoginExecutor;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.activity.UtilsDialogController;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.IntentHelper;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.welrinia.gpslog.util.AuthWebViewDialogController;

/**
 * Acts as the callback for every LoginExecutor it starts, for both guest and credential login.
 */
public class LoginFragment extends BaseSolnobexFragment implements RequestExecutor.RequestCallback<UserInfo> {
    private Configuration mConf;
    private SharedPreferences mPref;
    private InputMethodManager mInputMethodManager;

    /**
     * Returned from getMainHandler, so the executor receives a handler bound to the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private UtilsDialogController mUtilsDialogController;
    private AuthDialogController mAuthDialog;

    public LoginFragment(FragmentController fragmentController) {
        super(fragmentController);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConf = Configuration.getInstance();
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both dialog controllers wrap mDialogManager, so they are built after super.onCreate.
        mUtilsDialogController = new UtilsDialogController(mDialogManager);
        mAuthDialog = new AuthDialogController(mDialogManager);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.login);

        // All four buttons share one click listener, which branches on the view id.
        findViewById(R.id.btn_signup).setOnClickListener(mClickListener);
        findViewById(R.id.btn_tryAsGuest).setOnClickListener(mClickListener);
        findViewById(R.id.btn_login).setOnClickListener(mClickListener);
        findViewById(R.id.btn_forgotPassword).setOnClickListener(mClickListener);

        ((EditText) findViewById(R.id.input_username)).setOnEditorActionListener(mKeyInputListener);
        ((EditText) findViewById(R.id.input_password)).setOnEditorActionListener(mKeyInputListener);

        return mContainer;
    }

    private void hideKeyboard() {
        // Hiding uses the window token of the focused view; with no focused view, nothing is
        // hidden.
        final View focusView = getActivity().getWindow().getCurrentFocus();
        if (focusView != null) {
            mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardShown, int rootViewVisibleWidth, int rootViewVisibleHeight) {
        // While the soft keyboard is shown, the tab bar, the alternate login options and the
        // forgot-password button are hidden to leave room for the form.
        getFragmentController().showTabBar(!isKeyboardShown);
        findViewById(R.id.group_login_options).setVisibility(isKeyboardShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_forgotPassword).setVisibility(isKeyboardShown ? View.GONE : View.VISIBLE);
    }

    // --------------------------------------------------------------------------------------------
    // == Callback
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_signup) {
                // Sign-up runs in the auth web-view dialog, and its result arrives in
                // AuthDialogController.onAuthSuccess, not in this fragment's request callbacks.
                mAuthDialog.showDialog("dialog_create_account");
            } else if (v.getId() == R.id.btn_tryAsGuest) {
                // A LoginExecutor built without credentials performs the guest login; its result
                // still arrives in onRequestComplete.
                LoginExecutor executor = new LoginExecutor(getActivity());
                executor.addRequestCallback(LoginFragment.this);
                APIRequestManager.execute(executor);
            } else if (v.getId() == R.id.btn_login) {
                // Input is read from the current fragment view and then checked in login.
                String username = ViewHelper.getViewText(R.id.input_username, getView());
                String password = ViewHelper.getViewText(R.id.input_password, getView());
                login(username, password);
            } else if (v.getId() == R.id.btn_forgotPassword) {
                // With app_locale set to "ja", the URL becomes the server URL followed by
                // "forget_password?lang=ja"; with an empty locale, no query is added.
                StringBuilder url = new StringBuilder(mConf.getAPIServerUrl());
                url.append("forget_password");
                String lang = getString(R.string.app_locale);
                if (!Utils.isEmptyString(lang)) {
                    url.append("?lang=").append(lang);
                }
                Intent intent = IntentHelper.getBrowserIntent(url.toString());
                // Opens the browser with the task-on-home flag set.
                intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
            }
            // Runs after every click, whichever button was pressed.
            hideKeyboard();
        }
    };

    private TextView.OnEditorActionListener mKeyInputListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the GO action submits; returning false leaves any further handling of the
            // action to the system.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                String username = ViewHelper.getViewText(R.id.input_username, getView());
                String password = ViewHelper.getViewText(R.id.input_password, getView());
                login(username, password);
            }
            return false;
        }
    };

    public void login(String username, String password) {
        // Username is checked first, so when both fields are empty only the username alert appears
        // and no request is sent.
        if (Utils.isEmptyString(username)) {
            mUtilsDialogController.showAlertDialog(getString(R.string.msg_invalidUsername));
        } else if (Utils.isEmptyString(password)) {
            mUtilsDialogController.showAlertDialog(getString(R.string.msg_invalidPassword));
        } else {
            LoginExecutor executor = new LoginExecutor(getActivity(), username, password);
            executor.addRequestCallback(this);
            APIRequestManager.execute(executor);
        }
    }

    @Override
    public void updateProgress(Integer... value) {
        // Skips dialog updates once the fragment is detached; only 0 and 100 change the progress
        // dialog.
        if (!isDetached()) {
            if (value.length > 0 && value[0] == 0) {
                mUtilsDialogController.showProgressDialog(getString(R.string.msg_loggingIn));
            } else if (value.length > 0 && value[0] == 100) {
                mUtilsDialogController.dismissProgressDialog();
            }
        }
    }

    @Override
    public void updateProgressText(String... text) {
        // No op.
    }

    @Override
    public void onRequestComplete(UserInfo result) {
        // A null result, or a detached fragment, leaves the form as it is and stays on this
        // screen.
        if (result != null && !isDetached()) {
            ViewHelper.setViewText(R.id.input_username, getView(), "");
            ViewHelper.setViewText(R.id.input_password, getView(), "");
            hideKeyboard();
            // The welcome-back toast appears only for the User login type, so a guest login
            // navigates back without it.
            if (mConf.loginType == com.welrinia.gpslog.common.Configuration.LoginType.User) {
                ViewHelper.showToast(getActivity(), getString(R.string.msg_welcomeBack, result.username));
            }
            getFragmentController().goBack();
        }
    }

    @Override
    public void onRequestCancelled(UserInfo result) {
        // No op.
    }

    @Override
    public void onRequestFailed(UserInfo result, String reason) {
        // The server's reason is shown as an alert, without the detached check used by the other
        // callbacks.
        mUtilsDialogController.showAlertDialog(reason);
    }

    @Override
    public Handler getMainHandler() {
        return mHandler;
    }

    /**
     * Receives sign-up and sign-in results from the web-view flow and saves them as the logged-in
     * user.
     */
    private class AuthDialogController extends AuthWebViewDialogController {
        public AuthDialogController(DialogManager dialogManager) {
            super(dialogManager);
        }

        @Override
        public void onAuthSuccess(String username, String userAPIKey, String userId, boolean isExist) {
            // Username, API key and user id are written together, and commit writes them
            // synchronously before the login type switches to User.
            SharedPreferences.Editor edit = mPref.edit();
            edit.putString("pref_username", username);
            edit.putString("pref_user_api_key", userAPIKey);
            edit.putString("pref_user_id", userId);
            edit.commit();
            mConf.loginType = com.welrinia.gpslog.common.Configuration.LoginType.User;

            // isExist picks the greeting: an existing account gets welcome-back and a new one gets
            // the sign-up success message, both formatted with the username.
            int msgRes = isExist ? R.string.msg_welcomeBack : R.string.msg_signSuccess;
            ViewHelper.showToast(getActivity(), getString(msgRes, username));

            getFragmentController().goBack();
        }
    }
}
