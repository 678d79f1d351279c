/*
 * Sends a follow or unfollow request for one user as a POST, adding the stored user id, API key
 * and the app's locale string when each is non-empty. execute runs the request synchronously
 * between progress reports of 0 and 100. A success reply that names a cohort id becomes the
 * executor's result, a pair of that id and the friend flag, and triggers a broadcast that makes
 * FeedLoader refresh its cohort feed. cancelRunningTasks aborts the request while it runs.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.solnobex.R;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;

public class FollowUserExecutor extends RequestExecutor<Pair<String, Boolean>> {

    private String mFollowUserId;
    private boolean mFollow;
	public FollowUserExecutor(Context context, String userId, boolean follow) {
		super(context);

        mFollowUserId = userId;
        mFollow = follow;
	}
	
	/**
	 * Kept so cancelRunningTasks can abort the request while it runs. It stays null until execute
	 * runs.
	 */
	private ServerRequest mRequest;
	
	@Override
	protected void cancelRunningTasks() {
		if (mRequest != null) {
            mRequest.abort();
        }
	}
    

    @Override
    protected void execute() {
        updateProgress(0);
        mRequest = new SolnobexAPIRequest(getContext());
        mRequest.httpMethod = "POST";
        mRequest.url += "user/cohorts/follow_user.json";


        mRequest.addArgument("cohort_user_id", mFollowUserId);
        // The server receives the flag as "1" or "0", not as a Java boolean string.
        mRequest.addArgument("follow", mFollow ? "1" : "0");

        // Pass through User Account Info
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        String userId = pref.getString("pref_user_id", null);
        if (!Utils.isEmptyString(userId)) {
            mRequest.addArgument("user_id", userId);
        }

        String apiKey = pref.getString(
                "pref_user_api_key", null);

        if (!Utils.isEmptyString(apiKey)) {
            mRequest.addArgument("user_api_key", apiKey);
        }

        // The locale comes from a string resource, so each translated build sends its own value.
        String locale = getString(R.string.app_locale);
        if (!Utils.isEmptyString(locale)) {
            mRequest.addArgument("lang", locale);
        }

        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        // Failures go to the base class's default handler, so no result or broadcast comes from
        // this class on failure.
        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        mRequest.execute(null);
        updateProgress(100);
    }


    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        
        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive Following User reply from server successfully. Processing reply...");
            SolnobexAPIReply solnobexReply = (SolnobexAPIReply)reply;
            // A reply without a cohort id sets no result and sends no broadcast, even when its
            // status was OK.
            if (!Utils.isEmptyString(solnobexReply.cohortId)) {
                Pair<String, Boolean> replyPair 
                        = new Pair<String,Boolean>(solnobexReply.cohortId, solnobexReply.isFriend);
                setResult(replyPair);

                // Notice Feed Loader to refresh data.
                getContext().sendBroadcast(
                        new Intent("action_follow_successed"));
            }
            Log.d("Processing Following User reply finished!");
        }
    };
}
