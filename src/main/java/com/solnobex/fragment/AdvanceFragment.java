/*
 * Settings screen that shows version, build, server and the count of images still waiting for
 * upload. It also stores two check box preferences, starts a full sync upload and clears cached
 * data. While resumed, a one-second timer polls APIRequestManager for the number of running
 * executors and writes it to the status text. A callback attached to the "sync_upload" executor
 * reports that upload's progress text and outcome. The timer is built in onCreate, started in
 * onResume and cancelled in onPause, so the polling runs only while the screen is in front.
 */
package com.solnobex.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.activity.FragmentController;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.util.sql.WhereClause;
import com.welrinia.gpslog.entity.SyncInfo;
import com.welrinia.gpslog.service.SyncUploadExecutor;

/**
 * The lint check is suppressed because this fragment receives its FragmentController as a
 * constructor argument instead of having only a no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class AdvanceFragment extends BaseSolnobexFragment {
	private Configuration mConf;
	private TextView mSyncStatusTextView;
	private CheckBox mEnableSSLCheckBox;
	private CheckBox mUseSkyhookCheckBox;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private CountDownTimer mHeartBeatTimer;
	
	public AdvanceFragment(FragmentController fragmentController) {
		super(fragmentController);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConf = Configuration.getInstance();
		// Long.MAX_VALUE as the duration means the countdown never finishes in practice, which
		// turns it into a repeating one-second ticker that only cancel stops.
		mHeartBeatTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Counts every running executor, not only sync uploads; for example, two running
				// gives the uploading message formatted with 2.
				int runningCount = APIRequestManager.getRunningExecutorCount();
				if (runningCount == 0) {
					mSyncStatusTextView.setText(R.string.msg_idle);
				} else {
					mSyncStatusTextView.setText(getString(R.string.msg_uploadingSpikes, runningCount));
				}
			}
			
			@Override
			public void onFinish() {
				
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.advance);

		mSyncStatusTextView = (TextView)findViewById(R.id.text_syncStatus);
		mEnableSSLCheckBox = (CheckBox)findViewById(R.id.checkbox_enableSSLConnection);
		mUseSkyhookCheckBox = (CheckBox)findViewById(R.id.checkbox_useSkyhook);
		// This check box is hidden, though its listener and the restore of its state in onResume
		// still run.
		mUseSkyhookCheckBox.setVisibility(View.GONE);
		
		findViewById(R.id.btn_startFullSync).setOnClickListener(mClickListener);
		findViewById(R.id.btn_clearCache).setOnClickListener(mClickListener);
		
		mEnableSSLCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
		mUseSkyhookCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
		
		return mContainer;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ViewHelper.setViewText(R.id.text_version, getView(), mConf.getMainVersion());
		ViewHelper.setViewText(R.id.text_build, getView(), mConf.getBuildNum());
		ViewHelper.setViewText(R.id.text_server, getView(), mConf.getAPIServerUrl());
		ViewHelper.setViewText(R.id.text_imagesWaitingUpload, getView(), Integer.toString(SyncInfo.load(getActivity()).syncLastStats.stillMissingImagesCount));
		
		// setChecked runs after the listener was set in onCreateView, so a change here calls
		// onCheckedChanged, which writes back the same value just read.
		mEnableSSLCheckBox.setChecked(mPref.getBoolean("pref_enable_ssl", true));
		mUseSkyhookCheckBox.setChecked(mPref.getBoolean("pref_use_skyhook_only", false));
		
		mHeartBeatTimer.start();
		// Reattaches the status callback when an upload started earlier is still running, so its
		// progress text reaches this screen.
		RequestExecutor<?> runningExecutor = APIRequestManager.getExecutor("sync_upload");
		if (runningExecutor != null) {
			runningExecutor.addRequestCallback(mSyncStatusCallback);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHeartBeatTimer.cancel();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btn_startFullSync) {
				SyncUploadExecutor executor = (SyncUploadExecutor)APIRequestManager.getExecutor("sync_upload");
				// A new full sync starts only when none is registered as "sync_upload", so a
				// second tap during an upload does nothing; setting wifiOnly to false lets it run
				// on any network.
				if (executor == null) {
					executor = new SyncUploadExecutor(getActivity());
					executor.addRequestCallback(mSyncStatusCallback);
					executor.wifiOnly = false;
					APIRequestManager.execute(executor);
				}
			} else if (view.getId() == R.id.btn_clearCache) {
				// Only log entry rows whose LocalMod is 0 are deleted and the other rows stay. The
				// broadcast afterwards lets receivers of "action_upload_complete" refresh.
				WhereClause onlyUploaded = new WhereClause("LocalMod = 0");
				getActivity().getContentResolver().delete(mConf.getLogEntryUri(), onlyUploaded.toString(), null);
				mConf.clearCacheFolder();
				mConf.clearTempFolder();
				ImageHelper.recycleBitmapCaches();
				Toast.makeText(getActivity(), R.string.msg_cacheIsCleared, Toast.LENGTH_SHORT).show();
				getActivity().sendBroadcast(new Intent("action_upload_complete"));
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			if (view.getId() == R.id.checkbox_enableSSLConnection) {
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("pref_enable_ssl", checked);
				editor.commit();
				
			} else if (view.getId() == R.id.checkbox_useSkyhook) {
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("pref_use_skyhook_only", checked);
				editor.commit();
			}
		}
	};
	
	private RequestExecutor.RequestCallback<Long> mSyncStatusCallback = new RequestExecutor.RequestCallback<Long>() {
		@Override
		public void updateProgress(Integer... params) {

		}

		@Override
		public void updateProgressText(String... params) {
			mSyncStatusTextView.setText(params[0]);
		}

		@Override
		public void onRequestComplete(Long result) {
			// The guard stops the view updates once the fragment is detached or no longer resumed.
			if (isDetached() || !isResumed()) return;
			mSyncStatusTextView.setText(R.string.msg_idle);
			ViewHelper.setViewText(R.id.text_imagesWaitingUpload, getView(), Integer.toString(SyncInfo.load(getActivity()).syncLastStats.stillMissingImagesCount));
		}

		@Override
		public void onRequestCancelled(Long result) {
			if (isDetached() || !isResumed()) return;
			mSyncStatusTextView.setText(R.string.msg_idle);
			ViewHelper.setViewText(R.id.text_imagesWaitingUpload, getView(), Integer.toString(SyncInfo.load(getActivity()).syncLastStats.stillMissingImagesCount));
		}

		@Override
		public void onRequestFailed(Long result, String errorMsg) {
			// The failure message is toasted whenever an activity is attached, even while paused,
			// but the status views are updated only while resumed.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
			}
			if (isDetached() || !isResumed()) return;
			mSyncStatusTextView.setText(R.string.msg_uploadFailed);
			ViewHelper.setViewText(R.id.text_imagesWaitingUpload, getView(), Integer.toString(SyncInfo.load(getActivity()).syncLastStats.stillMissingImagesCount));
		}

		@Override
		public Handler getMainHandler() {
			return mHandler;
		}
	};
}
