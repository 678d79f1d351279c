/*
 * Shows the signed-in user's profile, or a login prompt when the configured login type is Off, and
 * handles the profile's buttons. Each resume rebuilds the layout: the locally stored UserInfo is
 * drawn at once, then a UserInfoExecutor request runs through APIRequestManager, and this
 * fragment, as its callback, redraws the view with the fresh result. Logout clears stored
 * credentials, log entries, sync state and cache, then re-enters the same layout choice, which now
 * lands on the login prompt. The report-problem button goes through a yes/no dialog that decides
 * whether a dump file is attached to the support email.
 */
package com.solnobex.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.FragmentController;
import com.solnobex.entity.UserInfo;
import com.solnobex.services.UserInfoExecutor;
import com.solnobex.view.AsyncImageView;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.DumpHelper;
import com.cybemex.common.util.IntentHelper;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.SyncInfo;

import java.util.UUID;

@SuppressLint("ValidFragment")
public class ProfileFragment extends BaseSolnobexFragment implements RequestExecutor.RequestCallback<UserInfo> {

  private static final String DIALOG_ATTACH_LOG = "dialog_attach_log";

  private com.solnobex.Configuration mConf;
  private SharedPreferences mPref;

  /**
   * Created once per fragment and bound to the main looper; it is handed out through
   * getMainHandler for the request callback.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private AttachLogDialogController mAttachLogDialogController;

  public ProfileFragment(FragmentController fragmentController) {
    super(fragmentController);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mConf = com.solnobex.Configuration.getInstance();
    mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Built here, after the base class's onCreate has run, so it receives the dialog manager the
    // base fragment holds.
    mAttachLogDialogController = new AttachLogDialogController(mDialogManager);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The layout is rebuilt on every resume, so a login or logout made on another screen is
    // reflected when the user comes back, and a new profile request is fired each time.
    setContentView();
  }

  private void setContentView() {
    // The login type is checked on each call; logout sets it to Off before calling back in here,
    // which is how the login prompt replaces the profile.
    if (mConf.loginType == Configuration.LoginType.Off) {
      setContentView(R.layout.need_login);
      ViewHelper.setViewText(R.id.text_needLogin, getView(), R.string.msg_needLogIn_profile);
      findViewById(R.id.btn_login).setOnClickListener(mClickListener);
    } else {
      setContentView(R.layout.profile);
      // The stored copy fills the screen right away, so the user sees data while the network
      // request below is still running.
      final UserInfo userInfo = UserInfo.load(getActivity());
      setDataToView(userInfo);
      findViewById(R.id.btn_tellFriend).setOnClickListener(mClickListener);
      findViewById(R.id.btn_visitWebsite).setOnClickListener(mClickListener);
      findViewById(R.id.btn_contactSupport).setOnClickListener(mClickListener);
      findViewById(R.id.btn_reportProblem).setOnClickListener(mClickListener);
      findViewById(R.id.btn_logout).setOnClickListener(mClickListener);
      findViewById(R.id.btn_following).setOnClickListener(mClickListener);
      findViewById(R.id.btn_followers).setOnClickListener(mClickListener);
      findViewById(R.id.btn_underTheHood).setOnClickListener(mClickListener);

      // The request is keyed by the stored username, which falls back to an empty string when no
      // name is stored.
      final UserInfoExecutor executor = new UserInfoExecutor(getActivity(),
          mPref.getString("pref_username", ""));
      executor.addRequestCallback(this);
      APIRequestManager.execute(executor);
    }
  }

  private void setDataToView(UserInfo userInfo) {
    final AsyncImageView avatarView = (AsyncImageView) findViewById(R.id.img_avatar);
    // The cache key is built from the username, so "ann" gives "avatar_ann" and each user's avatar
    // is cached separately.
    avatarView.setImage("avatar_" + userInfo.username, userInfo.getAvatarCacheFile(), userInfo.getAvatarUrl());
    ViewHelper.setViewText(R.id.text_username, getView(), userInfo.username);
    ViewHelper.setViewText(R.id.text_spike_count, getView(), getString(R.string.label_spikeCount, userInfo.spikeCount));
    // rtw is scaled by 1000 before formatting, so a value of 2.5 is passed as 2500.0 and the
    // geosteps label is appended after it.
    ViewHelper.setViewText(R.id.text_rtw, getView(), Utils.formatGeosteps(userInfo.rtw * 1000.0) + " geosteps\u2122");
    ViewHelper.setViewText(R.id.text_following_count, getView(), Integer.toString(userInfo.followingCount));
    ViewHelper.setViewText(R.id.text_followers_count, getView(), Integer.toString(userInfo.followersCount));
  }


  /**
   * One listener serves every button on both layouts and tells them apart by view id.
   */
  private View.OnClickListener mClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      if (v.getId() == R.id.btn_login) {
        getFragmentController().navigateTo("tag_login", null, true);
      } else if (v.getId() == R.id.btn_logout) {
        // Logout order matters: local data and credentials go first, then sync state, then the
        // login type, so the final setContentView sees Off and builds the login prompt instead of
        // starting a new profile request.
        getActivity().getContentResolver().delete(mConf.getLogEntryUri(), null, null);

        final SharedPreferences.Editor editor = mPref.edit();
        editor.remove("pref_user_id");
        editor.remove("pref_username");
        editor.remove("pref_real_name");
        editor.remove("pref_user_api_key");
        editor.remove("pref_as_guest");
        // The Facebook token is kept in debuggable builds, so a developer can log out without
        // losing it.
        if (!mConf.isDebuggable()) {
          editor.remove("pref_facebook_token");
        }
        // commit writes synchronously, so the keys are gone before the rest of the logout reads
        // preferences.
        editor.commit();

        final SyncInfo syncInfo = SyncInfo.load(getActivity());
        // A new sync UUID with cleared stats and a version of 0 makes the next sync start over
        // instead of continuing the previous user's state.
        syncInfo.syncUUID = UUID.randomUUID().toString();
        syncInfo.syncLastStats = null;
        syncInfo.syncLastVersion = 0L;
        syncInfo.save(getActivity());

        mConf.loginType = Configuration.LoginType.Off;
        mConf.clearCacheFolder();
        getActivity().sendBroadcast(new Intent("com.solnobex.action_logoff"));
        setContentView();
        ViewHelper.setViewText(R.id.text_needLogin, mContainer, R.string.msg_needLogIn_profile);
      } else if (v.getId() == R.id.btn_tellFriend) {
        IntentHelper.startActivityWrapper(ProfileFragment.this, IntentHelper.getEmailIntent(
            getString(R.string.app_name),
            getString(R.string.email_tellFriend_body, mPref.getString("pref_username", "")), null,
            null));

      } else if (v.getId() == R.id.btn_visitWebsite) {
        IntentHelper
            .startActivityWrapper(ProfileFragment.this, IntentHelper.getBrowserIntent("http://homepage.example/"));

      } else if (v.getId() == R.id.btn_contactSupport) {
        final Intent intent = IntentHelper.getEmailIntent(mConf.getAppName(getActivity()),
            getString(R.string.email_contactSupport_body) + DumpHelper.generateDebugString(getActivity()),
            new String[]{"support@helpdesk.example"}, null);
        IntentHelper.startActivityWrapper(ProfileFragment.this, intent);

      } else if (v.getId() == R.id.btn_reportProblem) {
        // Opens the yes/no dialog whose answers decide whether a dump is attached to the report.
        mAttachLogDialogController.showDialog(DIALOG_ATTACH_LOG);
      } else if (v.getId() == R.id.btn_following) {
        final Bundle args = new Bundle();
        ControllerArguments.setWebUrl(args, mConf.getAPIServerUrl()
            + "user/myaccount_app?section=following&create_session_cookie=1");
        getFragmentController().navigateTo("tag_web_view", args, true);
      } else if (v.getId() == R.id.btn_followers) {
        final Bundle args = new Bundle();
        ControllerArguments.setWebUrl(args, mConf.getAPIServerUrl()
            + "user/myaccount_app?section=followers&create_session_cookie=1");
        getFragmentController().navigateTo("tag_web_view", args, true);
      } else if (v.getId() == R.id.btn_underTheHood) {
        getFragmentController().navigateTo("tag_advance", null, true);
      }
    }
  };

  @Override
  public void updateProgress(Integer... progress) {
    // Progress can arrive after the fragment is gone or paused; touching the activity then could
    // fail, so these calls are dropped.
    if (isDetached() || !isResumed() || getActivity() == null) {
      return;
    }

    // Only 0 and 100 have an effect: 0 shows the indeterminate spinner and 100 hides it. Any other
    // value, or an empty array, leaves it unchanged.
    if (progress.length > 0 && progress[0] == 0) {
      getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    } else if (progress.length > 0 && progress[0] == 100) {
      getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }
  }

  @Override
  public void updateProgressText(String... texts) {
  }

  @Override
  public void onRequestComplete(UserInfo result) {
    if (isDetached() || !isResumed() || getActivity() == null) {
      return;
    }

    // The login type is checked again because the user may log out while the request is still
    // running; without this check a late result would overwrite the login prompt with old profile
    // fields.
    if (result != null && mConf.loginType != Configuration.LoginType.Off) {
      setDataToView(result);
    }
  }

  @Override
  public void onRequestCancelled(UserInfo result) {
  }

  @Override
  public void onRequestFailed(UserInfo result, String errorMsg) {
    if (isDetached() || !isResumed() || getActivity() == null) {
      return;
    }

    // The error message from the executor is shown unchanged as a short toast.
    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public Handler getMainHandler() {
    return mHandler;
  }

  private class AttachLogDialogController extends DialogController {

    public AttachLogDialogController(DialogManager manager) {
      super(manager);
    }

    @Override
    public Dialog prepareDialog(String dialogTag) {
      // Every tag gets the same attach-log question, and both answers go to
      // mAttachLogDialogCallback.
      return getManager().getYesNoDialog(
          dialogTag,
          getString(R.string.title_attachLog),
          getString(R.string.msg_attachLog),
          getString(R.string.label_attach),
          getString(R.string.label_dontAttach),
          true,
          mAttachLogDialogCallback
      );
    }


    private DialogManager.UtilDialogCallback mAttachLogDialogCallback = new DialogManager.UtilDialogCallback() {

      @Override
      public void onYes() {
        // Same support email as onNo, but with the file produced by DumpHelper.dump from all dump
        // handlers passed as the attachment.
        final Intent intent = IntentHelper.getEmailIntent(mConf.getAppName(getActivity()),
            getString(R.string.email_reportProblem_body) + DumpHelper.generateDebugString(getActivity()),
            new String[]{"support@helpdesk.example"}, DumpHelper.dump(getActivity(),
            DumpHelper.getDumpHandlers()));
        IntentHelper.startActivityWrapper(ProfileFragment.this, intent);
      }

      @Override
      public void onNo() {
        // The user declined the attachment, so only the debug string in the body is sent.
        final Intent intent = IntentHelper.getEmailIntent(mConf.getAppName(getActivity()),
            getString(R.string.email_reportProblem_body) + DumpHelper.generateDebugString(getActivity()),
            new String[]{"support@helpdesk.example"}, null);
        IntentHelper.startActivityWrapper(ProfileFragment.this, intent);
      }
    };
  }
}
