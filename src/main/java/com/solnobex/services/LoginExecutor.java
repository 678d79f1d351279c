/*
 * Logs in to the server's api_auth endpoint, either with a username and password or, when either
 * is empty, as a guest identified by the stored sync UUID, the device IMEI code and the device
 * model. execute builds and sends a POST request. On success, the listener stores the returned
 * user details and API key in the default shared preferences, which the other executors in this
 * package read back as user_id and user_api_key. It then updates the stored sync UUID, records the
 * login type on the app Configuration, broadcasts a login action and sets the UserInfo result.
 * mLoginType is written in execute and read by the listener.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.solnobex.entity.UserInfo;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.DeviceHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.SyncInfo;

public class LoginExecutor extends RequestExecutor<UserInfo> {

    /**
     * Both stay null when the context-only constructor is used, which sends execute down the guest
     * branch.
     */
    private String mUsername, mPassword;
    private Configuration.LoginType mLoginType;
    private ServerRequest mRequest;

    public LoginExecutor(Context c, String username, String password) {
        super(c);
        mUsername = username;
        mPassword = password;
    }

    /**
     * Sets no credentials, so execute always performs a guest login.
     */
    public LoginExecutor(Context c) {
        super(c);
    }

    @Override
    protected void cancelRunningTasks() {
        // mRequest is null until execute has built it, so cancelling before then does nothing.
        if (mRequest != null)
            mRequest.abort();
    }

    @Override
    protected void execute() {
        updateProgress(0);

        mRequest = new SolnobexAPIRequest(getContext());
        // POST puts the arguments, the password among them, in the body, not the query string.
        mRequest.httpMethod = "POST";
        mRequest.url += "api_auth";

        // Both values must be non-empty; a username "a" with an empty password still takes the
        // guest branch.
        if (!Utils.isEmptyString(mUsername) &&
                !Utils.isEmptyString(mPassword)) {
            mRequest.addArgument("username", mUsername);
            mRequest.addArgument("password", mPassword);
            // The success listener reads this to set pref_as_guest and the app-wide login type.
            mLoginType = Configuration.LoginType.User;
        } else {
            // use the guest login
            SyncInfo syncInfo = SyncInfo.load(getContext());
            mRequest.addArgument("sync_uuid", syncInfo.syncUUID);
            mRequest.addArgument("device_udid", DeviceHelper.getIMEICode(getContext()));
            mRequest.addArgument("device_name", Build.MODEL);
            mLoginType = Configuration.LoginType.Guest;
        }

        String locale = getString(R.string.app_locale);
        if(!Utils.isEmptyString(locale))
            mRequest.addArgument("lang", locale);

        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        mRequest.execute(null);

        try {
            Thread.sleep(500, 0); // pause briefly before reporting completion
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        updateProgress(100);
    }

    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive Login reply from server. Processing reply...");

            // The cast relies on the reply being a SolnobexAPIReply; any other type throws
            // ClassCastException.
            SolnobexAPIReply solnobexAPIReply = (SolnobexAPIReply) reply;

            // These four keys are the ones the other executors read back to authenticate their
            // requests.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("pref_username", solnobexAPIReply.userInfo.username);
            editor.putString("pref_user_id", solnobexAPIReply.userInfo.id);
            editor.putString("pref_real_name", solnobexAPIReply.userInfo.realName);
            editor.putString("pref_user_api_key", solnobexAPIReply.userAPIKey);

            // A user login clears the flag that an earlier guest login set.
            editor.putBoolean("pref_as_guest", mLoginType == Configuration.LoginType.Guest);

            // commit writes synchronously, so the stored values are in place before the login
            // broadcast below is sent.
            editor.commit();

            // The local sync UUID is replaced only when the server sent a non-empty one; otherwise
            // the existing one is kept.
            if (!Utils.isEmptyString(solnobexAPIReply.userInfo.syncUUID)) {
                SyncInfo syncInfo = SyncInfo.load(getContext());
                syncInfo.syncUUID = solnobexAPIReply.userInfo.syncUUID;
                syncInfo.save(getContext());
            }

            ((com.solnobex.Configuration) com.solnobex.Configuration.getInstance()).loginType = mLoginType;

            // Sent only after preferences and the configuration are updated, so receivers see the
            // new login state.
            getContext().sendBroadcast(new Intent("com.solnobex.action_login"));

            // Setting the result comes last, after every side effect of the login is done.
            setResult(solnobexAPIReply.userInfo);
            Log.d("Processing Login reply finished!");
        }
    };
}
