/*
 * Runs a background sync upload in three stages. First it pushes locally modified log entries.
 * Next it asks the server which image files it still lacks. Last it uploads each of those images,
 * publishing stage and transfer progress as it goes. Every request runs with this object as its
 * progress monitor and shares one success listener, which sends each reply through the
 * server-version, sync-info, uploaded-image and missing-image handlers; these update the log-entry
 * content provider and the stored SyncInfo. Later stages check the executor state, so an Error or
 * Cancelled state stops the run before the completion broadcast.
 */
package com.welrinia.gpslog.service;

import android.content.Context;
import android.content.Intent;

import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.NetworkHelper;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.Attachment;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.sql.WhereClause;
import com.cybemex.common.view.ProgressMonitor;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.ImageMeta;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SyncUploadExecutor extends RequestExecutor<Long> implements
        ProgressMonitor {

    public final static String EXECUTOR_ID = "sync_upload";

    private Configuration mConf = Configuration.getInstance();

    /**
     * Coarse stage percentage, set to 10, 30 and then 100 as stages end; the two transfer fields
     * come from setProgress.
     */
    private int mStageProgress = 0;
    private int mTransferProgress = 0;
    private int mTransferProgressMax = 0;

    /**
     * Holds the first non-empty missing-image list from a reply; later replies do not replace it
     * while it still has items.
     */
    private List<ImageMeta> mMissingImages;

    /**
     * When true and Wi-Fi is not available, execute returns before loading SyncInfo or sending any
     * request.
     */
    public boolean wifiOnly = true;

    /**
     * Numbers the image being uploaded in the "n/total" progress text.
     */
    private int mUploadedImagesCount;
    private String mStageText;
    private String mProgressText;

    private ServerRequest mRequest;

    /**
     * Shared by every request of a run, so each reply type goes through all four handlers; each
     * handler acts only on the parts of the reply it recognises.
     */
    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {

        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive reply from server successfully. Processing reply...");

            if (reply instanceof GPSLogServerReply) {
                GPSLogServerReply serverReply = (GPSLogServerReply) reply;

                // process ServerVersionData
                processServerVersionData(serverReply);

                // process sync data
                processSyncInfo(serverReply);

                // process upload image
                processUploadImages(serverReply);

                // process missing ImageMetas
                processMissingImageMeta(serverReply);
            }

            Log.d("Processing ServerReply finished!");
        }
    };

    private ServerRequest.OnRequestFailedListener mRequestFailedListener = new RequestExecutor.DefaultOnRequestFailedListener();

    public SyncUploadExecutor(Context context) {
        super(context);

        setId(EXECUTOR_ID);
    }

    @Override
    protected void onAddCallback(RequestCallback<Long> callback) {
        // A newly added callback receives the current stage, transfer numbers and texts at once
        // instead of waiting for the next change.
        publishProgress();
    }

    @Override
    protected void cancelRunningTasks() {
        // mRequest holds only the most recently built request, so only that one is aborted.
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    protected void publishProgress() {
        updateProgress(mStageProgress, mTransferProgressMax,
                mTransferProgress);
        updateProgressText(mStageText, mProgressText);
    }

    @Override
    public void execute() {
        if (wifiOnly && !NetworkHelper.isWifiAvailable(getContext())) {
            return;
        }

        // Zeroes the uploaded-spikes count for this run and saves it before any reply handler can
        // change SyncInfo.
        SyncInfo curSyncInfo = SyncInfo.load(getContext());

        // reset the uploaded spikes count of this sync
        curSyncInfo.syncLastStats.lastSyncUploadedSpikesCount = 0;
        curSyncInfo.save(getContext());

        // first upload all authorized but unuploaded spikes(or localmod
        // spikes)
        mStageText = getString(R.string.label_stage1);
        publishProgress();

        // Stage one sends a request only when modified entries exist; otherwise it just advances
        // the progress.
        int localModLogEntryCount = LogEntry
                .getModifiedLogEntryCount(getContext());

        if (localModLogEntryCount > 0) {
            mProgressText = getString(R.string.msg_stage1,
                    localModLogEntryCount);
            publishProgress();

            mRequest = GPSLogSyncServerRequestBuilder
                    .buildUploadAllSpikesRequest(getContext(), true);

            mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
            mRequest.setOnRequestFailedListener(mRequestFailedListener);
            mRequest.execute(this);
        }

        mStageProgress = 10;
        publishProgress();

        // inquire still missing image file
        mStageText = getString(R.string.label_stage3);
        publishProgress();

        // Checked once after stage one, for example when processServerVersionData set Cancelled
        // because an entry changed during upload.
        if (getState() == State.Error || getState() == State.Cancelled) {
            return;
        }

        mRequest = GPSLogSyncServerRequestBuilder
                .buildInquireMissingImageRequest(getContext());

        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(mRequestFailedListener);
        mRequest.execute(this);

        mStageProgress = 30;
        publishProgress();

        // upload still missing image file
        mStageText = getString(R.string.label_stage4);

        publishProgress();

        if (!Utils.isEmptyCollection(mMissingImages)) {
            Iterator<ImageMeta> iterator = mMissingImages.iterator();
            ImageMeta imageMeta;

            while (iterator.hasNext()) {
                // Checked before each image, so a cancel or error leaves the remaining images
                // unsent.
                if (getState() == State.Error || getState() == State.Cancelled) {
                    return;
                }

                // Incremented before the next item is taken, so with three images the text reads
                // 1/3, 2/3, 3/3.
                mUploadedImagesCount += 1;
                imageMeta = iterator.next();
                mProgressText = getString(R.string.msg_stage4,
                        mUploadedImagesCount + "/" + mMissingImages.size());
                publishProgress();

                Attachment attachment = LogEntry.getExportedImageAttachment(
                        getContext(), imageMeta.entryUUID, imageMeta.fileName,
                        false);

                // An image with no exported attachment is skipped, but it still counts toward the
                // progress text.
                if (attachment != null) {
                    mRequest = GPSLogSyncServerRequestBuilder
                            .buildUploadImageRequest(getContext(),
                                    imageMeta.entryUUID, attachment);

                    mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
                    mRequest.setOnRequestFailedListener(mRequestFailedListener);
                    mRequest.execute(this);
                }
            }
        }

        mStageProgress = 100;
        publishProgress();

        // The completion broadcast is sent only when the run ends without an Error or Cancelled
        // state.
        if (getState() == State.Error || getState() == State.Cancelled) {
            return;
        }

        getContext().sendBroadcast(new Intent(IntentConstants.INTENT_ACTION_UPLOAD_COMPLETE));
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Reloads SyncInfo so the saved last-sync date keeps any changes the reply handlers stored
        // during execute.
        SyncInfo curSyncInfo = SyncInfo.load(getContext());

        curSyncInfo.syncLastStats.lastSyncDate = new Date();
        curSyncInfo.save(getContext());
    }

    @Override
    public void setProgress(int max, int progress) {
        mTransferProgressMax = max;
        mTransferProgress = progress;
        publishProgress();
    }

    @Override
    public void setText(String text) {
        // do nothing
    }

    /**
     * For each reported entry, this finds the local row by UUID. It logs unknown UUIDs and skips
     * them. A known entry is removed if the server marks it deleted; otherwise it gets the server
     * version and its local change is cleared.
     */
    private void processServerVersionData(GPSLogServerReply reply) {
        if (!Utils.isEmptyCollection(reply.serverVersionDatas)) {
            Iterator<GPSLogServerReply.ServerVersionData> serverVersionDataIterator = reply.serverVersionDatas
                    .iterator();
            GPSLogServerReply.ServerVersionData serverVersionData;
            LogEntry logEntry;

            while (serverVersionDataIterator.hasNext()) {
                serverVersionData = serverVersionDataIterator.next();
                Log.i("Updaing LogEntry ServerVersion with UUID Id = "
                        + serverVersionData.uuid);

                logEntry = LogEntry.getLogEntryByUUID(getContext(),
                        serverVersionData.uuid);

                if (logEntry == null) {
                    Log.w("unknow LogEntry with UUID = "
                            + serverVersionData.uuid
                            + " from ServerUpdate message.");
                } else {
                    // check the local mod first
                    if (serverVersionData.localMod != 0
                            && logEntry.localMod != 0) {
                        // The local timestamp, with milliseconds dropped, must equal the one the
                        // server echoes back. A difference means the entry changed after it was
                        // sent, so its local state is kept.
                        if (Utils.getTimeWithoutMillisecond(logEntry.localMod) != serverVersionData.localMod) {
                            Log.i("LogEntry %s is modified during upload process. Skip this upload process.",
                                    serverVersionData.uuid);

                            // Cancelled is set, but the loop goes on to process the remaining
                            // entries of the same reply.
                            setState(State.Cancelled);
                            continue;
                        }
                    }

                    WhereClause where = new WhereClause("EntryUUID = ?");

                    // Once the server has reported a version for this EntryUUID, a deleted entry's
                    // row is removed; any other row records that version and drops its local change.
                    if (serverVersionData.deleted) {
                        getContext().getContentResolver().delete(
                                mConf.getLogEntryUri(), where.toString(),
                                new String[] { String.valueOf(serverVersionData.uuid) });
                    } else {
                        // A zero localMod no longer counts the entry as modified for stage one.
                        logEntry.localMod = 0;
                        logEntry.serverVersion = serverVersionData.serverVersion;
                        getContext().getContentResolver().update(
                                mConf.getLogEntryUri(), logEntry.buildContentValuesForGlobal(), where.toString(),
                                new String[] { String.valueOf(serverVersionData.uuid) });
                    }
                }
            }

            // The logged count is the size of the reply list, including unknown and skipped
            // entries.
            Log.d(String.format("Upload %s LogEntries successfully!",
                    reply.serverVersionDatas.size()));
        }
    }

    /**
     * Each field is copied only when the reply carries it (non-null or non-empty), so absent
     * fields keep their stored values.
     */
    private void processSyncInfo(GPSLogServerReply reply) {
        if (reply.hasSyncData) {
            SyncInfo curSyncInfo = SyncInfo.load(getContext());

            if (reply.syncVersion != null) {
                curSyncInfo.syncLastVersion = reply.syncVersion;
            }

            if (!Utils.isEmptyString(reply.username)) {
                curSyncInfo.syncLastStats.username = reply.username;
            }

            if (!Utils.isEmptyString(reply.realName)) {
                curSyncInfo.syncLastStats.realName = reply.realName;
            }

            if (reply.hasProfile != null) {
                curSyncInfo.syncLastStats.hasProfile = reply.hasProfile;
            }

            if (!Utils.isEmptyString(reply.defaultFeed)) {
                curSyncInfo.syncLastStats.defaultFeed = reply.defaultFeed;
            }

            if (reply.maxSyncImageSize != null) {
                curSyncInfo.syncLastStats.maxSyncImageSize = reply.maxSyncImageSize;
            }

            curSyncInfo.save(getContext());
        }
    }

    /**
     * The executor's list is taken only once, but the stored still-missing count is overwritten by
     * every non-null list, becoming 0 for an empty one.
     */
    private void processMissingImageMeta(GPSLogServerReply reply) {
        if (!Utils.isEmptyCollection(reply.missingImages)
                && Utils.isEmptyCollection(mMissingImages)) {
            mMissingImages = reply.missingImages;
        }

        if (reply.missingImages != null) {
            SyncInfo curSyncInfo = SyncInfo.load(getContext());

            curSyncInfo.syncLastStats.stillMissingImagesCount = reply.missingImages
                    .size();
            curSyncInfo.save(getContext());
        }
    }

    private void processUploadImages(GPSLogServerReply reply) {
        if (GPSLogSyncServerRequestBuilder.checkRequestType(reply,
                GPSLogSyncServerRequestBuilder.SYNC_REQUEST_UPLOADIMAGE)) {
            Log.d("Upload image file " + reply.request.arguments.get("Filename")
                    + "successfully.");

            SyncInfo curSyncInfo = SyncInfo.load(getContext());

            // Counts down from the figure stored by the inquiry reply; with 4 missing, it reads 2
            // after two successful uploads.
            curSyncInfo.syncLastStats.stillMissingImagesCount--;
            curSyncInfo.save(getContext());

            // move image uploaded
            File uploadedImageFile = reply.request.attachments.get(0).file;

            // move to cache dir
            if (mConf.shouldMovePhotoToCacheAfterSync()
                    && uploadedImageFile.getParentFile().equals(mConf.getHomeDir())) {
                uploadedImageFile.renameTo(new File(mConf.getCacheDir(),
                        uploadedImageFile.getName()));
            }
        }
    }

}
