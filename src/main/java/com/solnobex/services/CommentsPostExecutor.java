/*
 * Posts one comment to a spike and returns the stored comment as the executor result. execute
 * builds a POST request to the base URL plus the formatted comment path and adds stored
 * credentials, the message and the locale. The success listener checks the reply's postedComment
 * and either sets the result or records an error state. The request is kept in a field so
 * cancelRunningTasks can abort it once execute has created it.
 */
package com.solnobex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.R;
import com.solnobex.entity.Comment;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;

import java.util.ArrayList;
import java.util.List;

public class CommentsPostExecutor extends RequestExecutor<List<Comment>>{

	private String mUsername;
	private long mSpikeNum;
	private String mMessage;
	
	/**
	 * Null until execute runs; cancelRunningTasks checks this before aborting.
	 */
	private ServerRequest mRequest;

	public CommentsPostExecutor(Context context, String username,
			long spikeNum, String message) {
		super(context);
		
		mUsername = username;
		mSpikeNum = spikeNum;
		mMessage = message;
	}
	
	private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
		
		@Override
		public void onSuccess(ServerReply reply) {
			Log.d("Receive Posting Comment reply from server. Processing reply...");
			
			SolnobexAPIReply serverReply = (SolnobexAPIReply)reply;
			// A reply without postedComment counts as an error even though the request itself
			// succeeded, and the executor is moved to State.Error with a message from resources.
			if( serverReply.postedComment == null ) {
				CommentsPostExecutor.this.setErrorMsg(getString(R.string.error_server_replyStatusError));
				Log.e("Fail to post comment to spike %s", mSpikeNum);
				CommentsPostExecutor.this.setState(State.Error);
			} else {
				// The single comment is wrapped in a one-element list so the result has the same
				// List<Comment> type that the pull executor produces.
				List<Comment> result = new ArrayList<Comment>();
				result.add(serverReply.postedComment);
				CommentsPostExecutor.this.setResult(result);
				Log.d("Processing Posting Comment reply finished!");
			}
		}
	};

	@Override
	protected void cancelRunningTasks() {
		if (mRequest != null) {
			mRequest.abort();
		}
	}

	@Override
	protected void execute() {
		updateProgress(0);
		
		mRequest = new SolnobexAPIRequest(getContext());
		mRequest.httpMethod = "POST";
		mRequest.url = mRequest.url 
				+ String.format(ApiPath.API_PATH_POST_COMMENTS, mUsername, mSpikeNum);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// user_id and user_api_key are sent only when the default preferences hold non-empty
		// values, so without them the request goes unauthenticated.
		String userId = pref.getString("pref_user_id", null);
		if( !Utils.isEmptyString(userId) ) {
			mRequest.addArgument("user_id", userId);
		}
		String userAPIKey = pref.getString("pref_user_api_key", null);
		if( !Utils.isEmptyString(userAPIKey) ) {
			mRequest.addArgument("user_api_key", userAPIKey);
		}
		// The message is always added, unlike the optional credentials and locale.
		mRequest.addArgument("message", mMessage);
		
		String localeTag = getString(R.string.app_locale);
		// lang is sent only when the app_locale resource is not empty.
		if(!Utils.isEmptyString(localeTag)) {
			mRequest.addArgument("lang", localeTag);
		}
		
		mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
		mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());			
		mRequest.execute(null);
		
		updateProgress(100);
	}

}
