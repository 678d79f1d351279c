/*
 * Builds a single POST of the parent's arguments with no attachment, flagged with
 * SingleTransaction=true; ServerRequestAtomJsonBased handles the response.
 */
package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;

import org.apache.http.client.methods.HttpPost;

public class ServerRequestAtomNoTx extends ServerRequestAtomJsonBased {

	public ServerRequestAtomNoTx(ServerRequest parentRequest) {
		super(parentRequest);
	}

	@Override
	protected HttpPost buildRequest() {
		Log.d("Initializing Http request without transaction...");
		// The flag goes into the parent's shared argument map, so it stays there, and each retry
		// puts the same value again.
		parentRequest.addArgument("SingleTransaction", "true");

		HttpPost rawRequest = new HttpPost(parentRequest.url);
		rawRequest.setEntity(HttpHelper.buildHttpBodyContent(parentRequest.arguments, null, parentRequest.getProgressMonitor()));

		return rawRequest;
	}
	
}
