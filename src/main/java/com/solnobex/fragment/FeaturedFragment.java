/*
 * Shows a placeholder layout, fetches a featured entry in the background and, once it arrives,
 * navigates to a spike screen showing it. A new request is started each time the view is created.
 * The callback stores the result and navigates only if the fragment is visible then. On failure it
 * shows a toast only while the fragment is attached and resumed.
 */
package com.solnobex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnobex.R;
import com.solnobex.activity.FragmentController;
import com.solnobex.services.FeaturedSpikeExecutor;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.welrinia.gpslog.entity.LogEntry;

public class FeaturedFragment extends BaseSolnobexFragment {

    public FeaturedFragment(FragmentController fragmentController)
    {
        super(fragmentController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.coming_soon);

        FeaturedSpikeExecutor executor = new FeaturedSpikeExecutor(getActivity());
        executor.addRequestCallback(mFeaturedSpikeCallback);
        // The callback is registered before the request runs, so the result can reach
        // mFeaturedSpikeCallback.
        APIRequestManager.execute(executor);

        return mContainer;
    }

    /**
     * Keeps the latest result even when the fragment is not visible and no navigation happens.
     */
    LogEntry mFeaturedSpike = null;

    /**
     * Bound to the main looper and returned through getMainHandler.
     */
    private Handler mHandler  = new Handler(Looper.getMainLooper());
    private RequestExecutor.RequestCallback<LogEntry> mFeaturedSpikeCallback = new RequestExecutor.RequestCallback<LogEntry>() {
        @Override
        public void updateProgress(Integer... integers) {

        }

        @Override
        public void updateProgressText(String... status) {

        }

        @Override
        public void onRequestComplete(LogEntry result) {
            mFeaturedSpike = result;

            if(isVisible())
            {
                showFeaturedSpike();
            }
        }

        @Override
        public void onRequestCancelled(LogEntry result) {
            Log.v("featured spike request cancelled");
        }

        @Override
        public void onRequestFailed(LogEntry result, String errorMsg) {
            // Skips the toast when the fragment has been detached or is not resumed, so no toast
            // appears for a fragment the user has left.
            if(!isDetached() && isResumed())
            {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };

    private void showFeaturedSpike() {
        Bundle argument = new Bundle();
        // The entry is passed as a Serializable under "argument_entity" with ACTION_VIEW, and
        // navigateTo is called with false as its third argument.
        argument.putSerializable("argument_entity", mFeaturedSpike);
        argument.putString("argument_action", Intent.ACTION_VIEW);
        getFragmentController().navigateTo("tag_spike", argument, false);
    }
}
