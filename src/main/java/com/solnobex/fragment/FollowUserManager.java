/*
 * Runs the follow/unfollow flow for one user and, after a follow, offers to mark that user as a
 * friend. toggleFollowState stores the user and sends a request for the opposite of its current
 * following flag. The follow callback reads the response: a null result counts as an unfollow, and
 * a result whose second value is false stores the returned cohort id and opens the yes/no dialog.
 * Choosing yes sends a mark-as-friend request with that cohort id. Both request callbacks turn
 * progress values 0 and 100 into showing and dismissing a shared progress dialog, and report
 * failures as toasts.
 */
package com.solnobex.fragment;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.solnobex.R;
import com.solnobex.entity.UserInfo;
import com.solnobex.services.FollowUserExecutor;
import com.solnobex.services.MarkAsFriendExecutor;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.activity.UtilsDialogController;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;

public class FollowUserManager extends DialogController {
    /**
     * Key passed to showDialog after a follow; prepareDialog builds the same mark-as-friend dialog
     * whatever key it receives.
     */
    public static final String DIALOG_MARK_AS_FRIEND = "dialog_mark_as_friend";
    private UtilsDialogController mUtilsDialogController;
    private Handler mHandler;
    private UserInfo mUserInfo;
    /**
     * Cohort id taken from the follow response and read later by the dialog's yes handler.
     */
    private String mCohortId;
    private OnFollowingListener mOnFollowingListener;
    /**
     * Notified only after the local following flag has flipped, so onFollowed means the user is
     * now followed.
     */
    public interface OnFollowingListener {
        void onFollowed();

        void onUnFollowed();
    }
    /**
     * Constructor.
     *
     * @param dialogManager A dialog manager to show dialog.
     */
    public FollowUserManager(DialogManager dialogManager, UtilsDialogController utilsDialogController,
                             OnFollowingListener onFollowingListener) {
        super(dialogManager);

        mUtilsDialogController = utilsDialogController;
        // Returned from getMainHandler by both request callbacks, so each executor receives a
        // handler bound to the main looper.
        mHandler = new Handler(Looper.getMainLooper());
        mOnFollowingListener = onFollowingListener;
    }

    @Override
    public Dialog prepareDialog(String key) {
        // Reads mUserInfo.username, so toggleFollowState must have run first; the dialog is only
        // requested from the follow callback, which keeps that order.
        return getManager().getYesNoDialog(key, null, getString(R.string.msg_markAsFriend, mUserInfo.username),
                getString(R.string.label_markAsFriend), getString(R.string.label_no), true,
                mMarkAsFriendDialogCallback);
    }

    private DialogManager.UtilDialogCallback mMarkAsFriendDialogCallback = new DialogManager.UtilDialogCallback() {
        @Override
        public void onYes() {
            // Uses the cohort id saved by the follow callback, so this must not run before a
            // follow response has set mCohortId.
            MarkAsFriendExecutor makeAsFriendExecutor = new MarkAsFriendExecutor(getActivity(), mCohortId,
                    true);
            makeAsFriendExecutor.addRequestCallback(mMakeAsFriendCallback);
            APIRequestManager.execute(makeAsFriendExecutor);
        }
    };

    public void toggleFollowState(UserInfo userInfo) {
        mUserInfo = userInfo;
        // Asks the server for the opposite of the current flag, but the flag itself changes only
        // when the response arrives, in onRequestComplete.
        FollowUserExecutor request = new FollowUserExecutor(getActivity(), mUserInfo.id,
                !mUserInfo.following);
        request.addRequestCallback(mFollowUserCallback);
        APIRequestManager.execute(request);
    }


    private RequestExecutor.RequestCallback<Pair<String, Boolean>> mFollowUserCallback = new RequestExecutor
                                                                                                   .RequestCallback<Pair<String, Boolean>>() {

        @Override
        public void updateProgress(Integer... value) {
            // Only 0 (start) and 100 (end) have an effect; any other progress value, or an empty
            // array, is ignored.
            if (value.length > 0 && value[0] == 0) {
                mUtilsDialogController.showProgressDialog(getString(R.string.msg_sending));
            } else if (value.length > 0 && value[0] == 100) {
                mUtilsDialogController.dismissProgressDialog();
            }
        }

        @Override
        public void updateProgressText(String... text) {

        }
        @Override
        public void onRequestComplete(Pair<String, Boolean> result) {
            try {
                if (result != null) {
                    // With a result like ("abc", false), "abc" becomes mCohortId and the friend
                    // dialog opens; with a true second value nothing is shown.
                    if (!result.second) {
                        mCohortId = result.first;
                        // Ask if they want to mark as it a friend.
                        showDialog(DIALOG_MARK_AS_FRIEND);
                    }
                } else {
                    // A null result is treated as an unfollow and only produces a toast.
                    Toast.makeText(getActivity(), getString(R.string.msg_unFollowed, mUserInfo.username), Toast
                            .LENGTH_SHORT).show();
                }

                // Runs for both branches; because the whole block is wrapped in a catch-all, an
                // exception thrown before this line leaves the flag unchanged and notifies no
                // listener.
                mUserInfo.following = !mUserInfo.following;
                if (mOnFollowingListener != null) {
                    if (mUserInfo.following) {
                        mOnFollowingListener.onFollowed();
                    } else {
                        mOnFollowingListener.onUnFollowed();
                    }
                }
            } catch (Exception e) {
                // No op.
            }
        }

        @Override
        public void onRequestCancelled(Pair<String, Boolean> result) {

        }

        @Override
        public void onRequestFailed(Pair<String, Boolean> result, String message) {
            // Only shows the message; the following flag and listener stay untouched on failure.
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };

    private RequestExecutor.RequestCallback<Void> mMakeAsFriendCallback = new RequestExecutor.RequestCallback<Void>
            () {

        @Override
        public void updateProgress(Integer... value) {
            if (value.length > 0 && value[0] == 0) {
                mUtilsDialogController.showProgressDialog(getString(R.string.msg_sending));
            } else if (value.length > 0 && value[0] == 100) {
                mUtilsDialogController.dismissProgressDialog();
            }
        }
        @Override
        public void updateProgressText(String... text) {

        }
        // Uses the same mUserInfo set by the toggle that led to this dialog.
        @Override
        public void onRequestComplete(Void result) {
            // User is marked as friend
            Toast.makeText(getActivity(), getString(R.string.msg_nowIsFriend, mUserInfo.username), Toast.LENGTH_SHORT)
                 .show();
        }

        @Override
        public void onRequestCancelled(Void result) {

        }

        @Override
        public void onRequestFailed(Void result, String message) {
            // Show failed message.
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };
}
