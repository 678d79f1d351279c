/*
 * Sends the parent's arguments and its only attachment in one POST flagged SingleTransaction=true.
 * ServerRequest.execute chooses it when exactly one attachment is present, and the base class
 * parses the reply as JSON.
 */
package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;

import org.apache.http.client.methods.HttpPost;

public class ServerRequestAtomSingleTx extends ServerRequestAtomJsonBased {

	public ServerRequestAtomSingleTx(ServerRequest parentRequest) {
		super(parentRequest);
	}
	
	@Override
	protected HttpPost buildRequest() {
		Log.d("Initializing Http request in single transaction...");
		parentRequest.addArgument("SingleTransaction", "true");
		HttpPost rawRequest = new HttpPost(parentRequest.url);
		// Index 0 is always present because execute picks this atom only when the attachment list
		// has size 1.
		rawRequest.setEntity(HttpHelper.buildHttpBodyContent(parentRequest.arguments, parentRequest.attachments.get(0), parentRequest.getProgressMonitor()));

		return rawRequest;
	}
}
