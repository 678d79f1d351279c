/*
 * A list fragment base that swaps the stock list for a pull-to-refresh list and sends each pull to
 * abstract top or bottom refresh hooks, chosen by the list's current mode. When
 * mRefreshInBackground is set, the hook runs in an AsyncTask. Its matching "complete" hook and
 * refreshComplete then run in onPostExecute. The root view is captured in onCreateView, and
 * findViewById, setRefreshing and refreshComplete all depend on it.
 */
package com.solnobex.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.solnobex.R;
import com.solnobex.activity.FragmentController;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cybemex.common.activity.DialogManager;

public abstract class BaseListFragment extends SherlockListFragment {

    /**
     * The id of the container that wraps the default list in the view returned by
     * super.onCreateView; it is looked up there to swap in the pull-to-refresh layout.
     */
    static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

    /**
     * When false, refresh hooks run directly in the listener, and neither the complete hooks nor
     * refreshComplete are called, so ending the refresh indicator is left to the subclass.
     */
    protected boolean mRefreshInBackground;
    protected DialogManager mDialogManager;

    private FragmentController mFragmentController;

    protected FragmentController getFragmentController() {
        return mFragmentController;
    }

    public void setFragmentController(FragmentController fragmentController) {
        mFragmentController = fragmentController;
    }

    public BaseListFragment(FragmentController fragmentController)
    {
        mFragmentController = fragmentController;
        // Sets an empty Bundle so subclasses can add arguments without a null check.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement DialogManager.DialogManagerAdapter, or this cast
        // throws ClassCastException.
        mDialogManager = ((DialogManager.DialogManagerAdapter) getActivity()).getDialogManager();
    }

    private PullToRefreshListView mPullRefreshListView;
    private FrameLayout mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        // replace the default list inside the internal list container with the pull-to-refresh layout
        final FrameLayout listContainer = (FrameLayout) findViewById(INTERNAL_LIST_CONTAINER_ID);
        // The stock android.R.id.list view is removed before R.layout.feed is inflated into the
        // same container, so the container holds only the pull-to-refresh list.
        listContainer.removeView(findViewById(android.R.id.list));
        inflater.inflate(R.layout.feed, listContainer, true);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                if(!mRefreshInBackground)
                {
                    // Do work to refresh the list here.
                    if(mPullRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH)
                    {
                        onRefreshFromTop();
                    }
                    else
                    {
                        onRefreshFromBottom();
                    }
                }
                else
                {
                    // Each pull starts a new task instance, because an AsyncTask can execute only
                    // once.
                    new RefreshTask().execute();
                }
            }
        });

        return mRootView;
    }

    private class RefreshTask extends AsyncTask<Void,Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The mode is read again here, on the worker thread, rather than passed in from the
            // listener.
            if(mPullRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH)
            {
                onRefreshFromTop();
            }
            else
            {
                onRefreshFromBottom();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The mode is checked once more on the main thread to pick the completion hook.
            // refreshComplete then runs for either direction.
            if(mPullRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH)
            {
                onRefreshFromTopComplete();
            }
            else
            {
                onRefreshFromBottomComplete();
            }
            refreshComplete();
            super.onPostExecute(result);
        }
    }
    @Override
    public LoaderManager getLoaderManager() {
        // Returns the activity's loader manager, so loader ids are shared with other fragments of
        // the same activity.
        return getActivity().getSupportLoaderManager();
    }

    public abstract void onRefreshFromTop();
    public abstract void onRefreshFromTopComplete();//gets called when refresh from top is done
    public abstract void onRefreshFromBottom();
    public abstract void onRefreshFromBottomComplete();




    @Override
    public void onStart() {
        super.onStart();

        // Hides the activity's indeterminate progress spinner whenever the fragment starts.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }

    public View findViewById(int id)
    {
        // Searches only within the root view saved in onCreateView; calling this before
        // onCreateView fails on a null root.
        return mRootView.findViewById(id);
    }


    protected void setRefreshing()
    {
        mPullRefreshListView.setRefreshing(false);
    }
    protected void refreshComplete()
    {

        mPullRefreshListView.onRefreshComplete();

    }
}
