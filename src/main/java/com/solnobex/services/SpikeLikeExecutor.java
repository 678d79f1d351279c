/*
 * Likes or unlikes a log entry with a POST to a path built from the entry owner's username and the
 * entry's server number. On success, it reports the requested state back as the Boolean result.
 * The request carries the stored user id, API key and locale when present.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.entity.LogEntry;

public class SpikeLikeExecutor extends RequestExecutor<Boolean> {

    private LogEntry mLogEntry;
    /**
     * Boxed, and unboxed by the if in execute, so a null value throws NullPointerException there.
     */
    private Boolean mLike;
    private ServerRequest mRequest;

    public SpikeLikeExecutor(Context c, LogEntry logEntry, Boolean like) {
        super(c);
        mLogEntry = logEntry;
        mLike = like;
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
        mRequest.httpMethod = "POST";
        String url;
        if (mLike) {
            // For username "ann" and serverNum 7 this yields "ann/spike/7/like.json", which is
            // appended to the base url.
            url = "%s/spike/%s/like.json";
        } else {
            url = "%s/spike/%s/unlike.json";
        }
        // %s formats each value with its toString, so a null username gives "null" in the path.
        mRequest.url += String.format(url, mLogEntry.username, mLogEntry.serverNum);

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
            // The result is the state that was requested, not a value read from the reply: true
            // after a like, false after an unlike.
            setResult(mLike);
        }
    };
}
