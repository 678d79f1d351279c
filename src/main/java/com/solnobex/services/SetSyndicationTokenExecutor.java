/*
 * Posts a token for a named service to user/set_syndication_token.json, authenticated with the
 * user id and API key stored in the default preferences. No success listener is attached and no
 * result is set, so only failures are reported, through the default failure listener.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerRequest;

public class SetSyndicationTokenExecutor extends RequestExecutor<Void> {

    private String mService;
    private String mToken;
    private ServerRequest mRequest;

    public SetSyndicationTokenExecutor(Context c, String service, String token) {
        super(c);
        mService = service;
        mToken = token;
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
        mRequest.url += "user/set_syndication_token.json";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String user_id = prefs.getString("pref_user_id", null);
        if (!Utils.isEmptyString(user_id))
            mRequest.addArgument("user_id", user_id);

        String userAPIKey = prefs.getString("pref_user_api_key", null);
        if (!Utils.isEmptyString(userAPIKey))
            mRequest.addArgument("user_api_key", userAPIKey);

        // Unlike the credentials, service and token are added without an emptiness check, so they
        // are passed exactly as given to the constructor.
        mRequest.addArgument("service", mService);
        mRequest.addArgument("token", mToken);

        String locale = getString(R.string.app_locale);
        if (!Utils.isEmptyString(locale))
            mRequest.addArgument("lang", locale);

        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        mRequest.execute(null);

        updateProgress(100);
    }
}
