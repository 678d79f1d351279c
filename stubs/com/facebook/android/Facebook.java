// Stand-in for the Facebook Android SDK's Facebook session: sign-in completes at once with a made-up token; no network.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    private String mAccessToken;

    public Facebook(String appId) {
    }

    /** Signs in at once: makes a token and hands it to the listener's onComplete. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // The SDK instead calls back only after its sign-in dialog or app finishes.
        mAccessToken = UUID.randomUUID().toString();
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
