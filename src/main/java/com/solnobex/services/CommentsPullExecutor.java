/*
 * Fetches the comment list of one spike with a GET to the base URL plus the formatted comments
 * path. It sends the same optional credentials and locale arguments as the post executor, but no
 * message. The request is created with CommentsPullReply.class, and the success listener casts the
 * reply to that type and hands its comments list straight to setResult. cancelRunningTasks aborts
 * the request held in mRequest.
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

import java.util.List;

public class CommentsPullExecutor extends RequestExecutor<List<Comment>>{

	private String mUsername;
	private long mSpikeNum;
	
	private ServerRequest mRequest;

	public CommentsPullExecutor(Context context, String username,
			long spikeNum) {
		super(context);
		
		mUsername = username;
		mSpikeNum = spikeNum;
	}
	
	private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
		
		@Override
		public void onSuccess(ServerReply reply) {
			Log.d("Receive Pulling Comment reply from server. Processing reply...");
			
			// The cast depends on execute creating the request with CommentsPullReply.class as the
			// reply type.
			CommentsPullReply serverReply = (CommentsPullReply)reply;
			// comments is null when the body was not a JSON array of comments; no error state is
			// set here.
			CommentsPullExecutor.this.setResult(serverReply.comments);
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
		updateProgress();
		
		// Unlike the post executor, this passes the reply class, so the body is parsed by
		// CommentsPullReply.init.
		mRequest = new SolnobexAPIRequest(getContext(), CommentsPullReply.class);
		mRequest.httpMethod = "GET";
		mRequest.url = mRequest.url 
				+ String.format(ApiPath.API_PATH_PULL_COMMENTS, mUsername, mSpikeNum);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Credentials come from the same preference keys the post executor reads, and are skipped
		// when empty.
		String userId = pref.getString("pref_user_id", null);
		if( !Utils.isEmptyString(userId) ) {
			mRequest.addArgument("user_id", userId);
		}
		String userAPIKey = pref.getString("pref_user_api_key", null);
		if( !Utils.isEmptyString(userAPIKey) ) {
			mRequest.addArgument("user_api_key", userAPIKey);
		}
		
		String localeTag = getString(R.string.app_locale);
		if(!Utils.isEmptyString(localeTag)) {
			mRequest.addArgument("lang", localeTag);
		}
		
		mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
		mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());			
		mRequest.execute(null);
		
		updateProgress(100);
	}

}
