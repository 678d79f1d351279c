/*
 * Sends a POST to user/cohorts/set_friend_status.json that sets whether a cohort is a friend. It
 * authenticates with the user id and API key that the login stored in the default preferences. No
 * success listener is attached and setResult is not called here, so only failures are reported,
 * through the default failure listener.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerRequest;

public class MarkAsFriendExecutor extends RequestExecutor<Void> {

    private String mCohortId;
    private boolean mIsFriend;
    private ServerRequest mRequest;

    public MarkAsFriendExecutor(Context c, String cohortId, boolean isFriend) {
        super(c);
        mCohortId = cohortId;
        mIsFriend = isFriend;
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
        mRequest.url += "user/cohorts/set_friend_status.json";

        mRequest.addArgument("cohort_id", mCohortId);
        // The boolean is sent as text, so true becomes is_friend=1 and false becomes is_friend=0.
        mRequest.addArgument("is_friend", mIsFriend ? "1" : "0");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing or empty stored id or key is left out of the request rather than sent empty.
        String user_id = prefs.getString("pref_user_id", null);
        if (!Utils.isEmptyString(user_id))
            mRequest.addArgument("user_id", user_id);

        String userAPIKey = prefs.getString("pref_user_api_key", null);
        if (!Utils.isEmptyString(userAPIKey))
            mRequest.addArgument("user_api_key", userAPIKey);

        String locale = getString(R.string.app_locale);
        if (!Utils.isEmptyString(locale))
            mRequest.addArgument("lang", locale);

        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        mRequest.execute(null);

        updateProgress(100);
    }
}
