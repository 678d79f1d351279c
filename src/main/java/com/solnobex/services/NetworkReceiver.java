/*
 * On each broadcast it receives, starts a sync upload when an active network is available. It
 * skips this when APIRequestManager already holds an executor under the "sync_upload" key, so
 * repeated connectivity broadcasts do not start a second upload.
 */
package com.solnobex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.welrinia.gpslog.service.SyncUploadExecutor;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The active network from ConnectivityManager is checked, whether or not the broadcast
        // carries network info.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the check below
        // treats as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isAvailable()) {
            RequestExecutor executor = APIRequestManager.getExecutor("sync_upload");
            if (executor == null) {
                executor = new SyncUploadExecutor(context);
                APIRequestManager.runAsIdle(executor);
            }
        }
    }
}
