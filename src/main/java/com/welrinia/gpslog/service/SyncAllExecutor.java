/*
 * Runs a full two-way sync of log entries and images as five stages in order: upload locally
 * modified entries, page in server entries until the server reports no more, ask which images the
 * server lacks, upload those, then download images queued locally. Each stage builds a request,
 * attaches the shared success listener and calls execute with this executor as the progress
 * monitor. Later stages read fields that the listener filled in during earlier requests, such as
 * mHasMoreSpikes and mMissingImages, so the stage order matters. Sync statistics are saved to
 * SyncInfo as replies arrive, and the finish time is stamped in onPostExecute.
 */
package com.welrinia.gpslog.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.Attachment;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyBinary;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.sql.SQLHelper;
import com.cybemex.common.util.sql.WhereClause;
import com.cybemex.common.view.ProgressMonitor;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.DownloadImage;
import com.welrinia.gpslog.entity.ImageMeta;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncAllExecutor extends RequestExecutor<Long> implements ProgressMonitor {
    public static final String EXECUTOR_ID = "sync_all";

    private Configuration mConf = Configuration.getInstance();
	private ServerRequest mRequest;
	/**
	 * Overall stage percentage set by execute (0, 10, 20, 30, 65, then 100), reported separately
	 * from the per-transfer values below.
	 */
	private int mStageProgress = 0;
	
	/**
	 * Current byte or step progress of the running request, written by setProgress when this
	 * object acts as the request's ProgressMonitor.
	 */
	private int mTransferProgress = 0;
	private int mTransferProgressMax = 0;
	
	private String mStageText;
	private String mProgressText;
	
	/**
	 * Images the server reported missing; only the first non-empty list from a reply is kept, and
	 * stage four iterates it.
	 */
	private List<ImageMeta> mMissingImages;
	private int mUploadedImagesCount;
	/**
	 * Loop flag for the download stage, cleared by processImportedLogEntries on an empty page or
	 * from the server's more-data flag.
	 */
	private boolean mHasMoreSpikes;
	
	private ArrayList<DownloadImage> mDownloadImages;
	/**
	 * Queue record of the image currently being fetched, set before each download request so
	 * processDownloadImages can remove the matching record.
	 */
	private DownloadImage mDownloadingImage;
	private int mDownloadedImageCount;

    /**
     * Shared success handler for every request in execute: structured replies run all five
     * processors in turn, and each processor checks for its own data, so one handler serves every
     * stage; binary replies are image downloads.
     */
    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        public void onSuccess(ServerReply reply) {
            Log.d("Receive reply from server successfully. Processing reply...");

            if (reply instanceof GPSLogServerReply) {
                GPSLogServerReply serverReply = (GPSLogServerReply) reply;

                processServerVersionData(serverReply);
                processImportedLogEntries(serverReply);
                processSyncInfo(serverReply);
                processUploadImages(serverReply);
                processMissingImageMeta(serverReply);
            } else if (reply instanceof ServerReplyBinary) {
                ServerReplyBinary binaryReply = (ServerReplyBinary) reply;

                processDownloadImages(binaryReply);
            }

            Log.d("Processing ServerReply finished!");
        }
    };

    private ServerRequest.OnRequestFailedListener mRequestFailedListener = new DefaultOnRequestFailedListener();

	/**
	 * Image downloads use this handler instead of the default one, so a failed download is only
	 * logged and the loop goes on to the next queued image.
	 */
	private ServerRequest.OnRequestFailedListener mDownloadImageFailedListener = new ServerRequest.OnRequestFailedListener() {
        public void onFailed(ServerRequest request, ServerReply reply, ServerConnectionException ex) {
            Log.e("Download image error. cancelled.");
        }
    };
	
	public SyncAllExecutor(Context context) {
		super(context);
		setId(EXECUTOR_ID);
	}
	
	/**
	 * Pushes the current stage, transfer and text values at once so a newly attached callback
	 * starts from the live state instead of waiting for the next update.
	 */
	protected void onAddCallback(RequestCallback<Long> callback) {
		publishProgress();
	}
	
	/**
	 * Aborts only the request in flight; the loops in execute stop afterwards because they check
	 * for the Cancelled state before each request.
	 */
	protected void cancelRunningTasks() {
		if (mRequest != null) {
			mRequest.abort();
		}
	}
	
	protected void publishProgress() {
		updateProgress(mStageProgress, mTransferProgressMax, mTransferProgress);
		updateProgressText(mStageText, mProgressText);
	}

	/**
	 * The uploaded count is zeroed first so that a run with nothing to upload reports 0 rather
	 * than the previous run's value; processServerVersionData overwrites it when the server
	 * confirms entries.
	 */
	public void execute() {
        /* Upload Log Entries to Server */

        SyncInfo syncInfo = SyncInfo.load(getContext());
        syncInfo.syncLastStats.lastSyncUploadedSpikesCount = 0;
        syncInfo.save(getContext());

		mStageText = getString(R.string.label_stage1);
		publishProgress();
        int modifiedLogEntryCount = LogEntry.getModifiedLogEntryCount(getContext());
		// The upload request is skipped entirely when no entry has local changes.
		if (modifiedLogEntryCount > 0) {
            mProgressText = getString(R.string.msg_stage1, modifiedLogEntryCount);
            publishProgress();

            mRequest = GPSLogSyncServerRequestBuilder.buildUploadAllSpikesRequest(getContext(), false);
            mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
            mRequest.setOnRequestFailedListener(mRequestFailedListener);
            mRequest.execute(this);
		}

        /* Download Log Entries from Server */

        mStageProgress = 10;
		publishProgress();

        syncInfo = SyncInfo.load(getContext());
        syncInfo.syncLastStats.lastSyncDownloadedSpikesCount = 0;
        syncInfo.save(getContext());

        mStageText = getString(R.string.label_stage2);
        mProgressText = "";
        publishProgress();

		mHasMoreSpikes = true;
		// Each iteration fetches one page; the loop relies on the success listener updating
		// mHasMoreSpikes during execute, and stops early on Error or Cancelled.
		while (mHasMoreSpikes) {
			if (getState() == State.Error || getState() == State.Cancelled) {
				return;
			}
            mRequest = GPSLogSyncServerRequestBuilder.buildDownloadSpikesRequest(getContext());
            mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
            mRequest.setOnRequestFailedListener(mRequestFailedListener);
            mRequest.execute(this);
		}

        /* Get Missing Images That Needs To Be Upload To Server */

        mStageProgress = 20;
        publishProgress();

		mStageText = getString(R.string.label_stage3);
		publishProgress();

        // Checked again here because a failed or cancelled first stage would otherwise still go on
        // to query missing images.
        if (getState() == State.Error || getState() == State.Cancelled) {
            return;
        }

        mRequest = GPSLogSyncServerRequestBuilder.buildInquireMissingImageRequest(getContext());
        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(mRequestFailedListener);
        mRequest.execute(this);

        /* Upload Missing Images to Server */

        mStageProgress = 30;
        publishProgress();

        mStageText = getString(R.string.label_stage4);
        publishProgress();

		// The counter is advanced before the attachment lookup, so entries whose image cannot be
		// exported still count: with 10 missing images the text reads 3/10 on the third one even
		// if an earlier one was skipped.
		if (!Utils.isEmptyCollection(mMissingImages)) {
			for (ImageMeta missingImage : mMissingImages) {
				if (getState() == State.Error || getState() == State.Cancelled) {
					return;
				}
				mUploadedImagesCount++;
				mProgressText = getString(R.string.msg_stage4, mUploadedImagesCount + "/" + mMissingImages.size());
				publishProgress();
				
				Attachment image = LogEntry.getExportedImageAttachment(getContext(), missingImage.entryUUID, missingImage.fileName, false);
				if (image != null) {
                    mRequest = GPSLogSyncServerRequestBuilder.buildUploadImageRequest(getContext(), missingImage.entryUUID, image);
                    mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
                    mRequest.setOnRequestFailedListener(mRequestFailedListener);
                    mRequest.execute(this);
				}
			}
		}

        /* Download Images From Server */

        mStageProgress = 65;
		publishProgress();

		mStageText = getString(R.string.label_stage5);
		publishProgress();
		
		// The queue was filled by processImageFiles during the download stage; records are removed
		// only when a download yields a valid image, so failed ones stay for a later sync.
		mDownloadImages = DownloadImage.load(getContext());
		if (!Utils.isEmptyCollection(mDownloadImages)) {
			for (DownloadImage image : mDownloadImages) {
				if (getState() == State.Error || getState() == State.Cancelled) {
					return;
				}
				mDownloadedImageCount++;
				mProgressText = getString(R.string.msg_stage5, mDownloadedImageCount + "/" + mDownloadImages.size());
				publishProgress();
				
				mDownloadingImage = image;
                mRequest = GPSLogSyncServerRequestBuilder.buildDownloadImageRequest(getContext(), image);
                mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
                mRequest.setOnRequestFailedListener(mDownloadImageFailedListener);
                mRequest.execute(this);
			}
		}

		mStageProgress = 100;
		publishProgress();
	}

	/**
	 * Stamps the sync date after the base class's post-execute handling, using a fresh load so the
	 * counts saved during execute are kept.
	 */
	public void onPostExecute() {
		super.onPostExecute();
		SyncInfo syncInfo = SyncInfo.load(getContext());
		syncInfo.syncLastStats.lastSyncDate = new Date();
		syncInfo.save(getContext());
	}
	
	/**
	 * Transfer progress from the running request; it is forwarded together with the current stage
	 * so the display keeps both.
	 */
	public void setProgress(int max, int progress) {
		mTransferProgressMax = max;
		mTransferProgress = progress;
		publishProgress();
	}
	
	/**
	 * Request labels are not shown; the displayed text comes only from mStageText and
	 * mProgressText.
	 */
	public void setText(String label) {
	}

    /* Process on reply from server */
	private void processServerVersionData(GPSLogServerReply serverReply) {
		// The uploaded count is set, not added to, so it reflects the entries confirmed in this
		// reply.
		if (!Utils.isEmptyCollection(serverReply.serverVersionDatas)) {
            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.lastSyncUploadedSpikesCount = serverReply.serverVersionDatas.size();
            syncInfo.save(getContext());

			for (GPSLogServerReply.ServerVersionData data: serverReply.serverVersionDatas) {
				Log.i("Updaing LogEntry ServerVersion with UUID Id = " + data.uuid);
				LogEntry localEntry = LogEntry.getLogEntryByUUID(getContext(), data.uuid);
				if (localEntry == null) {
					Log.w("unknow LogEntry with UUID = " + data.uuid + " from ServerUpdate message.");
					continue;
				}
				
				/* Only update localMod and serverVersion if the LocalEntry has not been modified
                 * after it has been uploaded to server.
                 */

                if (!data.deleted &&
                        (data.localMod == 0 ||
                         localEntry.localMod == 0 ||
                         Utils.getTimeWithoutMillisecond(localEntry.localMod) == data.localMod)) {
                    // Clearing localMod marks the entry as in step with the server; when the local
                    // timestamp differs from the one the server echoes back, the entry changed
                    // after upload and stays marked for the next sync.
                    localEntry.localMod = 0;
                    localEntry.serverVersion = data.serverVersion;

                    ContentValues values = localEntry.buildContentValuesForGlobal();
                    // quotes in the UUID are doubled so it stays inside the SQL literal
                    WhereClause where = new WhereClause("EntryUUID = '" + String.valueOf(data.uuid).replace("'", "''") + "'");
                    getContext().getContentResolver().update(mConf.getLogEntryUri(), values, where.toString(), null);
                }
			}
			
			Log.d(String.format("Upload %s LogEntries successfully!", serverReply.serverVersionDatas.size()));	
		}
	}
	
	/**
	 * An empty page ends the download loop; otherwise the downloaded count accumulates across
	 * pages, and each entry is updated, deleted or inserted depending on whether it exists locally
	 * and whether the server marks it deleted.
	 */
	private void processImportedLogEntries(GPSLogServerReply serverReply) {
		if (Utils.isEmptyCollection(serverReply.importedLogEntries)) {
			mHasMoreSpikes = false;
		} else {
            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.lastSyncDownloadedSpikesCount += serverReply.importedLogEntries.size();
            syncInfo.save(getContext());

            Log.d(String.format("Received %s LogEntries.", serverReply.importedLogEntries.size()));
			for (LogEntry importedLogEntry: serverReply.importedLogEntries) {
				LogEntry localEntry = LogEntry.getLogEntryByUUID(getContext(), importedLogEntry.entryUUID);
				if (localEntry != null) {
					WhereClause where = new WhereClause("EntryUUID = '" + String.valueOf(importedLogEntry.entryUUID).replace("'", "''") + "'");
					if (!importedLogEntry.isDeleted()) {
                        /* Update local log entry */

						Log.i("Update existed LogEntry with UUID = " + importedLogEntry.entryUUID);
						// Copying the local primary key keeps the update bound to the existing row
						// instead of the key carried by the server copy.
						importedLogEntry.primaryKey = localEntry.primaryKey;
						ContentValues values = importedLogEntry.buildContentValuesForGlobal();
						getContext().getContentResolver().update(mConf.getLogEntryUri(), values, where.toString(), null);
						
                        // check updated images
						processImageFiles(importedLogEntry);
					} else {
                        /* Delete local log entry */

						Log.i("Delete existed LogEntry with UUID = " + importedLogEntry.entryUUID);
                        // With no deletion time from the server, the current time is used and
                        // passed to the provider through the appended URI.
                        long deletionTime = Utils.isEmptyDate(importedLogEntry.deletionTime) ? System.currentTimeMillis() : importedLogEntry.deletionTime.getTime();
                        getContext().getContentResolver().delete(SQLHelper.appendByServer(mConf.getLogEntryUri(), Long.toString(deletionTime)), where.toString(), null);
					}
				} else {
					// A server-deleted entry that does not exist locally needs no action and is
					// skipped.
					if (!importedLogEntry.isDeleted()) {
                        /* Insert new log entry */
                        Log.i("Insert new LogEntry with UUID = " + importedLogEntry.entryUUID);
                        ContentValues values = importedLogEntry.buildContentValuesForGlobal();
                        Uri uri = getContext().getContentResolver().insert(mConf.getLogEntryUri(), values);
                        Log.i("Imported LogEntry is saved to :: " + uri.toString());

                        processImageFiles(importedLogEntry);
					}
				}
			}

			Log.i(String.format("Update %s LogEntries from server successfully!", serverReply.importedLogEntries.size()));
			mHasMoreSpikes = serverReply.serverHasMoreSpikes;
		}
	}
	
	/**
	 * Image files that are empty on disk are persisted as DownloadImage records so stage five can
	 * fetch their contents.
	 */
	private void processImageFiles(LogEntry entry) {
		for (File file: entry.getDocumentedImageFiles()) {
			if (Utils.isEmptyFile(file)) {
				Log.i("Image %s for %s is added to download list.", file.getName(), entry.entryUUID);
				DownloadImage downloadImage = new DownloadImage(file.getName(), entry.entryUUID);
				downloadImage.push(getContext());
			}
		}
	}
	
	private void processSyncInfo(GPSLogServerReply serverReply) {
		// Each field is overwritten only when the reply carries a value, so absent or empty fields
		// keep the previously stored setting.
		if (serverReply.hasSyncData) {
			SyncInfo syncInfo = SyncInfo.load(getContext());
			if (serverReply.syncVersion != null) {
				syncInfo.syncLastVersion = serverReply.syncVersion;
			}
			if (!Utils.isEmptyString(serverReply.username)) {
				syncInfo.syncLastStats.username = serverReply.username;
			}
			if (!Utils.isEmptyString(serverReply.realName)) {
				syncInfo.syncLastStats.realName = serverReply.realName;
			}
			if (serverReply.hasProfile != null) {
				syncInfo.syncLastStats.hasProfile = serverReply.hasProfile;
			}
			if (!Utils.isEmptyString(serverReply.defaultFeed)) {
				syncInfo.syncLastStats.defaultFeed = serverReply.defaultFeed;
			}
			if (serverReply.maxSyncImageSize != null) {
				syncInfo.syncLastStats.maxSyncImageSize = serverReply.maxSyncImageSize;
			}

			syncInfo.save(getContext());
		}
	}
	
	/**
	 * A non-null list sets the still-missing count even when it is empty, resetting it to 0.
	 */
	private void processMissingImageMeta(GPSLogServerReply serverReply) {
		if (!Utils.isEmptyCollection(serverReply.missingImages)) {
			if (Utils.isEmptyCollection(mMissingImages)) {
				mMissingImages = serverReply.missingImages;
			}
		}

        if (serverReply.missingImages != null) {
            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.stillMissingImagesCount = serverReply.missingImages.size();
            syncInfo.save(getContext());
        }
	}
	
	/**
	 * Only upload-image replies are handled here; each one lowers the still-missing count by one.
	 */
	private void processUploadImages(GPSLogServerReply serverReply) {
		if (GPSLogSyncServerRequestBuilder.checkRequestType(serverReply, GPSLogSyncServerRequestBuilder.SYNC_REQUEST_UPLOADIMAGE)) {

			Log.d("Upload image file " + serverReply.request.arguments.get("Filename") + " successfully.");

            SyncInfo syncInfo = SyncInfo.load(getContext());
            syncInfo.syncLastStats.stillMissingImagesCount--;
            syncInfo.save(getContext());

			// The first attachment is the image file that the upload request was built with.
			File imageFile = serverReply.request.attachments.get(0).file;
			// Only files directly in the home directory are moved, so images already elsewhere are
			// left in place.
			if (mConf.shouldMovePhotoToCacheAfterSync() && imageFile.getParentFile().equals(mConf.getHomeDir())) {
				imageFile.renameTo(new File(mConf.getCacheDir(), imageFile.getName()));
			}
		}
	}
	
	private void processDownloadImages(ServerReplyBinary serverReplyBinary) {
		GPSLogSyncImageDownloadServerRequest request = (GPSLogSyncImageDownloadServerRequest) serverReplyBinary.request;

		// A valid image clears its queue record; an invalid file is logged with its contents and
		// deleted unless empty, and its record stays queued.
		if (ImageHelper.isValidImageFile(serverReplyBinary.binaryFile)) {
			Log.d("Download image file " + request.downloadImage.fileName + " successfully.");
			DownloadImage.delete(getContext(), mDownloadingImage);
		} else {
			Log.e("Download image file %s falied. %s", request.downloadImage.fileName, Utils.fileToString(serverReplyBinary.binaryFile));
			if (!Utils.isEmptyFile(serverReplyBinary.binaryFile)) {
				serverReplyBinary.binaryFile.delete();
			}
		}
	}
}
