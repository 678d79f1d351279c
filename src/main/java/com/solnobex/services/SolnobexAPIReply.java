/*
 * Turns a JSON response body into public fields that the request listeners read: status, message,
 * user info and key, a spike list or single spike, a posted comment, cohort id and friend flag,
 * and a short link. init parses the whole body once and fills every field it finds. When the body
 * is not JSON, it stops with an error status and leaves the data fields unset. org.json's
 * optString gives "" for a missing key, so absent strings end up empty, not null.
 */
package com.solnobex.services;

import com.solnobex.entity.Comment;
import com.solnobex.entity.UserInfo;
import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyJson;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.entity.LogEntry;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SolnobexAPIReply extends ServerReplyJson {
	
	public UserInfo userInfo;
	public String userAPIKey;
	public List<LogEntry> spikes;
    public LogEntry spike;
	public Comment postedComment;
    public String shortLink;

    public String cohortId;
    public boolean isFriend;

	
	/* (non-Javadoc)
	 * @see com.cybemex.common.util.http.ServerReplyJson#init(com.cybemex.common.util.http.ServerRequest, org.apache.http.HttpResponse, java.lang.String)
	 */
	@Override
	public ServerReply init(ServerRequest request, HttpResponse rawResponse,
			String responseContent) {
		// The base init runs without the body text, and the body is parsed here instead.
		super.init(request, rawResponse);
		
		try {
			mJson = new JSONObject(responseContent);
		} catch (JSONException e) {
			message = "Parse Json Failed.";
			Log.e(message);
			status = STATUS_ERROR;
			// Returns early, so no data field is filled from a body that failed to parse.
			return this;
		}
		
		// 0:ok,  1:warn,  2:fail, 3:cancel
		String status_str = mJson.optString("status");
		// Only "failure" marks an error. "ok", a missing status and any other value all count as
		// OK.
		if ("ok".equals(status_str)) {
			status = STATUS_OK;
		} else if ("failure".equals(status_str)) {
			status = STATUS_ERROR;
		} else {
			status = STATUS_OK;
		}
		
		JSONObject detailJson = mJson.optJSONObject("details");
		if (detailJson != null) {
            Log.d("Detail Json :: %s", detailJson.toString());
			// The message is read only from "details.message", not from a top-level key.
			message = detailJson.optString("message");
		}
		
		String userJsonStr = mJson.optString("user");
		if (!Utils.isEmptyString(userJsonStr)) {
            Log.d("User Detail Json :: %s", userJsonStr);
			// The user object is read as its JSON text and mapped onto UserInfo.
			userInfo = JsonHelper.fromJson(userJsonStr, UserInfo.class);
		}
		
		userAPIKey = mJson.optString("user_api_key");
		
		String spikesJsonStr = mJson.optString("spikes");
		if (!Utils.isEmptyString(spikesJsonStr)) {
			Log.v("Imported LogEntries JSON :: %s", spikesJsonStr);
			// Each entry then gets postJson called once, right after the whole list is parsed.
			spikes = LogEntry.fromJsonToList(spikesJsonStr);
			
			for (LogEntry spike : spikes) {
				spike.postJson();
			}
		}
		
		String postedCommentJsonStr = mJson.optString("comment");
		if (!Utils.isEmptyString(postedCommentJsonStr)) {
			Log.v("Posted Comment JSON :: %s", postedCommentJsonStr);
			postedComment = JsonHelper.fromJson(postedCommentJsonStr, Comment.class);
		}

        JSONObject cohortJson = mJson.optJSONObject("cohort");
        if (cohortJson != null) {
            Log.v("Cohort JSON :: %s", cohortJson);
            cohortId = cohortJson.optString("id");
            // optBoolean gives false when "is_friend" is absent, so isFriend is false for an
            // unknown cohort.
            isFriend = cohortJson.optBoolean("is_friend");
        }

        String spikeJsonStr = mJson.optString("spike");
        if (spikeJsonStr != null) {
            Log.v("Spike JSON :: %s", spikeJsonStr);
            spike = JsonHelper.fromJson(spikeJsonStr, LogEntry.class);
        }


        // Left as "" when the reply has no link.
        shortLink = mJson.optString("link");

		return this;
	}

}
