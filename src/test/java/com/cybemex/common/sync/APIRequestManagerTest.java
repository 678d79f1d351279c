package com.cybemex.common.sync;

import static com.solnobex.Launch.waitFor;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.cybemex.common.Configuration;
import com.solnobex.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** How the request manager runs the requests queued and executed across the app. */
@RunWith(AppTestRunner.class)
public class APIRequestManagerTest {
	private final CountDownLatch mRelease = new CountDownLatch(1);

	/** A request that lasts until the test releases it. */
	private class Held extends RequestExecutor<Object> {
		Held(String id) {
			super(RuntimeEnvironment.getApplication());
			setId(id);
		}

		@Override
		protected void execute() {
			await(mRelease);
		}

		@Override
		protected void cancelRunningTasks() {
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void release() {
		mRelease.countDown();
	}

	@Test
	public void aQueuedRequestWaitsWhileExecutedOnesHoldThePoolPastTheLimit() throws Exception {
		int limit = Configuration.getInstance().getQueuedRequestConsumingLimit();
		for (int i = 0; i <= limit; i++)
			APIRequestManager.execute(new Held(null));
		waitFor("the executed requests", () -> APIRequestManager.getRunningExecutorCount() == limit + 1);
		// The consumer already waits for this one, so it starts; the next finds the pool full.
		APIRequestManager.queue(new Held(null));
		waitFor("the first queued request", () -> APIRequestManager.getRunningExecutorCount() == limit + 2);
		Held next = new Held(null);
		APIRequestManager.queue(next);
		Thread.sleep(500);
		assertEquals(RequestExecutor.State.Pending, next.getState());
	}

	@Test
	public void aSameIdRequestQueuedWhileTheResultsGoOutIsAnsweredToo() throws Exception {
		mRelease.countDown();
		CountDownLatch reported = new CountDownLatch(1), requeued = new CountDownLatch(1);
		APIRequestManager.queue(new Held("photo") {
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				reported.countDown();
				await(requeued);
			}
		});
		await(reported);
		boolean[] completed = new boolean[1];
		Held again = new Held("photo");
		again.addRequestCallback(new RequestExecutor.RequestCallback<Object>() {
			public void onRequestComplete(Object result) {
				completed[0] = true;
			}

			public void onRequestCancelled(Object result) {
			}

			public void onRequestFailed(Object result, String errorMsg) {
			}

			public void updateProgress(Integer... progress) {
			}

			public void updateProgressText(String... text) {
			}

			public Handler getMainHandler() {
				return new Handler(Looper.getMainLooper());
			}
		});
		APIRequestManager.queue(again);
		requeued.countDown();
		waitFor("the second request's answer", () -> completed[0]);
	}
}
