/*
 * Parses a comments response whose body is either a JSON array of Comment objects or an error
 * object. init first tries to read the body as a list. If that throws, it reads the body as a
 * JSONObject and takes status and details.message from it. The caller reads the public comments
 * field, which stays null on the error path.
 */
package com.solnobex.services;

import com.solnobex.entity.Comment;
import com.google.gson.reflect.TypeToken;
import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyJson;
import com.cybemex.common.util.http.ServerRequest;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsPullReply extends ServerReplyJson{
	
	public List<Comment> comments;

	@Override
	public ServerReply init(ServerRequest request, HttpResponse rawResponse,
			String strResponse) {
		// The two-argument init takes the request and the raw response, and the body string is
		// parsed here.
		super.init(request, rawResponse);
		
		try{
			comments = JsonHelper.fromJson(
					strResponse, 
					new TypeToken<List<Comment>>() {
					}.getType());
		} catch (Exception e) {	
			Log.e("Failed to resolve comments.", e);
			
			// The error path runs only after list parsing throws; it reads the same string as an
			// object.
			try {
				mJson = new JSONObject(strResponse);
			} catch (JSONException e1) {
				// An unparsable body sets STATUS_ERROR and resets mJson to an empty object, so the
				// optString below returns "" and the status is left as error.
				message = "Parse Json Failed.";
				Log.e(message);
				status = STATUS_ERROR;
				mJson = new JSONObject();
			}			
			
			String statusStr = mJson.optString("status");
			if (!Utils.isEmptyString(statusStr)) {
				// "ok" maps to STATUS_OK and "failure" to STATUS_ERROR; any other non-empty value
				// also maps to STATUS_OK.
				status = "ok".equals(statusStr) ? STATUS_OK
						: "failure".equals(statusStr) ? STATUS_ERROR : STATUS_OK;
			}
			JSONObject detailJson = mJson.optJSONObject("details");
			if (detailJson != null) {
				Log.d("Detail Json String :: %s", detailJson.toString());
				message = detailJson.optString("message");
			} 
		}
		
		if( comments != null ) {
			Log.d("Return %d comments.", comments.size());
		}		
		
		return this;
	}

}
