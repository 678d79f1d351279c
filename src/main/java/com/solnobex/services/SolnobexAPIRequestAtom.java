/*
 * Turns a parent ServerRequest into an Apache HTTP request and logs the raw response when it
 * arrives. A null method defaults to GET, which puts the arguments in the URL query. Any other
 * method string is sent as a POST whose body HttpHelper builds from the same arguments. onReceived
 * only logs the status line, each header and the response body.
 */
package com.solnobex.services;

import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.HttpHelper;
import com.cybemex.common.util.http.ServerConnectionException;
import com.cybemex.common.util.http.ServerRequest;
import com.cybemex.common.util.http.ServerRequestAtomJsonBased;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SolnobexAPIRequestAtom extends ServerRequestAtomJsonBased {
	
    public SolnobexAPIRequestAtom(ServerRequest request) {
        super(request);
    }

    @Override
    protected HttpUriRequest buildRequest() {
        Log.v("Initializing Solnobex API request...");
        
        
        String method = "GET";
        if (parentRequest.httpMethod != null) {
            method = parentRequest.httpMethod;
        }
        
        HttpUriRequest request = null;
        // Only the exact string "GET" gives a GET; "PUT" or "get" would both be sent as POST.
        if (method.equals("GET")) {
        	
        	
        	// Arguments are URL-encoded as UTF-8, in the map's iteration order, and appended after
        	// "?", or after "&" when the URL already holds a query.
        	String getUrl = parentRequest.url;
        	if (!Utils.isEmptyMap(parentRequest.arguments)) {
                // Transform arguments to NameValuePair 
        		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
                for(Map.Entry<String, String> argument : parentRequest.arguments.entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(argument.getKey(), argument.getValue()));
                }
                String paras = URLEncodedUtils.format(nameValuePairs, "utf-8");
                // For "fresh.json" this gives "fresh.json?offset=0&limit=20". For the NEAR path,
                // which already has "?near=...", the arguments follow an "&".
                getUrl += (getUrl.contains("?") ? "&" : "?") + paras;
        	}
            request = new HttpGet(getUrl);
        } else {
            HttpPost postRequest = new HttpPost(parentRequest.url);
            
            if (!Utils.isEmptyMap(parentRequest.arguments)) {
                // A POST without arguments is sent with no body entity.
                postRequest.setEntity(
                        HttpHelper.buildHttpBodyContent(parentRequest.arguments, null, null));
            }
            request = postRequest;
        }
		
		return request;
	}
 
	@Override
	public void onReceived() throws ServerConnectionException {
		Log.v("Receive Http Response!");
        Log.v("Http Response Header Line :: " + rawResponse.getStatusLine().toString());
		for (Header header : rawResponse.getAllHeaders()) {
            Log.v("Http Response Header :: " + header.toString());
		}
        // The whole response body is logged at verbose level, including any key the server sends
        // back.
        Log.v("Received response content :: " + getResponseContent());
	}
}
