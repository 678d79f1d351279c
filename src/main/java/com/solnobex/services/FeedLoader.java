/*
 * Loads one of seven server feeds of LogEntry records, chosen by the loader id, which sets the API
 * path and whether the result is kept in a serialized file on disk. loadInBackground reads the
 * stored user id and API key, may first post the cached feed to the main thread, then runs a
 * blocking request for a page of 20 entries. The request listeners leave their outcome in
 * mRemoteFeed and mErrorMsg, which are merged into mFeed and written back to the cache when no
 * error message is set. The refresh and load-more flags in mArgs steer each load and are cleared
 * once it ends. ContentChangedReceiver turns app broadcasts into new refreshes until onReset
 * unregisters it.
 */
package com.solnobex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.SerializationHelper;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.service.ShareSpikeExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads a spike feed from the API server, caching it on disk where applicable.
 */
public class FeedLoader extends AsyncTaskLoader<List<LogEntry>> {


    /**********************************************************************************************/
    /********************************************* Static *****************************************/
    /**********************************************************************************************/


    public static final int LOADER_INVALID = -1;
    public static final int LOADER_GLOBAL_FRESH = 0;
    public static final int LOADER_GLOBAL_POPULAR = 1;
    public static final int LOADER_GLOBAL_AWESOME = 2;
    public static final int LOADER_COHORT = 3;
    public static final int LOADER_YOU = 4;
    public static final int LOADER_USER = 5;
    public static final int LOADER_NEAR = 6;


    /**********************************************************************************************/
    /********************************************** Field *****************************************/
    /**********************************************************************************************/


    private ContentChangedReceiver mContentObserver;
    /**
     * Holds the refresh and load-more flags plus inputs such as the username and coordinates. The
     * constructor, setArguments, loadInBackground and the receiver all write into this same
     * Bundle.
     */
    private Bundle mArgs = new Bundle();

    /**
     * Set only by the failure listener and kept until getErrorMsgAndClear runs. While it is
     * non-empty, loadInBackground skips writing the cache file.
     */
    private String mErrorMsg;

    /**
     * Built from the feed directory and the API path, so "cohort/feed.json" lands in a "cohort"
     * subfolder. The USER and NEAR paths hold format placeholders, but those loaders never read or
     * write the file because mUseCache is false for them.
     */
    private File mCacheFile;
    private boolean mUseCache;
    private String mApiPath;

    /**
     * Null means nothing is loaded yet, which onStartLoading treats as a reason to force a load.
     * It grows page by page under load-more.
     */
    private List<LogEntry> mFeed;
    /**
     * True while the server part of a load runs. While it is set, onStartLoading will not force a
     * second load for a pending refresh or load-more.
     */
    private boolean mLoading;

    private SharedPreferences mPref;
    private Configuration mConf;


    public FeedLoader(Context context, int id, Bundle args) {
        super(context);

        mConf = Configuration.getInstance();
        mPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the first five ids use the disk cache. USER and NEAR always go to the server
        // because their paths depend on arguments.
        switch (id) {
            case LOADER_GLOBAL_FRESH:
                mApiPath = "fresh.json";
                mUseCache = true;
                break;
            case LOADER_GLOBAL_POPULAR:
                mApiPath = "popular.json";
                mUseCache = true;
                break;
            case LOADER_GLOBAL_AWESOME:
                mApiPath = "awesome.json";
                mUseCache = true;
                break;
            case LOADER_COHORT:
                mApiPath = "cohort/feed.json";
                mUseCache = true;
                break;
            case LOADER_YOU:
                mApiPath = "you/feed.json";
                mUseCache = true;
                break;
            case LOADER_USER:
                mApiPath = "%s/feed.json";
                mUseCache = false;
                break;
            case LOADER_NEAR:
                mApiPath = "global/feed.json?near=%f,%f";
                mUseCache = false;
                break;
            default:
                new UDeliveryException("unknown loader index.");
        }

        mCacheFile = new File(mConf.getFeedDir(), mApiPath);
        // Merges into mArgs instead of replacing it, so keys from earlier calls stay unless
        // overwritten.
        setArguments(args);
    }


    // ---------------------------------------------------------------------------
    // Public Interface.
    // ---------------------------------------------------------------------------

    public Bundle getArguments() {
        return mArgs;
    }

    public void setArguments(Bundle args) {
        if (args != null) {
            // putAll overwrites keys with the same name, so a later refresh flag replaces an
            // earlier one.
            mArgs.putAll(args);
        }
    }


    /**
     * Loads the feed on a worker thread.
     *
     * @return The result of the load operation.
     */
    @Override
    public List<LogEntry> loadInBackground() {

        String userId = mPref.getString("pref_user_id",
                null);
        String apiKey = mPref.getString("pref_user_api_key",
                null);

        // The personal feeds need both credentials. Without them the loader clears its flags and
        // returns a new empty list with no request, and that list also becomes mFeed.
        if ((getId() == FeedLoader.LOADER_YOU || getId() == FeedLoader.LOADER_COHORT)
                && (Utils.isEmptyString(userId)
                || Utils.isEmptyString(apiKey))) {
            ControllerArguments.setRefresh(mArgs, false);
            ControllerArguments.setLoadMore(mArgs, false);

            mFeed = new ArrayList<LogEntry>();
            return mFeed;
        } else {
            // For faster launching, deliver cached feed first while reloading feed from server again.
            boolean cacheMode = false;

            // The cache is read only when nothing is in memory yet. Reloads after the first one go
            // straight to mFeed and the server.
            if (!Utils.isEmptyFile(mCacheFile)
                    && mUseCache
                    && mFeed == null) {
                Log.d("Found cached feed");
                mFeed = (List<LogEntry>) SerializationHelper.deserialize(Utils.
                        fileToBytes(mCacheFile));
                cacheMode = true;
            }

            if (mFeed == null) {
                mFeed = new ArrayList<LogEntry>();
            }

            // The cached feed is shown early only when this call actually read it and a refresh or
            // load-more is pending; the server load then continues below.
            if ((ControllerArguments.getRefresh(mArgs)
                    || ControllerArguments.getLoadMore(mArgs))
                    && !Utils.isEmptyCollection(mFeed) && cacheMode) {
                Log.d("deliver cached data, and continue to refresh.");
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Merged here and copied, so the main thread never reads mFeed while the request
                // below changes it.
                final List<LogEntry> cachedFeed = new ArrayList<LogEntry>(getMergedFeed());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverResult(cachedFeed);
                    }
                });
            } else if ((!ControllerArguments.getRefresh(mArgs)
                    && !ControllerArguments.getLoadMore(mArgs))
                    && mUseCache) {
                Log.d("No need to get server data, use cached data.");
                return getMergedFeed();
            }

            // Cleared on every return path below, including the early return for too small a feed.
            mLoading = true;
            SolnobexAPIRequest request = new SolnobexAPIRequest(getContext());
            request.httpMethod = "GET";

            // NEAR's %f writes each coordinate with six decimal places and a point, whatever the
            // device locale.
            switch (getId()) {
                case FeedLoader.LOADER_USER:
                    // The username replaces the "%s" in "%s/feed.json", giving a path such as
                    // "alice/feed.json".
                    request.url += String.format(mApiPath,
                            ControllerArguments.getUsername(mArgs));
                    break;
                case FeedLoader.LOADER_NEAR:
                    request.url += String.format(Locale.US, mApiPath,
                            ControllerArguments.getLatitude(mArgs),
                            ControllerArguments.getLongitude(mArgs));
                    break;
                default:
                    request.url += mApiPath;
                    break;
            }

            // Credentials are sent when present, even for the public feeds, so the server can
            // personalise them.
            if (!Utils.isEmptyString(userId)) {
                request.addArgument("user_id", userId);
            }
            if (!Utils.isEmptyString(apiKey)) {
                request.addArgument("user_api_key", apiKey);
            }

            int page = 1;
            if (ControllerArguments.getLoadMore(mArgs)
                    && !Utils.isEmptyCollection(mFeed)) {
                // The next page follows from the current size in steps of 20, rounded half up. For
                // example, 40 entries give 2.0, so page 3. 45 entries give 2.25, so page 3 too,
                // and the 5 extra rows are replaced later. 50 entries give 2.5, which rounds to 3,
                // so page 4.
                page = Math.round(mFeed.size()
                        / 20.0F) + 1;

                // Sizes 1 to 9 round to 0 and give page 1, so load-more stops here without a
                // request.
                if (page <= 1) {
                    ControllerArguments.setRefresh(mArgs, false);
                    ControllerArguments.setLoadMore(mArgs, false);
                    mLoading = false;
                    return getMergedFeed();
                }
            }

            // Page 1 gives offset 0; page 3 gives offset 40.
            int offset = page * 20 - 20;
            int limit = 20;
            request.addArgument("offset", Integer.toString(offset));
            request.addArgument("limit", Integer.toString(limit));

            request.setOnRequestSuccessListener(mRequestSuccessListener);
            request.setOnRequestFailedListener(mRequestFailedListener);
            // Blocks this worker thread until the reply is handled, so the code below can read
            // what the listeners stored.
            request.execute(null);

            // Load-more puts the server page in place of the rows held from its offset on, any
            // other load takes it as is. On failure the listener sets mRemoteFeed to the current
            // feed, so a refresh keeps what was shown and a load-more adds nothing.
            if (ControllerArguments.getRefresh(mArgs)
                    || Utils.isEmptyCollection(mFeed)) {
                mFeed = mRemoteFeed;
            } else {
                if (ControllerArguments.getLoadMore(mArgs)) {
                    // On failure mRemoteFeed is mFeed itself, and this identity check keeps the
                    // list from being cleared and appended to itself. With 45 rows and offset 40,
                    // rows 40 to 44 are dropped before the new page is added.
                    if (mRemoteFeed != mFeed) {
                        mFeed.subList(Math.min(offset, mFeed.size()), mFeed.size()).clear();
                        mFeed.addAll(mRemoteFeed);
                    }
                } else {
                    mFeed = mRemoteFeed;
                }
            }

            // Writes the whole merged list, so a later first start can show every page fetched so
            // far.
            if (mUseCache && Utils.isEmptyString(mErrorMsg)) {
                byte[] data = SerializationHelper.serialize(mFeed);
                Utils.bytesToFile(data, mCacheFile);
            }

            // Clearing both flags keeps onStartLoading from forcing the same load again.
            ControllerArguments.setRefresh(mArgs, false);
            ControllerArguments.setLoadMore(mArgs, false);
            mLoading = false;
            return getMergedFeed();
        }
    }

    @Override
    protected void onStartLoading() {
        Log.d("Start loading feed with Argument :: %s", mArgs);
        // A load is forced for a pending refresh or load-more only when none is running, or
        // whenever no feed is in memory. Otherwise a copy of the in-memory feed is delivered at
        // once.
        if ((ControllerArguments.getRefresh(mArgs) && !mLoading)
                || (ControllerArguments.getLoadMore(mArgs) && !mLoading)
                || mFeed == null) {
            forceLoad();
            // The receiver is created and registered only once per loader, on the first forced
            // load.
            if (mContentObserver == null) {
                mContentObserver = new ContentChangedReceiver(this);
            }
        } else {
            Log.d("load feed to memory.");
            deliverResult(getMergedFeed());
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Dropping the feed makes the next start load again and read the disk cache once more.
        mFeed = null;

        // Stop listening for content change broadcasts
        if (mContentObserver != null) {
            // Pairs with the registration in the receiver's constructor, so a later start
            // registers a new receiver.
            getContext().unregisterReceiver(mContentObserver);
            mContentObserver = null;
        }
    }

    /**
     * Returns a new list each time, so callers can hold it while mFeed keeps changing. Only
     * LOADER_YOU mixes in local records.
     */
    private List<LogEntry> getMergedFeed() {

        List<LogEntry> feed;
        if (getId() == LOADER_YOU) {
            // Local entries come first in the result and server entries follow.
            List<LogEntry> localEntries = LogEntry.listExportLogEntries(getContext());
            feed = localEntries;
            if (!Utils.isEmptyCollection(localEntries)) {

                // Iterate backwards so that removals don't shift unvisited entries
                for (int i = localEntries.size() - 1; i >= 0; i--) {

                    // Kept before any removal, so a deleted local entry still removes the server
                    // entry with the same UUID.
                    LogEntry localSpike = localEntries.get(i);

                    // filter deleted logs
                    if (localEntries.get(i).isDeleted()) {
                        localEntries.remove(i);
                    } else {

                        // Local copies are marked with version -1, which sets them apart from
                        // server entries.
                        localEntries.get(i).serverVersion = -1L;

                        // Asynchronously start pending uploads
                        ShareSpikeExecutor executor = ShareSpikeExecutor
                                .getExecutor(localEntries.get(i).entryUUID);
                        // An upload is started only when no executor is already registered for
                        // that UUID, so repeated merges do not queue the same upload twice.
                        if (executor == null) {
                            executor = new ShareSpikeExecutor(getContext(),
                                    localEntries.get(i).primaryKey, localEntries.get(i).entryUUID, false);
                            executor.setAsyncUpload(true);
                            APIRequestManager.execute(executor);
                        }
                    }

                    // Filter any remote logs that has the same UUID
                    for (int j = mFeed.size() - 1; j >= 0; j--) {
                        if (localSpike.entryUUID
                                .equals(mFeed.get(j).entryUUID)) {
                            // Removes the entry from mFeed itself, not from a copy, so the server
                            // duplicate stays gone in later merges and in the cached file.
                            mFeed.remove(j);
                        }
                    }
                }

                feed.addAll(mFeed);
            } else if (mFeed != null) {
                feed = new ArrayList<LogEntry>(mFeed);
            } else {
                feed = new ArrayList<LogEntry>();
            }
        } else {
            feed = new ArrayList<LogEntry>(mFeed);
        }

        return feed;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Hands the message back once and clears it, which also lets the next successful load write
     * the cache again.
     */
    public String getErrorMsgAndClear() {
        String errorMsg = mErrorMsg;
        mErrorMsg = null;
        return errorMsg;
    }


    /**
     * Call back when receive feed list from API server.
     */
    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener
            = new ServerRequest.OnRequestSuccessListener() {
        @Override
        public void onSuccess(ServerReply serverReply) {

            // mRemoteFeed receives the parsed spikes, which stay null when the reply has no
            // "spikes" text.
            SolnobexAPIReply reply = (SolnobexAPIReply) serverReply;
            // Receive Feed successfully.
            mRemoteFeed = reply.spikes;
        }
    };


    private ServerRequest.OnRequestFailedListener mRequestFailedListener
            = new ServerRequest.OnRequestFailedListener() {
        @Override
        public void onFailed(ServerRequest request, ServerReply reply,
                             ServerConnectionException exception) {
            // Prefers the exception's message, then the server's message, then a generic string,
            // so mErrorMsg is non-null after every failure.
            if (exception != null) {
                mErrorMsg = exception.getErrorMessage(getContext());
            } else if (reply != null) {
                mErrorMsg = reply.message;
            } else {
                mErrorMsg = getContext().getString(R.string.error_unknown);
            }
            // Pointing at the current list lets the merge step keep what was shown and skip the
            // append.
            mRemoteFeed = mFeed;
        }
    };


    /**
     * Written by the listeners while execute runs and read right after it returns, on the same
     * worker thread.
     */
    private List<LogEntry> mRemoteFeed;


    /**
     * It monitors the content change events.
     */
    public static class ContentChangedReceiver extends BroadcastReceiver {

        final FeedLoader mLoader;


        /**
         * Registering in the constructor ties the receiver to the loader's context until onReset
         * unregisters it.
         */
        public ContentChangedReceiver(FeedLoader loader) {
            this.mLoader = loader;

            // Listen for upload, login, logoff and follow broadcasts
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_upload_complete");
            filter.addAction("com.solnobex.action_login");
            filter.addAction("com.solnobex.action_logoff");
            filter.addAction("action_follow_successed");
            mLoader.getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every loader is told its content changed after an upload, but only the personal feed
            // also sets the refresh flag that triggers a server load.
            if (intent.getAction().equals("action_upload_complete")) {
                if (mLoader.getId() == FeedLoader.LOADER_YOU) {
                    ControllerArguments.setRefresh(mLoader.mArgs, true);
                }
                mLoader.onContentChanged();
            } else if (intent.getAction().equals("com.solnobex.action_login")) {
                ControllerArguments.setRefresh(mLoader.mArgs, true);
                mLoader.onContentChanged();
            } else if (intent.getAction().equals("com.solnobex.action_logoff")) {
                // Clearing the cache folder and dropping mFeed forces the next load to fetch from
                // the server with the logged-off state.
                mLoader.mConf.clearCacheFolder();
                ControllerArguments.setRefresh(mLoader.mArgs, true);
                // Clear Old Feed Cache.
                mLoader.mFeed = null;
                mLoader.onContentChanged();
            } else if (intent.getAction().equals("action_follow_successed")) {
                // Only the cohort feed reacts to a follow, which FollowUserExecutor broadcasts.
                if (mLoader.getId() == FeedLoader.LOADER_COHORT) {
                    ControllerArguments.setRefresh(mLoader.mArgs, true);
                    mLoader.onContentChanged();
                }
            }
        }
    }
}
