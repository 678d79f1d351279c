/*
 * Fetches the featured spike with a GET to the base URL plus the landing path, sending no
 * arguments. The success listener casts the reply to SolnobexAPIReply and sets its spike, a
 * LogEntry, as the result. cancelRunningTasks aborts the request held in mRequest after execute
 * has created it.
 */
package com.solnobex.services;

import android.content.Context;

import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.entity.LogEntry;

public class FeaturedSpikeExecutor extends RequestExecutor<LogEntry> {
	
	private String mUsername;
	private long mSpikeNum;
	
	private ServerRequest mRequest;

	public FeaturedSpikeExecutor(Context context) {
		super(context);
	}

	private ServerRequest.OnRequestSuccessListener mRequestSuccessListener = new ServerRequest.OnRequestSuccessListener() {
		
		@Override
		public void onSuccess(ServerReply reply) {
			Log.d("Received featured spike reply from server. Processing reply...");
			
			SolnobexAPIReply serverReply = (SolnobexAPIReply)reply;
			// The spike is passed on as is, without the null check that the post executor applies
			// to its reply field.
			setResult(serverReply.spike);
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
		
		// No reply class is given, as in the post executor, and the listener casts the reply to
		// SolnobexAPIReply.
		mRequest = new SolnobexAPIRequest(getContext());
		mRequest.httpMethod = "GET";
		// No credentials or locale arguments are added here, unlike in the comment executors.
		mRequest.url = mRequest.url 
				+ ApiPath.API_PATH_FEATURED_SPIKE;
		
		mRequest.setOnRequestSuccessListener(mRequestSuccessListener);
		mRequest.setOnRequestFailedListener(new DefaultOnRequestFailedListener());			
		mRequest.execute(null);
		
		updateProgress(100);
	}
}
