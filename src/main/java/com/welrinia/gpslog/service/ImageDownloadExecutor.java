/*
 * Runs one image download as a RequestExecutor whose result pairs the executor id with the
 * downloaded file. execute builds an ImageDownloadServerRequest for the URL and cache file with
 * retryTimes 0, and two listeners turn the outcome into that result. A JPEG or PNG reply yields
 * the file; any other content type, or a failed request, yields a null file and the Error state.
 * Progress reported through setProgress is stored and passed on to callbacks, and cancelling
 * aborts the request once execute has created it.
 */
package com.welrinia.gpslog.service;

import android.content.Context;
import android.util.Pair;

import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyBinary;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.view.ProgressMonitor;
import com.welrinia.gpslog.common.R;

import java.io.File;

/**
 * Request executor downloading a single image into a cache file and reporting progress
 */
public class ImageDownloadExecutor extends RequestExecutor<Pair<String, File>> implements ProgressMonitor {
    private String mUrl;
    private File mCacheFile;
    private ImageDownloadServerRequest mRequest;
    /**
     * Last reported progress, both 0 until the request reports; kept so callbacks added later can
     * be told.
     */
    private int mProgressMax = 0, mProgress = 0;

    public ImageDownloadExecutor(Context context, RequestCallback<Pair<String, File>> requestCallback, String url, File cacheFile,
                                 String requestId, String fragmentName) {
        super(context);
        this.setId(requestId);
        this.setStackTag(fragmentName);
        addRequestCallback(requestCallback);
        this.mUrl = url;
        this.mCacheFile = cacheFile;
    }

    @Override
    public void execute() {
        Log.d("Start downloading image :: %s", this.mUrl);
        mRequest = new ImageDownloadServerRequest(getContext(), this.mUrl, this.mCacheFile);
        mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
        mRequest.setOnRequestFailedListener(mRequestFailedListener);
        mRequest.retryTimes = 0;
        // Passes this executor, the ProgressMonitor whose setProgress stores and publishes the
        // values.
        mRequest.execute(this);
    }

    private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
        @Override
        public void onSuccess(ServerReply reply) {
            Log.d("Receive reply from server successfully. Processing reply...");
            ServerReplyBinary serverReply = (ServerReplyBinary) reply;
            // Only these two content types count as an image. Any other reply body is treated as
            // an error message: its file contents are read back as text for the log.
            if ("image/jpeg".equals(serverReply.contentType) || "image/png".equals(serverReply.contentType)) {
                setResult(new Pair<String, File>(getId(), serverReply.binaryFile));
                Log.d("Download Image finished!");

            } else {
                setState(State.Error);
                // a null file in the result marks a failed download
                setResult(new Pair<String, File>(getId(), null));
                String errorMsg = Utils.fileToString(serverReply.binaryFile);
                Log.d("Download Image failed with error :: %s", errorMsg);
            }
        }
    };

    private ServerRequest.OnRequestFailedListener mRequestFailedListener = new ServerRequest.OnRequestFailedListener() {
        @Override
        public void onFailed(ServerRequest request, ServerReply reply, ServerConnectionException exception) {
            // Message priority: exception text first, then the reply's message, then the generic
            // unknown-error string when the reply is null too.
            String msg = "";
            if (exception != null) {
                msg = exception.getErrorMessage(getContext());
            } else {
                msg = reply != null ? reply.message : getContext().getString(R.string.error_unknown);
            }
            setErrorMsg(msg);
            setState(RequestExecutor.State.Error);
            // Same failure shape as a wrong content type: Error state and a null file in the pair.
            setResult(new Pair<String, File>(getId(), null));
        }
    };

    @Override
    protected void onAddCallback(RequestCallback<Pair<String, File>> callback) {
        // A newly added callback gets the last stored max and progress at once, rather than
        // waiting for the next report.
        publishProgress();
    }

    @Override
    protected void cancelRunningTasks() {
        // mRequest is null until execute runs, so cancelling before then does nothing.
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    protected void publishProgress() {
        updateProgress(mProgressMax, mProgress);
    }

    @Override
    public void setProgress(int max, int progress) {
        mProgressMax = max;
        mProgress = progress;
        publishProgress();
    }

    @Override
    public void setText(String text) {

    }
}
