package com.cybemex.common.sync;

import android.content.Context;
import android.os.Handler;

import com.cybemex.R;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * Unit of work run by APIRequestManager on a worker thread. Subclasses implement execute and
 * cancelRunningTasks, and outcomes are posted to every callback through that callback's main
 * handler.
 */
public abstract class RequestExecutor<Result> {

    private String mId;
    private String mStackTag;
    /**
     * A set, so a callback registered twice, or merged twice by queue(), is notified once.
     */
    private Set<RequestCallback<Result>> mCallbacks = new HashSet<RequestCallback<Result>>();
    private Result mResult;
    private String mErrorMsg;
    /**
     * Shared across all callbacks, so one update window applies to every listener.
     */
    private boolean mUpdateProgressThrottle = false;
    private boolean mUpdateProgressTextThrottle = false;

    /**
     * The context this request is fired from
     */
    private Context mContext;

    /**
     * Get Request Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Request executor bound to a context
     *
     * @param context Context caused this request
     */
    public RequestExecutor(Context context) {
        this.mContext = context;

        // A null context is rejected, so getContext never returns null afterwards.
        if (mContext == null) {
            throw new IllegalArgumentException("Failed to instantiate Executor, context or callback object cannot be null.");
        }
    }

    /**
     * Executor state
     */
    public static enum State {
        Pending, Running, Finished, Cancelled, Error
    }

    /**
     * Executor state
     */
    private State mState = State.Pending;

    /**
     * Callback notified on its main handler about request progress and outcome
     */
    public interface RequestCallback<Result> {
        public void onRequestComplete(Result result);

        public void onRequestCancelled(Result result);

        public void onRequestFailed(Result result, String errorMsg);

        public void updateProgress(Integer... progress);

        public void updateProgressText(String... text);

        public Handler getMainHandler();
    }

    /**
     * Get executor state
     */
    public State getState() {
        return mState;
    }

    /**
     * Set Executor state
     *
     * @param state
     */
    public void setState(State state) {
        mState = state;
    }

    /**
     * Get executor error message if state changes to error state
     *
     * @return string error message
     */
    protected String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Set error message for executor
     *
     * @param msg string error message
     */
    protected void setErrorMsg(String msg) {
        this.mErrorMsg = msg;
    }

    /**
     * Set Result
     *
     * @param result request result
     */
    protected void setResult(Result result) {
        this.mResult = result;
    }

    /**
     * Get executor's id for reference, most of time this is the id of target object
     * This is also used to reuse a executor with id
     */
    public String getId() {
        return mId;
    }

    /**
     * Set executor's id for reference
     * @param id
     */
    public void setId(String id) {
        this.mId = id;
    }


    /**
     * Get stack tag if this is a http request, it refers to a Fragment or Activity to make it cancellable when return from activity
     * @return stack tag
     */
    public String getStackTag() {
        return mStackTag;
    }

    /**
     * Set stack tag to request, requests under same stack tag can be cancelled by stack tag when return from activity
     * @param tag
     */
    public void setStackTag(String tag) {
        this.mStackTag = tag;
    }

    /**
     * Get All registered request callbacks
     */
    public Set<RequestCallback<Result>> getRequestCallbacks() {
        return mCallbacks;
    }

    /**
     * Register a request callback which allow to call on main looper handler
     *
     * @param callback
     */
    public void addRequestCallback(RequestCallback callback) {
        mCallbacks.add(callback);

        // Called only here. Callbacks merged through addAllRequestCallback do not trigger this
        // hook.
        onAddCallback(callback);
    }

    /**
     * Add a set of request callbacks, the previous ones are kept
     *
     * @param callbacks Request callbacks
     */
    public void addAllRequestCallback(Set callbacks) {
        // The elements are added. The given set itself is not kept.
        mCallbacks.addAll(callbacks);
    }


    /**
     * Remove a request callback
     *
     * @param callback
     */
    public void removeRequestCallback(RequestCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Called when certain request callback got added to the set
     *
     * @param callback
     */
    protected void onAddCallback(RequestCallback<Result> callback) {
    }

    /**
     * Set cancelled to stop the running executor at some point
     */
    protected abstract void cancelRunningTasks();

    /**
     * Package-private. Only a Running executor moves to Cancelled. State is set before
     * cancelRunningTasks so that ExecutorTask does not overwrite it with Finished when execute
     * returns.
     */
    void cancel() {
        if (mState == State.Running) {
            setState(State.Cancelled);

            cancelRunningTasks();
        }
    }

    /**
     * Sub class should override this method for doing normal operations
     */
    protected abstract void execute();

    /**
     * Default onRequestFailedListener which stores the error message and sets the error state
     */
    public class DefaultOnRequestFailedListener implements ServerRequest.OnRequestFailedListener {
        @Override
        public void onFailed(ServerRequest request, ServerReply reply, ServerConnectionException ex) {
            // Message priority is the exception's message, then reply.message, then the generic
            // unknown-error string.
            setErrorMsg(ex != null ? ex.getErrorMessage(getContext()) : reply != null ? reply.message : getContext().getString(R.string.error_unknown));
            // Error keeps ExecutorTask from marking the executor Finished, so onPostExecute
            // reports a failure.
            setState(State.Error);
        }
    }

    /**
     * Called when request completed, and make sure request callback is handled in UI thread
     */
    protected void onPostExecute() {
        // Any state other than Finished or Cancelled is reported as a failure with mErrorMsg,
        // which may be null.
        if (mState == State.Finished) {
            onRequestComplete(mResult);
            Log.d("%s%s is completed.", getClass().getSimpleName(), Utils.isEmptyString(mId) ? "" : " " + mId);
        } else if (mState == State.Cancelled) {
            onRequestCancelled(mResult);
            Log.d("%s%s is cancelled.", getClass().getSimpleName(), Utils.isEmptyString(mId) ? "" : " " + mId);
        } else {
            onRequestFailed(mResult, mErrorMsg);
            Log.w("%s%s quit by error %s.", getClass().getSimpleName(), Utils.isEmptyString(mId) ? "" : " " + mId, mErrorMsg);
        }
    }


    /**
     * Get string resource
     *
     * @param resId
     */
    public String getString(final int resId) {
        return getContext().getString(resId);
    }

    /**
     * Get formatted string resource
     *
     * @param resId
     */
    public final String getString(final int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }


    /**
     * Update progress on request callback set
     *
     * @param progress
     */
    public void updateProgress(final Integer... progress) {
        // The flag is set when the posted update runs and cleared 500 ms after posting. Calls made
        // while it is set are dropped, not deferred. For example, calls at 0, 100 and 600 ms
        // deliver the first and the last.
        if (mCallbacks.size() != 0 && !mUpdateProgressThrottle) {
            // broadcast to parallel all return results
            for (final RequestCallback<Result> callback : mCallbacks) {
                // Callbacks without a main handler receive nothing.
                if (callback.getMainHandler() != null) {
                    callback.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.updateProgress(progress);
                            mUpdateProgressThrottle = true;
                        }
                    });

                    callback.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateProgressThrottle = false;
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Update progress text on request callback set
     */
    public void updateProgressText(final String... text) {
        // Same throttle as updateProgress, with a 1000 ms window.
        if (mCallbacks.size() != 0 && !mUpdateProgressTextThrottle) {
            // broadcast to parallel all return results
            for (final RequestCallback<Result> callback : mCallbacks) {
                if (callback.getMainHandler() != null) {
                    callback.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.updateProgressText(text);
                            mUpdateProgressTextThrottle = true;
                        }
                    });

                    callback.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateProgressTextThrottle = false;
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Called when the Request is completed
     */
    public void onRequestComplete(final Result returnObj) {
        // Delivered asynchronously on each callback's handler. All callbacks receive the same
        // result instance.
        if (mCallbacks.size() != 0) {
            // broadcast to parallel all return results
            for (final RequestCallback<Result> callback : mCallbacks) {
                if (callback.getMainHandler() != null) {
                    callback.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestComplete(returnObj);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called when the Request is cancelled, UI could do something by override this method
     *
     * @param result
     */
    public void onRequestCancelled(final Result result) {
        if (mCallbacks.size() != 0) {
            // broadcast to parallel all return results
            for (final RequestCallback<Result> callback : mCallbacks) {
                if (callback.getMainHandler() != null) {
                    callback.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestCancelled(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called when the Request is failed
     *
     * @param result
     */
    public void onRequestFailed(final Result result, final String errorMsg) {
        if (mCallbacks.size() != 0) {
            // broadcast to parallel all return results
            for (final RequestCallback<Result> callback : mCallbacks) {
                if (callback.getMainHandler() != null) {
                    callback.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestFailed(result, errorMsg);
                        }
                    });
                }
            }
        }
    }

}
