/*
 * Uploads a single log entry to obtain a short link: execute sends one upload request, and the
 * success listener writes the returned server version onto the local entry found by UUID, then
 * publishes the short link as the result. A reply without version data, or one naming an unknown
 * UUID, sets the Error state and a message instead of a result.
 */
package com.welrinia.gpslog.service;

import android.content.ContentValues;
import android.content.Context;

import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.sql.WhereClause;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.LogEntry;

public class SyncForShortLinkExecutor extends RequestExecutor<String> {
    /**
     * Combined with the entry's UUID in the constructor, this gives each entry its own executor
     * id.
     */
    public static final String EXECUTOR_ID_PREFIX = "sync_for_short_link_";
    private long mLogEntryId;
    private ServerRequest mRequest;
    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        public void onSuccess(ServerReply reply) {
            Log.d("Receive Short Link reply from server. Processing reply...");

            Configuration conf = Configuration.getInstance();
            GPSLogServerReply serverReply = (GPSLogServerReply) reply;

            // Only the first version record is used, since one entry was uploaded.
            if (Utils.isEmptyCollection(serverReply.serverVersionDatas)) {
                Log.e("Upload spike failed, cannot retrieve ServerVersionData.");
                setState(State.Error);
                setErrorMsg(getContext().getString(R.string.error_server_replyError));
            } else {
                GPSLogServerReply.ServerVersionData data = serverReply.serverVersionDatas.get(0);

                Log.i("Updaing LogEntry ServerVersion with UUID Id = " + data.uuid);

                LogEntry localEntry = LogEntry.getLogEntryByUUID(getContext(), data.uuid);
                if (localEntry == null) {
                    Log.e("unknow LogEntry with UUID = " + data.uuid + " from ServerUpdate message.");
                    setState(State.Error);
                    setErrorMsg(getContext().getString(R.string.error_unknown));
                } else {

                    // Only serverVersion is updated; localMod is left as it was, unlike the full
                    // sync.
                    localEntry.serverVersion = data.serverVersion;
                    ContentValues values = localEntry.buildContentValuesForGlobal();
                    // quotes in the UUID are doubled so it stays inside the SQL literal
                    WhereClause where = new WhereClause("EntryUUID = '" + String.valueOf(data.uuid).replace("'", "''") + "'");

                    getContext().getContentResolver().update(conf.getLogEntryUri(), values, where.toString(), null);

                    Log.d(String.format("Upload %s LogEntries successfully!", serverReply.serverVersionDatas.size()));

                    setResult(serverReply.shortLink);

                    Log.d("Processing Short Link reply finished!");
                }
            }
        }
    };

    public SyncForShortLinkExecutor(Context context, long logEntryId, String localUUID) {
        super(context);
        mLogEntryId = logEntryId;
        setId(EXECUTOR_ID_PREFIX + localUUID);
    }

    protected void execute() {
        updateProgress(0);

        mRequest = GPSLogSyncServerRequestBuilder.buildUploadSingleSpikesRequest(getContext(), mLogEntryId, false, true);
        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());
        // No progress monitor is passed, so progress jumps from 0 straight to 100 once the request
        // returns.
        mRequest.execute(null);

        updateProgress(100);
    }

    /**
     * Aborts the single upload if it is still running.
     */
    protected void cancelRunningTasks() {
        if (mRequest != null) {
            mRequest.abort();
        }
    }
}
