/*
 * Builds the closing POST of a transaction chain, sending the parent request's arguments plus an
 * end flag and the held transaction ID, with no attachment.
 */
package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

public class ServerRequestAtomTxEnd extends ServerRequestAtomJsonBased {

    public ServerRequestAtomTxEnd(ServerRequest parentRequest) {
        super(parentRequest);
    }

    @Override
    protected HttpPost buildRequest() {
        Log.d("Initializing Http request ending transaction...");
        // These are written into the parent's shared argument map, so they remain there after this
        // call.
        parentRequest.addArgument("TransactionEnd", "1");
        parentRequest.addArgument("TransactionId", parentRequest.currentTransactionId);
        HttpPost request = new HttpPost(parentRequest.url);
        HttpEntity entity = HttpHelper.buildHttpBodyContent(parentRequest.arguments, null, parentRequest.getProgressMonitor());
        request.setEntity(entity);
        return request;
    }

}
