/*
 * Checks a server for a newer build of the app and walks the user through updating, through one
 * static instance shared by every caller. checkUpdate builds the instance and runs the version
 * request on a new thread. The success listener compares build numbers and shows a dialog through
 * the ApkUpdaterDialogController. From there the user goes either to the store or to a background
 * download, whose progress drives an ongoing notification through setProgress. Dialogs that can't
 * be shown are held in mPendingDialogTag and replayed when the next DialogManager is attached,
 * while mUpdating marks the span from starting a check until it ends or the download finishes.
 */
package com.cybemex.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.cybemex.R;
import com.cybemex.common.Configuration;
import com.cybemex.common.PrefKeys;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyBinary;
import com.cybemex.common.util.http.ServerReplyJson;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.http.ServerRequest.OnRequestFailedListener;
import com.cybemex.common.util.http.ServerRequest.OnRequestSuccessListener;
import com.cybemex.common.view.ProgressMonitor;

import java.io.File;
import java.util.Date;

import org.apache.http.HttpResponse;

public class ApkUpdater implements ProgressMonitor {
	
	/**
	 * Parsed reply of the version check; init fills the build number and download URL from the
	 * JSON body, and derives the local target file as the cache directory plus the file name taken
	 * from the URL.
	 */
	public static class ApkUpdaterReply extends ServerReplyJson {
		public int buildNum;
		public String apkUrl;
		public File downloadFile;
		
		@Override
		public ServerReply init(ServerRequest request, HttpResponse response, String replyContent) {
			super.init(request, response, replyContent);
			buildNum = mJson.optInt("latest_build");
			apkUrl = mJson.optString("download_url");
			downloadFile = new File(Configuration.getInstance().getCacheDir(), Utils.getFileNameFromUrl(apkUrl));
			return this;
		}
	}
	
	private static final String DIALOG_DOWNLOAD = "dialog_download";
	private static final String DIALOG_INSTALL = "dialog_install";
	private static final String DIALOG_DOWNLOAD_FAILED = "dialog_downloadFailed";
	
	private static ApkUpdater sInstance;
	
	private ApkUpdaterDialogController mDialogController;
	private boolean mUpdating;
	
	private ServerRequest mDownloadRequest;
	private NotificationManager mNotificationManager;
	private ApkUpdaterRequest mApkUpdaterRequest;
	private Resources mRes;
	private ApkUpdaterReply mApkUpdaterReply;
	private boolean mInstalledByMarket;
	private Notification mDownloadNotification;
	private int mPreviousProgress;
	
	/**
	 * Does nothing if either update-info URL resource is empty. Without force it also does nothing
	 * before the stored next-check time. Because reset only clears mUpdating and keeps sInstance,
	 * a non-forced call starts a check only when no instance exists yet in this process. A forced
	 * call replaces the instance only while no check or download is running.
	 */
	public static void checkUpdate(Activity activity, boolean force, DialogManager dialogManager) {
		String updateUrl = activity.getString(R.string.app_ci_update_info_url);
		if (Utils.isEmptyString(updateUrl) || Utils.isEmptyString(activity.getString(R.string.app_rc_update_info_url))) {
			return;
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!force && pref.getLong(PrefKeys.PREF_NEXT_UPDATE_DATE, 0) > System.currentTimeMillis()) {
			return;
		}
		
		// The dialog manager is attached before the thread starts, so the reply listeners can show
		// dialogs. The request runs off the calling thread.
		if (sInstance == null || (force && !sInstance.mUpdating)) {
			// do check update
			sInstance = new ApkUpdater(activity);
			sInstance.setDialogManagerImpl(dialogManager);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (sInstance.mCheckUpdateDelegate != null) {
						sInstance.mCheckUpdateDelegate.onStartCheckingUpdate();
					}
					sInstance.mUpdating = true;
					sInstance.mApkUpdaterRequest.execute(null);
				}
			}).start();
		}
	}
	
	public static void setDialogManager(DialogManager dialogManager) {
		if (sInstance != null) {
			sInstance.setDialogManagerImpl(dialogManager);
		}
	}
	
	/**
	 * The controller is created once and then only has its manager swapped. A tag stored by
	 * onShowDialogFailed is shown here against the new manager and then cleared, so it is shown at
	 * most once.
	 */
	private void setDialogManagerImpl(DialogManager dialogManager) {
		if (mDialogController == null) {
			mDialogController = new ApkUpdaterDialogController(dialogManager);
		}
		mDialogController.setDialogManager(dialogManager);
		if (mPendingDialogTag != null) {
			Log.d("Show PendingDialog %s", sInstance.mPendingDialogTag);
			mDialogController.showDialog(mPendingDialogTag);
			mPendingDialogTag = null;
		}
	}
	
	public static void setCheckUpdateDelegate(CheckUpdateDelegate checkUpdateDelegate) {
		if (sInstance != null) {
			sInstance.mCheckUpdateDelegate = checkUpdateDelegate;
		}
	}
	
	public static boolean isUpdating() {
		return sInstance != null && sInstance.mUpdating;
	}
	
	/**
	 * Only the busy flag is cleared; the instance, its reply and its controller stay in place for
	 * later dialog callbacks.
	 */
	private static void reset() {
		sInstance.mUpdating = false;
	}
	
	/**
	 * The check request is built here. The listener fields it registers are already assigned,
	 * because Java runs field initializers before the constructor body.
	 */
	private ApkUpdater(Context context) {
		mRes = context.getResources();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mInstalledByMarket = IntentHelper.isInstalledByMarket(context);
		mApkUpdaterRequest = new ApkUpdaterRequest(context);
	}
	
	private Activity getActivity() {
		return mDialogController.getActivity();
	}
	
	private OnRequestSuccessListener mCheckUpdateSuccessListener = new OnRequestSuccessListener() {
		@Override
		public void onSuccess(ServerReply response) {
			mApkUpdaterReply = (ApkUpdaterReply) response;
			Log.d("Receive latest version %s from server. (Current: %d)", mApkUpdaterReply.buildNum, Integer.parseInt(mRes.getString(R.string.build_num)));
			// The local build number comes from the build_num resource. For example, local 41 and
			// server 42 offer the update, while 42 against 42 ends the check and clears the busy
			// flag.
			if (Integer.parseInt(mRes.getString(R.string.build_num)) < mApkUpdaterReply.buildNum) {
				// show downloading dialog
				mDialogController.showDialog(DIALOG_DOWNLOAD);
				if (mCheckUpdateDelegate != null) {
					mCheckUpdateDelegate.onCompleteWithHasUpdate();
				}
			} else {
				if (mCheckUpdateDelegate != null) {
					mCheckUpdateDelegate.onCompleteWithNoUpdate();
				}
				reset();
			}
		}
	};
	
	private OnRequestFailedListener mCheckUpdateFailedListener = new OnRequestFailedListener() {
		@Override
		public void onFailed(ServerRequest request, ServerReply response, ServerConnectionException exception) {

			Log.e("Check update APK version failed.");
			reset();
			if (mCheckUpdateDelegate != null) {
				mCheckUpdateDelegate.onFailedCheckingUpdate();
			}
		}
	};
	
	/**
	 * The positive choice either opens the store listing, when the app was installed from the
	 * market, or starts the direct download. In the download case mUpdating stays true until the
	 * download listeners reset it.
	 */
	private DialogManager.UtilDialogCallback mDownloadDialogCallback = new DialogManager.UtilDialogCallback() {
		public void onYes() {
			if (mInstalledByMarket) {
				// launch market
				Intent intent = IntentHelper.getGooglePlayIntent(Configuration.getInstance().getPackageName());
				IntentHelper.startActivityWrapper(getActivity(), intent);
				reset();
			} else {
				// download
				startDownloadApk();
			}
		};

		// Declining stores a next-check time one day ahead, which non-forced checkUpdate calls
		// honour.
		public void onNo() {
			// set next check update time to be tomorrow
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Editor editor = pref.edit();
			editor.putLong(PrefKeys.PREF_NEXT_UPDATE_DATE, getNextCheckUpdateTime().getTime());
			editor.commit();
			reset();
		};
	};
	
	private OnRequestSuccessListener mDownloadSuccessListener = new OnRequestSuccessListener() {
		@Override
		public void onSuccess(ServerReply response) {
			// Notification IDs are the string resource IDs, so cancelling notification_downloading
			// removes the progress notification posted by startDownloadApk. Tapping the new
			// notification opens the installer for the downloaded file.
			mNotificationManager.cancel(R.string.notification_downloading);
			
			String title = mRes.getString(R.string.title_download_done);
			String content = mRes.getString(R.string.msg_download_done, mRes.getString(R.string.app_name));
			
			Notification notification = new Notification(android.R.drawable.stat_sys_download_done, title, System.currentTimeMillis());
			notification.setLatestEventInfo(getActivity(), title, content,
					PendingIntent.getActivity(getActivity(), 0, IntentHelper.getApkInstallerIntent(mApkUpdaterReply.downloadFile), 0));
			mNotificationManager.notify(R.string.notification_download_done, notification);
			
			// ask to install the downloaded APK
			mDialogController.showDialog(DIALOG_INSTALL);
			
			reset();
		}
	};
	
	private OnRequestFailedListener mDownloadFailedListener = new OnRequestFailedListener() {
		@Override
		public void onFailed(ServerRequest request, ServerReply response, ServerConnectionException exception) {
			Log.e("Download latest version of APK from failed.");
			// FLAG_INSISTENT repeats the notification sound until it is cancelled or opened, and
			// FLAG_AUTO_CANCEL removes the notification on tap. The tap intent reopens the class
			// of the current activity.
			mNotificationManager.cancel(R.string.notification_downloading);
			
			String title = mRes.getString(R.string.title_download_failed);
			String content = mRes.getString(R.string.msg_download_failed);
			
			Notification notification = new Notification(android.R.drawable.stat_sys_warning, title, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
			notification.setLatestEventInfo(getActivity(), title, content,
					PendingIntent.getActivity(getActivity(), 0, IntentHelper.getMainIntent(getActivity(), getActivity().getClass()), 0));
			mNotificationManager.notify(R.string.notification_download_failed, notification);
			
			mDialogController.showDialog(DIALOG_DOWNLOAD_FAILED);
			
			reset();
		}
	};
	
	private DialogManager.UtilDialogCallback mInstallDialogCallback = new DialogManager.UtilDialogCallback() {
		@Override
		public void onYes() {
			mNotificationManager.cancel(R.string.notification_download_done);
			getActivity().startActivity(IntentHelper.getApkInstallerIntent(mApkUpdaterReply.downloadFile));
		}
	};
	
	/**
	 * Yes retries the same download from the stored reply. No opens the configured website in a
	 * browser as a new task.
	 */
	private DialogManager.UtilDialogCallback mDownloadFailedDialogCallback =new DialogManager.UtilDialogCallback() {
		@Override
		public void onYes() {
			startDownloadApk();
		}
		
		@Override
		public void onNo() {
			Intent intent = IntentHelper.getBrowserIntent(Configuration.getInstance().getWebSite());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
		
	};
	
	private class ApkUpdaterRequest extends ServerRequest {
		public ApkUpdaterRequest(Context context) {
			super(context, ApkUpdaterReply.class);
			// The update info path is read relative to the server URL that the constructor set.
			this.url += mRes.getString(R.string.app_rc_update_info_url);
			
			setOnRequestSuccessListener(mCheckUpdateSuccessListener);
			setOnRequestFailedListener(mCheckUpdateFailedListener);
		}
	}
	
	/**
	 * Clears any earlier failure notification and resets the progress baseline so the throttle in
	 * setProgress starts from zero. It then posts an ongoing, indeterminate progress notification.
	 */
	private void startDownloadApk() {
		mNotificationManager.cancel(R.string.notification_download_failed);
		mPreviousProgress = 0;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setContentText(mApkUpdaterReply.downloadFile.getName());
		builder.setContentIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(), 0));
		builder.setProgress(0, 0, true);
		builder.setWhen(0); // do not display time
		builder.setOngoing(true);
		mDownloadNotification = builder.build();
		
		// Below HONEYCOMB_MR2 the notification gets the app's progress layout as its content view,
		// with time and ongoing flags set directly on the built object.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// NotificationCompat.Builder does not support to set progress indeterminate and custom content view, so must set these attributes after build notification.
			RemoteViews rv = new RemoteViews(getActivity().getPackageName(), R.layout.progress);
			rv.setTextViewText(android.R.id.title, mApkUpdaterReply.downloadFile.getName());
			mDownloadNotification.contentView = rv;
			mDownloadNotification.when = 0; // do not display time
			mDownloadNotification.flags = Notification.FLAG_ONGOING_EVENT;
		}
		
		// start a thread to download APK.
		mNotificationManager.notify(R.string.notification_downloading, mDownloadNotification);
		
		// The download runs on its own thread with up to 5 retries, and passes this object as the
		// progress monitor, so setProgress and setText receive its updates.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDownloadRequest = new ServerRequest(getActivity(), ServerReplyBinary.class);
				mDownloadRequest.downloadFile = mApkUpdaterReply.downloadFile;
				mDownloadRequest.url = mApkUpdaterReply.apkUrl;
				mDownloadRequest.retryTimes = 5;
				mDownloadRequest.setOnRequestSuccessListener(mDownloadSuccessListener);
				mDownloadRequest.setOnRequestFailedListener(mDownloadFailedListener);
				mDownloadRequest.execute(ApkUpdater.this);
			}
		}).start();
	}
	
	private class ApkUpdaterDialogController extends DialogController {

		public ApkUpdaterDialogController(DialogManager manager) {
			super(manager);
		}

		/**
		 * Maps each tag to its dialog. The download dialog's positive label depends on whether the
		 * app came from the market, and any other tag throws.
		 */
		@Override
		public Dialog prepareDialog(String tag) {
			AlertDialog dialog = null;
			if (DIALOG_DOWNLOAD.equals(tag)) {
				dialog = getManager().getYesNoDialog(tag,
						getString(R.string.title_haveUpdate), getString(R.string.msg_haveUpdate, getString(R.string.app_name)),
						mInstalledByMarket ? getString(R.string.label_updateFromMarket) : getString(R.string.label_download),
						getString(R.string.label_later),
						true,
						mDownloadDialogCallback);
			} else if (DIALOG_INSTALL.equals(tag)) {
				dialog = getManager().getYesNoDialog(tag,
						getString(R.string.title_haveUpdate), getString(R.string.msg_install),
						getString(R.string.label_install), getString(R.string.label_later), true, mInstallDialogCallback);
			} else if (DIALOG_DOWNLOAD_FAILED.equals(tag)) {
				dialog = getManager().getYesNoCancelDialog(tag,
						getString(R.string.title_haveUpdate), getString(R.string.msg_download_failed),
						getString(R.string.label_tryAgain), getString(R.string.label_downloadViaBrowser), getString(R.string.label_cancel),
						true, mDownloadFailedDialogCallback);
			} else {
				throw new UDeliveryException("Unknown dialog tag");
			}
			return dialog;
		}
		
		/**
		 * Keeps the tag so setDialogManagerImpl can show it once a new manager is supplied.
		 */
		@Override
		public void onShowDialogFailed(String tag) {
			// try to show it later
			mPendingDialogTag = tag;
		}
	}

	/**
	 * java.util.Date normalizes overflowing days, so on the 31st of a month this yields the 1st of
	 * the next month at the same time of day.
	 */
	public static Date getNextCheckUpdateTime() {
		Date date = new Date();
		date.setDate(date.getDate() + 1);
		return date;
	}
	
	/**
	 * Redraws only after progress moves more than 2% of max past the last drawn value. For
	 * example, with max 1,000,000 the step must exceed 20,000: 15,000 is skipped, 25,000 is drawn
	 * and becomes the new baseline.
	 */
	@Override
	public void setProgress(int max, int progress) {
		if (mDownloadNotification != null && progress - mPreviousProgress > max * 0.02) {
			mDownloadNotification.contentView.setProgressBar(android.R.id.progress, max, progress, false);
			mNotificationManager.notify(R.string.notification_downloading, mDownloadNotification);
			mPreviousProgress = progress;
		}
	}
	
	private CheckUpdateDelegate mCheckUpdateDelegate;
	/**
	 * Volatile because listener callbacks may store a tag on a different thread than the one that
	 * later attaches a manager and reads it.
	 */
	private volatile String mPendingDialogTag;
	
	public interface CheckUpdateDelegate {
		void onStartCheckingUpdate();
		void onCompleteWithNoUpdate();
		void onCompleteWithHasUpdate();
		void onFailedCheckingUpdate();
	}
	
	@Override
	public void setText(String text) {
		// do nothing
	}

	/**
	 * Clears the cache folder once per change of build number and then records the current build.
	 * A first run reads the default 0, so it clears too, and a run with stored 41 and current 42
	 * clears once and stores 42.
	 */
	public static void postVersionUpdated(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int installedVersion = pref.getInt(PrefKeys.PREF_INSTALLED_VERSION, 0);
		int currentVersion = Integer.parseInt(context.getResources().getString(R.string.build_num));
		if (installedVersion != currentVersion) {
			Configuration.getInstance().clearCacheFolder();
			Editor editor = pref.edit();
			editor.putInt(PrefKeys.PREF_INSTALLED_VERSION, currentVersion);
			editor.commit();
		}
	}
}
