/*
 * Opens a transaction. It posts only a start flag with no attachment and stores the transaction ID
 * from the JSON reply on the parent request. It then hands over to the in-progress step, whose
 * result becomes this step's result. The chain runs synchronously inside processResponse, so an
 * exception at any later step also ends this call.
 */
package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class ServerRequestAtomTxStart extends ServerRequestAtomJsonBased {

    public ServerRequestAtomTxStart(ServerRequest parentRequest) {
        super(parentRequest);
    }

    @Override
    protected HttpPost buildRequest() {
        Log.d("Initializing Http request for new transaction...");
        Map<String, String> args = new HashMap<String, String>();
        args.put("TransactionStart", "1");
        HttpPost request = new HttpPost(parentRequest.url);
        HttpEntity entity = HttpHelper.buildHttpBodyContent(args, null, parentRequest.getProgressMonitor());
        request.setEntity(entity);
        return request;
    }

    /**
     * If no TransactionId is returned, an exception is raised to prevent chain processing.
     *
     * @param response
     * @return
     * @throws Exception
     */
    @SuppressWarnings("hiding")
    @Override
    protected ServerReply processResponse(HttpResponse response) throws Exception {
        ServerReplyJson serverReply = (ServerReplyJson)super.processResponse(response);
        // The ID is stored before the check, so the shared field keeps the empty or null value
        // even when the chain stops here.
        parentRequest.currentTransactionId = serverReply.transactionId;
        if (Utils.isEmptyString(parentRequest.currentTransactionId))
            throw new UDeliveryException("Transaction ID cannot be null!");
        // Start next execute request
        ServerRequestAtomTxInProgress executor = new ServerRequestAtomTxInProgress(parentRequest);
        // The in-progress step reads the ID just stored, and from there each step decides which
        // step follows.
        return executor.execute();
    }

}
