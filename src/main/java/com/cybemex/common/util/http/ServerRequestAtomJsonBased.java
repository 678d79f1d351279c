/*
 * Base for atoms whose reply is a text body. onReceived rejects responses whose Content-Type
 * contains neither the JSON nor the text type and logs the body otherwise. processResponse passes
 * the body string to a ServerReplyJson. getResponseContent reads the entity once and caches the
 * string, so onReceived and processResponse both use the same body without consuming the entity
 * twice.
 */
package com.cybemex.common.util.http;

import com.cybemex.R;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public abstract class ServerRequestAtomJsonBased extends ServerRequestAtom {

	/**
	 * Cached body text; it stays null until the first getResponseContent call.
	 */
	private String responseContent;
	
	public ServerRequestAtomJsonBased(ServerRequest parentRequest) {
		super(parentRequest);
	}
	
	protected ServerReply processResponse(HttpResponse rawResponse) throws Exception {
		ServerReply reply = parentRequest.mServerReplyClazz.newInstance();
	
		if (!(reply instanceof ServerReplyJson)) {
			throw new UDeliveryException("ServerReply class is incorrect.");
		}
		
		return ((ServerReplyJson)reply).init(parentRequest, rawResponse, getResponseContent());
	}

	@Override
	public void onReceived() throws ServerConnectionException {
		super.onReceived();
		
		Header contentTypeHeader = rawResponse.getEntity() == null ? null : rawResponse.getEntity().getContentType();
		// A missing entity or Content-Type header gives an empty string, which matches neither
		// type, so the response is rejected with its body as the error detail.
		String contentType = contentTypeHeader == null ? "" : contentTypeHeader.getValue();
        if (!contentType.contains(HttpHelper.CONTENT_TYPE_JSON) && !contentType.contains(HttpHelper.CONTENT_TYPE_TEXT)) {
        	throw new ServerConnectionException(R.string.error_server_replyError, getResponseContent());
        } else {
        	Log.v("Received response content :: " + getResponseContent());
        }
	}
	
	protected String getResponseContent() throws ServerConnectionException {
		if (responseContent == null) {
			HttpEntity resEntity = rawResponse.getEntity();
			
			if (resEntity == null) {
				throw new ServerConnectionException(R.string.error_network_error);
			}
			
			try {
				// EntityUtils uses the charset declared in the response and falls back to UTF-8
				// only when none is given.
				responseContent = EntityUtils.toString(resEntity, HTTP.UTF_8);
			} catch (IOException e) {
				throw new ServerConnectionException(R.string.error_network_error, e);
			}
		}
		
		return responseContent;
	}
}
