/*
 * Fetches a short link for a spike by its id with a GET to spike/get_link.json and delivers it as
 * the String result. execute builds the request from the stored credentials, the id and the
 * locale. The success listener reads shortLink from the reply and sets it as the result.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;

public class ShortLinkExecutor extends RequestExecutor<String> {

    /**
     * Holds the spikeId passed to the constructor and is sent as the id argument.
     */
    private long mSpikeNum;
    private ServerRequest mRequest;

    public ShortLinkExecutor(Context c, long spikeId) {
        super(c);
        mSpikeNum = spikeId;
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
        mRequest.url += "spike/get_link.json";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String user_id = prefs.getString("pref_user_id", null);
        // Empty or absent stored credentials are left out rather than sent as empty arguments.
        if (!Utils.isEmptyString(user_id))
            mRequest.addArgument("user_id", user_id);

        String userAPIKey = prefs.getString("pref_user_api_key", null);
        if (!Utils.isEmptyString(userAPIKey))
            mRequest.addArgument("user_api_key", userAPIKey);

        // Sent as decimal text, so an id of 42 becomes "42".
        mRequest.addArgument("id", Long.toString(mSpikeNum));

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
            Log.d("Receive Short Link reply from server. Processing reply...");

            // The cast throws ClassCastException if the reply is not a SolnobexAPIReply.
            SolnobexAPIReply solnobexAPIReply = (SolnobexAPIReply) reply;
            // shortLink is passed on as given, including null if the reply had none.
            setResult(solnobexAPIReply.shortLink);
            Log.d("Processing Short Link reply finished!");
        }
    };
}
