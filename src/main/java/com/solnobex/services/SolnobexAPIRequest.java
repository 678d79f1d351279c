/*
 * Sends a request to the configured API server: both constructors set the URL to the server base,
 * and callers append a path such as "fresh.json". execute runs a SolnobexAPIRequestAtom on the
 * calling thread and then routes the reply by its status. OK and warn replies go to onSuccess,
 * error and unset ones to onFailed with no exception, and cancel to onCancel. A connection
 * exception goes to onFailed with that exception.
 */
package com.solnobex.services;

import android.content.Context;

import com.solnobex.Configuration;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.view.ProgressMonitor;

public class SolnobexAPIRequest extends ServerRequest {

    /**
     * Lets callers parse replies with another ServerReply subclass; the one-argument constructor
     * uses SolnobexAPIReply.
     */
    public SolnobexAPIRequest(Context context, Class<? extends ServerReply> serverReplyClazz) {
        super(context, serverReplyClazz);
        final Configuration conf = Configuration.getInstance();
        this.url = conf.getAPIServerUrl();
    }

    public SolnobexAPIRequest(Context context) {
        super(context, SolnobexAPIReply.class);
        final Configuration conf = Configuration.getInstance();
        this.url = conf.getAPIServerUrl();
    }

    @Override
    public void execute(ProgressMonitor monitor) {
        // The monitor is stored before the request runs; FeedLoader and FollowUserExecutor pass
        // null.
        mProgressMonitor = monitor;

        try {
            reply = new SolnobexAPIRequestAtom(this).execute();

            // 0:ok, 1:warn, 2:fail, 3:cancel, -1:initialization failed
            switch (reply.status) {
                case ServerReply.STATUS_OK:
                case ServerReply.STATUS_WARN:
                    onSuccess();
                    break;
                case ServerReply.STATUS_ERROR:
                case ServerReply.STATUS_NOTSET:
                    onFailed(null);
                    break;
                case ServerReply.STATUS_CANCEL:
                    onCancel();
                    break;
            }
        } catch (ServerConnectionException e) {
            onFailed(e);
        }
    }
}
