package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class ServerRequestAtomTxInProgress extends ServerRequestAtomJsonBased {

    public ServerRequestAtomTxInProgress(ServerRequest parentRequest) {
        super(parentRequest);
    }

    @SuppressWarnings("hiding")
    @Override
    protected HttpPost buildRequest() {
        Log.d("Initializing Http request with transaction id=" + parentRequest.currentTransactionId);
        Log.d("Attachment index=" + parentRequest.currentTransactionAttachmentIndex);
        // A fresh map, not parentRequest.arguments: each update request carries only the two
        // transaction fields and one attachment.
        Map<String, String> args = new HashMap<String, String>();
        args.put("TransactionUpdate", "1");
        args.put("TransactionId", parentRequest.currentTransactionId);
        HttpPost request = new HttpPost(parentRequest.url);
        // Sends exactly one attachment, the one at the current index; that index must be below
        // attachments.size().
        HttpEntity entity = HttpHelper.buildHttpBodyContent(args, parentRequest.attachments
                .get(parentRequest.currentTransactionAttachmentIndex), parentRequest.getProgressMonitor());
        request.setEntity(entity);
        return request;
    }

    /**
     * If the returned transaction ID is missing or inconsistent with the held one, an exception is raised to stop
     * processing. Otherwise, if the index reaches the size of the request attachment list, the transaction is ended;
     * else a next http request with the next attachment is issued.
     *
     * @param response
     * @return
     * @throws Exception
     */
    @SuppressWarnings("hiding")
    @Override
    protected ServerReply processResponse(HttpResponse response) throws Exception {
        ServerReplyJson serverReply = (ServerReplyJson)super.processResponse(response);
        serverReply.init(this.parentRequest, response, getResponseContent());
        String receiverTransactionId = serverReply.transactionId;
        if (Utils.isEmptyString(receiverTransactionId))
            throw new UDeliveryException("Transaction ID cannot be null!");
        if (!receiverTransactionId.equals(this.parentRequest.currentTransactionId))
            throw new UDeliveryException(String.format(
                    "Inconsistence Transaction ID :: received=%s & hold=%s!",
                    receiverTransactionId,
                    this.parentRequest.currentTransactionId));
        // The index moves only after the id check passes; reaching attachments.size() means every
        // attachment has been sent, so the end request follows.
        this.parentRequest.currentTransactionAttachmentIndex++;
        // Start next execute request
        ServerRequestAtomJsonBased executor = null;
        if (this.parentRequest.currentTransactionAttachmentIndex == this.parentRequest.attachments.size()) {
            executor = new ServerRequestAtomTxEnd(this.parentRequest);
        } else {
            executor = new ServerRequestAtomTxInProgress(this.parentRequest);
        }
        // Each step runs the next one and returns its reply, so the caller receives the end
        // request's reply and the call depth grows with each attachment.
        return executor.execute();
    }

}
