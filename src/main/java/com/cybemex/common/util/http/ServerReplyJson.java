package com.cybemex.common.util.http;

import com.cybemex.common.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server reply carrying a json response.
*/
public class ServerReplyJson extends ServerReply {

	/**
	 * optional transaction id returned with the reply, used to continue
	 * a partial set of results.
	 */
	public String transactionId;
	
	/**
	 * json parsed reply from the remote server.
	 */
	protected JSONObject mJson;

	/**
	 * optional status code returned from the server
	 */
	public String statusCode;

	public ServerReplyJson(){
		super();
	}
	
	/**
	 * Init the ServerReplyJson data contents.
	 * @param request original request
	 * @param rawResponse raw HTTP response
	 * @param jsonResponse response body as json text
	 * @return this reply
	 */
	public ServerReply init(ServerRequest request, HttpResponse rawResponse, String jsonResponse){
		super.init(request, rawResponse);
		try {
			mJson = new JSONObject(jsonResponse);
			
			if (mJson == null)
				throw new JSONException("Parse Json Failed.");
			
		} catch (JSONException e) {
			// On a parse failure, status becomes ERROR and the reply is returned at once.
			// statusCode and transactionId stay unset.
			this.message = "Parse Json Failed.";
			Log.e(message + " :: " + e.getMessage());
			status =  ServerReply.STATUS_ERROR;
			return this;
		}
	
		JSONObject jObj = mJson.optJSONObject("ServiceResults");
		// Without a ServiceResults object, status and message keep their earlier values.
		if (jObj != null){
			statusCode = jObj.optString("StatusCode");
			this.message = jObj.optString("Message");
			String status = jObj.optString("Status");
			
			// The match is case-sensitive. "OK", "WARN" and "ERROR" map to their constants, and
			// anything else, including a missing Status, becomes STATUS_NOTSET.
			this.status = "OK".equals(status) ? ServerReply.STATUS_OK : "WARN".equals(status) ? ServerReply.STATUS_WARN
					: "ERROR".equals(status) ? ServerReply.STATUS_ERROR : ServerReply.STATUS_NOTSET;
		}
		
		jObj = mJson.optJSONObject("Transaction");
		
		// Transaction takes precedence over TransactionContinue. If the id key is missing,
		// transactionId becomes an empty string.
		if (jObj == null)
			jObj = mJson.optJSONObject("TransactionContinue");
		
		if (jObj != null)
			this.transactionId = jObj.optString("TransactionId");
		
		return this;
	}
	
	
	

}
