/*
 * Fetches a user's profile with a GET to <username>/info.json and delivers it as the UserInfo
 * result. When the reply carries no user info, it sets an error message and the Error state
 * instead of a result. When the username matches the logged-in pref_username, the returned
 * UserInfo is also saved locally before it is delivered.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.solnobex.entity.UserInfo;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;

public class UserInfoExecutor extends RequestExecutor<UserInfo> {

    /**
     * Used both in the URL path and in the comparison with pref_username, so it must be non-null;
     * a null value would throw NullPointerException at the equals call.
     */
    private String mUsername;
    private ServerRequest mRequest;

    public UserInfoExecutor(Context c, String username) {
        super(c);
        mUsername = username;
    }

    @Override
    protected void cancelRunningTasks() {
        if (mRequest != null)
            mRequest.abort();
    }

    @Override
    protected void execute() {
        updateProgress(0);

        mRequest = new SolnobexAPIRequest(getContext());
        mRequest.httpMethod = "GET";
        // A username "ann" gives "ann/info.json", appended to the base url.
        mRequest.url += String.format("%s/info.json", mUsername);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String user_id = prefs.getString("pref_user_id", null);
        if (!Utils.isEmptyString(user_id))
            mRequest.addArgument("user_id", user_id);

        String userAPIKey = prefs.getString("pref_user_api_key", null);
        if (!Utils.isEmptyString(userAPIKey))
            mRequest.addArgument("user_api_key", userAPIKey);

        String locale = getString(R.string.app_locale);
        if(!Utils.isEmptyString(locale))
            mRequest.addArgument("lang", locale);

        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        mRequest.execute(null);

        updateProgress(100);
    }

    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive UserInfo reply from server. Processing reply...");

            SolnobexAPIReply solnobexAPIReply = (SolnobexAPIReply) reply;
            UserInfo userInfo = solnobexAPIReply.userInfo;
            // A reply without user info ends the executor in Error, and no result is set.
            if (userInfo == null) {
                setErrorMsg("Failed to get UserInfo for " + mUsername);
                Log.e(getErrorMsg());
                setState(State.Error);
            } else {
                // if this is the currently logged in user save this
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The "" default means that with no stored login, any non-empty requested username
                // fails the comparison, so nothing is saved.
                String curUsername = prefs.getString("pref_username", "");
                // Only the logged-in user's own record is saved locally; other users' records are
                // only returned.
                if (mUsername.equals(curUsername))
                    userInfo.save();

                setResult(userInfo);
                Log.d("Processing UserInfo reply finished!");
            }
        }
    };
}
