/*
 * Uploads one log entry to the server as a single-spike request, optionally sharing it, then
 * uploads each image the server reports missing, and reports progress throughout. Each request
 * runs with this object as its progress monitor. Replies pass through the success listener, which
 * updates the local entry, records the missing-image list, adjusts sync statistics and keeps the
 * result dialog. execute then reads what those handlers left behind: the missing-image list drives
 * the image loop, and in asynchronous mode the accepted LocalMod decides whether the entry's local
 * change marker is cleared and completion is broadcast.
 */
package com.welrinia.gpslog.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.Attachment;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.sql.SQLHelper;
import com.cybemex.common.util.sql.WhereClause;
import com.cybemex.common.view.ProgressMonitor;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.ImageMeta;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import java.io.File;
import java.util.List;

/**
 * Its Long result is the shared entry's serverNum, set only when the reply carries that entry and
 * a matching local row exists.
 */
public class ShareSpikeExecutor extends RequestExecutor<Long> implements ProgressMonitor {

    /**
     * Prefixed to the entry UUID to form the executor id, so getExecutor can find the running
     * upload for one entry.
     */
    public static final String EXECUTOR_ID_PREFIX = "share_spike_";

    /**
     * Each reply overwrites this, image-upload replies included, so after execute it holds the
     * last reply's dialog, which may be null.
     */
    public GPSLogServerReply.DialogContent dialogContent;

    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {

        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive reply from server successfully. Processing reply...");

            // The handlers run in a fixed order: version data first, because it may set the
            // Cancelled state that the image loop in execute checks.
            if (reply instanceof GPSLogServerReply) {
                GPSLogServerReply serverReply = (GPSLogServerReply) reply;
                processServerVersionData(serverReply);
                processImportedLogEntries(serverReply);
                processUploadImages(serverReply);
                processMissingImageMeta(serverReply);
                processResultDialog(serverReply);
            } else {
                throw new UDeliveryException("Unsupport Reply parsing :: " + reply.getClass());
            }

            Log.d("Processing ServerReply finished!");
        }
    };

    private ServerRequest.OnRequestFailedListener mRequestFailedListener = new DefaultOnRequestFailedListener();

    private Configuration mConf = Configuration.getInstance();

    /**
     * Row id of the entry to upload; it is also reloaded by this id after the uploads.
     */
    private long mLogEntryId;
    private boolean mShare;

    /**
     * In asynchronous mode the LocalMod marker is cleared only after every upload, and progress is
     * reported as one combined percentage.
     */
    private boolean mAsyncUpload;

    /**
     * The request currently running, replaced for each image upload so cancelRunningTasks aborts
     * whichever one is active.
     */
    private ServerRequest mRequest;

    private int mUploadedImagesCount;

    private List<ImageMeta> mMissingImages;

    /**
     * Overall progress out of 100: 10 once the image stage starts, plus one share per uploaded
     * image, and 100 on completion.
     */
    private int mStageProgress = 0;
    private int mTransferProgress = 0;
    /**
     * Starts at 1 so the division in publishProgress has a non-zero divisor before any transfer is
     * reported.
     */
    private int mTransferProgressMax = 1;
    private int mStageProgressFactor = 1;
    private String mStageText;
    private String mProgressText;

    public boolean isDeletedAfterSync;

    public boolean isUpdatedAfterSync;

    /**
     * LocalMod value echoed by the server in asynchronous mode; 0 means completion may be reported
     * and -1 means it has been reported.
     */
    private long mServerAcceptedLocalMod;

    public ShareSpikeExecutor(Context context, long entryId, String entryUUID, boolean share) {
        super(context);

        mLogEntryId = entryId;
        mShare = share;

        setId(EXECUTOR_ID_PREFIX + entryUUID);
    }

    public void setAsyncUpload(boolean async) {
        mAsyncUpload = async;
    }

    @Override
    protected void onAddCallback(RequestCallback<Long> callback) {
        publishProgress();
    }

    protected void publishProgress() {
        if (!mAsyncUpload) {
            updateProgress(mStageProgress, mTransferProgressMax, mTransferProgress);
        } else {
            // Combines stage and transfer progress: with stage 10, factor 30, transfer 50 of 100,
            // this reports 10 + 50*30/100 = 25.
            updateProgress(mStageProgress + mTransferProgress * mStageProgressFactor / mTransferProgressMax);
        }
        updateProgressText(mStageText, mProgressText);
    }


    @Override
    protected void cancelRunningTasks() {
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    public static ShareSpikeExecutor getExecutor(String uuid) {
        return (ShareSpikeExecutor) APIRequestManager.getExecutor(EXECUTOR_ID_PREFIX + uuid);
    }

    @Override
    public void execute() {
        mStageText = getString(R.string.label_shareToSolnobex);
        mProgressText = getString(R.string.msg_uploading);
        publishProgress();

        // The final true is passed to the request builder as its last argument.
        mRequest = GPSLogSyncServerRequestBuilder.buildUploadSingleSpikesRequest(getContext(), mLogEntryId, mShare, true);
        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(mRequestFailedListener);
        mRequest.execute(this);

        // mMissingImages is read right after the request call and is set only by
        // processMissingImageMeta inside the success listener.
        if (!Utils.isEmptyCollection(mMissingImages)) {
            mStageProgress = 10;
            // Splits the remaining 90 percent among the images, for example 3 images give
            // round(90/3) = 30 each, ending at 10 + 3*30 = 100.
            mStageProgressFactor = Math.round((float) 90 / mMissingImages.size());
            publishProgress();
            for (ImageMeta meta : mMissingImages) {
                // A version conflict in a reply or a cancel stops the remaining image uploads.
                if (getState() == State.Error || getState() == State.Cancelled) {
                    return;
                }
                // The counter moves even when no attachment can be built, so the text shows the
                // position in the list rather than the number sent.
                mUploadedImagesCount++;
                mProgressText = getString(R.string.msg_stage4, mUploadedImagesCount + "/" + mMissingImages.size());
                publishProgress();
                Attachment attachment = LogEntry.getExportedImageAttachment(getContext(), meta.entryUUID, meta.fileName, true);
                if (attachment != null) {
                    mRequest = GPSLogSyncServerRequestBuilder.buildUploadImageRequest(getContext(), meta.entryUUID, attachment);
                    mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
                    mRequest.setOnRequestFailedListener(mRequestFailedListener);
                    mRequest.execute(this);
                    mStageProgress += mStageProgressFactor;
                    publishProgress();
                }
            }
        }

        if (mAsyncUpload && getState() != State.Error && getState() != State.Cancelled) {
            LogEntry savedLogEntry = LogEntry.getLogEntryByID(getContext(), mLogEntryId);
            // Compares at second precision, as the server's copy does; a later local edit leaves
            // the marker set so the entry is uploaded again.
            if (Utils.getTimeWithoutMillisecond(savedLogEntry.localMod) == mServerAcceptedLocalMod) {
                mServerAcceptedLocalMod = 0;
                ContentValues cv = new ContentValues();
                cv.put("LocalMod", 0);
                WhereClause where = new WhereClause("EntryUUID = ?");

                getContext().getContentResolver().update(mConf.getLogEntryUri(), cv, where.toString(),
                        new String[] { savedLogEntry.entryUUID });
                // The images are moved to the cache only after the server accepted this exact
                // version of the entry.
                savedLogEntry.moveImageFilesToCache();
            }
        }

        // In synchronous mode this value stays at its initial 0, so this block runs; in
        // asynchronous mode it runs only after the marker was cleared above.
        if (mServerAcceptedLocalMod == 0) {
            mStageProgress = 100;
            publishProgress();
            if (getState() != State.Error && getState() != State.Cancelled) {
                getContext().sendBroadcast(new Intent(IntentConstants.INTENT_ACTION_UPLOAD_COMPLETE));
            }
            // Marks completion as handled.
            mServerAcceptedLocalMod = -1;
        }

        RequestExecutor<?> syncUploadExecutor = APIRequestManager.getExecutor(SyncUploadExecutor.EXECUTOR_ID);
        // Starts a general background sync upload only when none is registered, so this upload
        // never starts a second one.
        if (syncUploadExecutor == null) {
            SyncUploadExecutor executor = new SyncUploadExecutor(getContext());
            APIRequestManager.runAsIdle(executor);
        }
    }

    @Override
    public void setText(String newText) {
    }

    @Override
    public void setProgress(int total, int current) {
        mTransferProgressMax = total;
        mTransferProgress = current;
        publishProgress();
    }

    private void processServerVersionData(GPSLogServerReply reply) {
        if (!Utils.isEmptyCollection(reply.serverVersionDatas)) {
            for (GPSLogServerReply.ServerVersionData data : reply.serverVersionDatas) {
                Log.i("Updaing LogEntry ServerVersion with UUID Id = " + data.uuid);

                LogEntry entry = LogEntry.getLogEntryByUUID(getContext(), data.uuid);
                if (entry == null) {
                    Log.w("unknow LogEntry with UUID = " + data.uuid + " from ServerUpdate message.");
                    continue;
                }

                // A non-zero local LocalMod that differs from the one the server received means
                // the entry was edited while uploading, so the whole upload is cancelled.
                if (data.localMod != 0 && entry.localMod != 0 && Utils.getTimeWithoutMillisecond(entry.localMod) != data.localMod) {
                    Log.i("LogEntry %s is modified during upload process. Skip this upload process.", data.uuid);
                    setState(State.Cancelled);
                    continue;
                }

                // Asynchronous mode only records the accepted value, leaving the row marked until
                // execute confirms it is unchanged; otherwise the marker is cleared in the write
                // below.
                if (mAsyncUpload) {
                    mServerAcceptedLocalMod = data.localMod;
                } else {
                    entry.localMod = 0;
                }

                // For a deleted entry nothing is written, so in synchronous mode its LocalMod is
                // not cleared here either.
                if (!data.deleted) {
                    entry.serverVersion = data.serverVersion;

                    ContentValues cv = entry.buildContentValuesForGlobal();
                    WhereClause where = new WhereClause("EntryUUID = ?");
                    getContext().getContentResolver().update(mConf.getLogEntryUri(), cv, where.toString(),
                            new String[] { data.uuid });
                }
            }

            Log.d(String.format("Upload %s LogEntries successfully!", reply.serverVersionDatas.size()));
        }
    }

    private void processImportedLogEntries(GPSLogServerReply reply) {
        if (reply.sharedLogEntry != null) {
            Log.d("Received Latest Shared LogEntry with UUID = %s", reply.sharedLogEntry);
            LogEntry sharedLogEntry = reply.sharedLogEntry;
            LogEntry existedLogEntry = LogEntry.getLogEntryByUUID(getContext(), sharedLogEntry.entryUUID);

            if (existedLogEntry == null) {
                Log.w("Cannot find ACK LogEntry. Exit...");
                return;
            }

            WhereClause where = new WhereClause("EntryUUID = ?");
            String[] whereArgs = new String[] { sharedLogEntry.entryUUID };
            if (!sharedLogEntry.isDeleted()) {
                // copy fields did not synced to server.
                Log.i("Update existed LogEntry with UUID = " + sharedLogEntry.entryUUID);
                // The server's copy replaces the row, so the fields it lacks (primary key,
                // creation and last update times) are taken from the local row.
                sharedLogEntry.primaryKey = existedLogEntry.primaryKey;
                sharedLogEntry.creationDate = existedLogEntry.creationDate;
                sharedLogEntry.lastUpdateTime = existedLogEntry.lastUpdateTime;
                sharedLogEntry.localMod = 0;
                existedLogEntry.localMod = 0;
                existedLogEntry.serverVersion = sharedLogEntry.serverVersion;
                // Aligning the local copy with the server's version and, when sharing, its data
                // fields means the comparison below reports only other differences.
                if (mShare) {
                    existedLogEntry.setDataFields(sharedLogEntry.getDataFields());
                }
                isUpdatedAfterSync = !sharedLogEntry.equals(existedLogEntry);
                ContentValues cv = sharedLogEntry.buildContentValuesForGlobal();
                getContext().getContentResolver().update(mConf.getLogEntryUri(), cv, where.toString(), whereArgs);
            } else {
                Log.i("Delete existed LogEntry with UUID = " + sharedLogEntry.entryUUID);
                // An empty deletion date falls back to the current time so the server-side delete
                // always carries a timestamp.
                long deletionTime = Utils.isEmptyDate(sharedLogEntry.deletionTime) ? System.currentTimeMillis()
                        : sharedLogEntry.deletionTime.getTime();
                getContext().getContentResolver().delete(
                        SQLHelper.appendByServer(mConf.getLogEntryUri(),
                                Long.toString(deletionTime)), where.toString(), whereArgs);
                isDeletedAfterSync = true;
            }
            setResult(sharedLogEntry.serverNum);
            Log.i("Update Shared LogEntry from server successfully!");
        }
    }

    private void processMissingImageMeta(GPSLogServerReply reply) {
        if (!Utils.isEmptyCollection(reply.missingImages)) {
            // Only the first non-empty list is kept, so image-upload replies during the loop do
            // not change the list whose size the progress text and factor use.
            if (Utils.isEmptyCollection(mMissingImages)) {
                mMissingImages = reply.missingImages;
            }
        }

        // An empty but present list resets the still-missing count to 0; a missing list leaves the
        // stored count as it was.
        if (reply.missingImages != null) {
            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.stillMissingImagesCount = reply.missingImages.size();
            syncInfo.save(getContext());
        }
    }

    private void processUploadImages(GPSLogServerReply reply) {
        // Only replies to an image upload are handled; each one lowers the stored still-missing
        // count by one.
        if (GPSLogSyncServerRequestBuilder.checkRequestType(reply, GPSLogSyncServerRequestBuilder.SYNC_REQUEST_UPLOADIMAGE)) {
            Log.d("Upload image file " + reply.request.arguments.get("Filename") + "successfully.");

            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.stillMissingImagesCount--;
            syncInfo.save(getContext());

            // move the uploaded file from the home dir to the cache dir
            File uploadedImageFile = reply.request.attachments.get(0).file;
            if (mConf.shouldMovePhotoToCacheAfterSync()) {
                // Only files lying directly in the home directory are moved; files elsewhere stay
                // where they are.
                if (uploadedImageFile.getParentFile().equals(mConf.getHomeDir())) {
                    uploadedImageFile.renameTo(new File(mConf.getCacheDir(), uploadedImageFile.getName()));
                }
            }
        }
    }

    private void processResultDialog(GPSLogServerReply reply) {

       this.dialogContent = reply.resultDialog;
    }
}
