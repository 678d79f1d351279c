/*
 * Loads a user's UserInfo for a fragment, serving it from a process-wide cache keyed by username
 * when it can and otherwise running a UserInfoExecutor that reports back through the callbacks
 * below. updateUserInfo either hands the cached value to the listener at once, or resets the views
 * and starts the request. onRequestComplete stores the result in mUserInfo and the cache, then
 * passes it to the listener. Progress values 0 and 100 start and stop the controller's
 * indeterminate progress bar, and failures show a toast.
 */
package com.solnobex.services;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solnobex.activity.FragmentController;
import com.solnobex.entity.UserInfo;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;

import java.util.Hashtable;
import java.util.Map;

public class UserInfoGetter implements RequestExecutor.RequestCallback<UserInfo> {

    public interface OnUserInfoRetrieveListener {
        void onUserInfoRetrieve(UserInfo userInfo);
        void resetUserInfoViews();
    }

    /**
     * Shared by every instance and never cleared in this class. Hashtable rejects null keys and
     * values, so a null username or UserInfo throws NullPointerException on get or put.
     */
    private static final Map<String, UserInfo> sUserInfoCache = new Hashtable<String, UserInfo>();

    private OnUserInfoRetrieveListener mOnUserInfoRetrieveListener;
    private FragmentController mFragmentController;
    private String mUsername;
    /**
     * Bound to the main looper and handed out through getMainHandler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private UserInfoExecutor mExecutor;
    private UserInfo mUserInfo;

    public UserInfoGetter(FragmentController fragmentController, OnUserInfoRetrieveListener listener,
                          String username) {
        mFragmentController = fragmentController;
        mOnUserInfoRetrieveListener = listener;
        mUsername = username;
    }

    public void updateUserInfo() {
        // On a cache hit no request is made and mExecutor is not assigned, so a cached entry is
        // served however old it is.
        mUserInfo = sUserInfoCache.get(mUsername);
        if (mUserInfo != null) {
            mOnUserInfoRetrieveListener.onUserInfoRetrieve(mUserInfo);
        } else {
            // The views are reset before the request starts, so they do not show earlier data
            // while it runs.
            mOnUserInfoRetrieveListener.resetUserInfoViews();
            mExecutor = new UserInfoExecutor(mFragmentController.getActivity(), mUsername);
            mExecutor.addRequestCallback(this);
            APIRequestManager.execute(mExecutor);
        }
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void cancel() {
        // mExecutor is assigned only on a cache miss, so after a hit, or before updateUserInfo,
        // null is passed here.
        APIRequestManager.cancel(mExecutor);
    }

    public static UserInfo getCachedUserInfo(String username) {
        return sUserInfoCache.get(username);
    }

    public static void setCachedUserInfo(String username, UserInfo userInfo) {
        sUserInfoCache.put(username, userInfo);
    }

    @Override
    public void updateProgress(Integer... values) {
        // Only the first value is examined; values other than 0 and 100, such as 50, change
        // nothing.
        if (values.length > 0 && values[0] == 0) {
            mFragmentController.startIndeterminateProgressBar();
        } else if (values.length > 0 && values[0] == 100) {
            mFragmentController.stopIndeterminateProgressBar();
        }
    }

    @Override
    public void updateProgressText(String... values) {

    }

    @Override
    public Handler getMainHandler() {
        return mHandler;
    }

    @Override
    public void onRequestComplete(UserInfo result) {
        // A null result is ignored and leaves both mUserInfo and the cache unchanged.
        if (result != null) {
            mUserInfo = result;
            setCachedUserInfo(mUsername, result);
            // Any exception from the listener is caught and dropped; the result is already cached
            // by then.
            try {
                mOnUserInfoRetrieveListener.onUserInfoRetrieve(result);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestCancelled(UserInfo result) {
    }

    @Override
    public void onRequestFailed(UserInfo result, String message) {
        // Only a toast is shown; mUserInfo and the cache keep their earlier values.
        Toast.makeText(mFragmentController.getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
