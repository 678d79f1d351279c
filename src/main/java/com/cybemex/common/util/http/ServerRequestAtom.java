/*
 * Performs one logical request with its retries. execute builds the request with the subclass's
 * buildRequest, stores it on the parent for abort, and sends it with the client the parent
 * selects. On status 200, 206 or 301 it calls onReceived and then processResponse. Any other
 * status, a null response, an exception or a cancellation goes to onErrorOrCancel, which makes a
 * cancel reply, retries by calling execute again, or throws ServerConnectionException once the
 * limit is passed. retries belongs to this atom instance, so it keeps counting across the
 * recursive attempts.
 */
package com.cybemex.common.util.http;

import com.cybemex.R;
import com.cybemex.common.Configuration;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class ServerRequestAtom {
	
	protected ServerRequest parentRequest;
	protected HttpUriRequest rawRequest;
	protected HttpResponse rawResponse;
	protected int retries;
	
	public ServerRequestAtom(ServerRequest parentRequest) {
		this.parentRequest = parentRequest;
	}
	
	public ServerReply execute() throws ServerConnectionException {
		ServerReply reply = null;
		try {
			rawRequest = buildRequest();
			// Stored before sending so that abort can interrupt this attempt's blocking execute.
			parentRequest.mRunningRequest = rawRequest;
			onSend();
		
			rawResponse = parentRequest.getHttpClient(parentRequest.passSecurityCheck).execute(rawRequest);
			
			// check if request is cancelled. cancel request may response valid reply.
			if (parentRequest.isCancelled) {
				reply = onErrorOrCancel(null);
			} else {
				// 206 is accepted for resumed downloads that were asked for with a Range header.
				if (rawResponse == null || (rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK 
					&& rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_PARTIAL
					&& rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_MOVED_PERM)) {
					// retry request
					reply = onErrorOrCancel(null);
				} else {
					// http response success
					onReceived();
					reply = processResponse(rawResponse);
				}
			}
		} catch (Exception ex) {
			// Exceptions thrown by the subclasses' onReceived or processResponse also land here,
			// so validation failures are retried just like network errors.
			reply = onErrorOrCancel(ex);
		} 

		return reply;
	}
	
	protected void onSend() {
		Log.v("Sending Http Request to " + rawRequest.getURI());
		Log.v("Http Request Header Line :: " + rawRequest.getRequestLine().toString());
		for (Header header : rawRequest.getAllHeaders()) {
			Log.v("Http Request Header :: " + header.toString());
		}
	}
	
	public void onReceived() throws ServerConnectionException {
		Log.v("Receive Http Response from " + rawRequest.getURI());
		Log.v("Http Response Header Line :: " + rawResponse.getStatusLine().toString());
		for (Header header : rawResponse.getAllHeaders()) {
			Log.v("Http Response Header :: " + header.toString());
		}
	}
	
	public ServerReply onErrorOrCancel(Exception ex) throws ServerConnectionException {
		ServerReply reply;
		
		if (parentRequest.isCancelled) {
			ServerReply cancelReply = null;
			
			try {
				// The cancel reply is built with STATUS_CANCEL and an empty message, which
				// ServerRequest.execute sends to onCancel.
				cancelReply = parentRequest.mServerReplyClazz.newInstance();
			} catch (InstantiationException e) {
				
			} catch (IllegalAccessException e) {
				
			}
			Log.d("Http request to " + rawRequest.getURI() + " is cancelled.");
			reply = cancelReply.init(ServerReply.STATUS_CANCEL, "");
		} else {
			String errorMsg;
			
			if (ex != null) {
				// The message is later used as a format string, so any % in the exception text is
				// doubled to print literally, and the %s is filled with the URI.
				errorMsg = "Http Connection to %s failed with exception :: " 
						+ (Utils.isEmptyString(ex.getMessage()) ? ex.getClass().getName() : ex.getMessage().replace("%", "%%"));
			} else if (rawResponse == null) {
				errorMsg = "Http Connection to %s failed empty response";
			} else if (rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK
					&& rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_MOVED_PERM) {
				errorMsg = "Http Connection to %s failed with unexcepted http status code :: " 
						+ rawResponse.getStatusLine().getStatusCode();
			} else {
				errorMsg = "Http Connection to %s failed with unexcepted Error!";
			}
			errorMsg = String.format(errorMsg, rawRequest.getURI());
			Log.e(errorMsg, ex);
	
			// The counter goes up before the limit check. With a limit of 2, the third failure
			// makes retries 3 > 2 and throws, so three attempts are made in all.
			retries++;
			// The connection goes back to the pool on the last failure too.
			if (rawRequest != null) {
				rawRequest.abort();
			}
	
			int retryTimes = (parentRequest.retryTimes < 0) ? Configuration.getInstance().getServerConnectionRetryCount() : parentRequest.retryTimes;
			
			if (retries > retryTimes) {
				// Maps the final failure: UDeliveryException becomes error_internal,
				// ServerConnectionException is rethrown unchanged, SSLPeerUnverifiedException
				// becomes a certificate error, other exceptions become network-not-available, and
				// with no exception the HTTP status code is passed as text.
				if (ex != null && ex instanceof UDeliveryException) {
					throw new ServerConnectionException(R.string.error_internal, ex);
				} else if (ex != null && ex instanceof ServerConnectionException) {
					throw (ServerConnectionException)ex;
				} else if (ex != null && ex instanceof SSLPeerUnverifiedException) {
					throw new ServerConnectionException(R.string.error_network_certificationNotVerified, ex);
				} else if (ex != null) {
					throw new ServerConnectionException(R.string.error_network_notAvailable, ex);
				} else if (rawResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
					throw new ServerConnectionException(R.string.error_server_replyStatusError, 
							Integer.toString(rawResponse.getStatusLine().getStatusCode()));
				} else {
					throw new ServerConnectionException(R.string.error_unknown);
				}
			}
	
			Log.e("Retries Count :: " + retries);
			
			// Each retry adds one execute/onErrorOrCancel pair to the call stack, and its reply or
			// exception comes back through this frame.
			reply = execute();
		}
	
		return reply;
	}

	protected abstract HttpUriRequest buildRequest();
	
	protected abstract ServerReply processResponse(HttpResponse rawResponse) throws Exception;
}
