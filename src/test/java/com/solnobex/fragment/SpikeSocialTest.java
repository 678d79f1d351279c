/*
 * Exercises the social controls on a spike owned by someone else: the comment list and form, the
 * like button, and the follow button with its mark-as-friend question. open creates owner and
 * viewer, uploads a public spike for the owner and opens it from the viewer's feed, keeping the
 * root view in mView. Each test acts on a view, then polls the view, the latest alert or toast, or
 * the stub server's records, which the app's requests change. alertMessage and cohort expose the
 * latest dialog text and the server's follow record so that assertions can compare them directly.
 */
package com.solnobex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnobex.Launch;
import com.solnobex.AppTestRunner;
import com.solnobex.R;
import com.solnobex.activity.MainActivity;
import com.solnobex.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** On another user's spike: comments, like and unlike, follow, mark as friend, unfollow. */
@RunWith(AppTestRunner.class)
public class SpikeSocialTest {
	private BackendServer.User mOwner, mViewer;
	private BackendServer.Spike mSpike;
	private View mView;

	private void open(String title) throws Exception {
		mOwner = Social.user("owner");
		mViewer = Social.user("viewer");
		mSpike = Social.spike(mOwner, title + " " + mOwner.username, "Public");
		MainActivity activity = Launch.launchAs(mViewer);
		mView = Social.openFromFeed(activity, title + " " + mOwner.username).getView();
	}

	private String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert was made or the latest one is closed, so a wait can compare
		// against an expected message without a null check.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void commentsAreListedAndPosted() throws Exception {
		// Does not use open, because the owner's comment must be on the server before the viewer's
		// app opens the spike.
		mOwner = Social.user("owner");
		mSpike = Social.spike(mOwner, "Comments " + mOwner.username, "Public");
		JsonObject first = new JsonObject();
		// The server's comments hold user_id as a string, as the check on the posted comment also
		// shows.
		first.addProperty("user_id", String.valueOf(mOwner.id));
		first.addProperty("author_name", mOwner.username);
		first.addProperty("message", "First!");
		mSpike.comments.add(first);
		mViewer = Social.user("viewer");
		mView = Social.openFromFeed(Launch.launchAs(mViewer), "Comments " + mOwner.username).getView();
		LinearLayout comments = (LinearLayout) mView.findViewById(R.id.group_comments);
		Launch.waitFor("pulled comment", () -> comments.findViewById(R.id.text_comment) != null);
		assertEquals("First!", text(comments, R.id.text_comment));
		assertEquals(mOwner.username, text(comments, R.id.text_username));

		// An empty comment is refused before anything is sent.
		mView.findViewById(R.id.btn_post_comment).performClick();
		assertEquals("Please write a comment first.", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The count stays at one, showing that the empty comment sent nothing.
		assertEquals(1, mSpike.comments.size());

		((EditText) mView.findViewById(R.id.input_comment)).setText("Nice view");
		mView.findViewById(R.id.btn_post_comment).performClick();
		// The cleared input marks the post as done. By then the server holds the comment and the
		// list shows it as its last child.
		Launch.waitFor("posted comment", () -> text(mView, R.id.input_comment).isEmpty());
		assertEquals(2, mSpike.comments.size());
		assertEquals("Nice view", mSpike.comments.get(1).get("message").getAsString());
		assertEquals(String.valueOf(mViewer.id), mSpike.comments.get(1).get("user_id").getAsString());
		View posted = comments.getChildAt(comments.getChildCount() - 1);
		assertEquals("Nice view", text(posted, R.id.text_comment));
		assertEquals(mViewer.username, text(posted, R.id.text_username));
	}

	@Test
	public void likeThenUnlike() throws Exception {
		open("Like");
		ImageView like = (ImageView) mView.findViewById(R.id.btn_like);
		like.performClick();
		// The button is disabled while the request runs. Becoming enabled again marks the end,
		// after which the server and the icon are checked.
		assertFalse(like.isEnabled());
		Launch.waitFor("like", like::isEnabled);
		assertTrue(mSpike.likes.contains(mViewer.id));
		assertEquals(R.drawable.icon_like_filled, shadowOf(like.getDrawable()).getCreatedFromResId());

		like.performClick();
		Launch.waitFor("unlike", like::isEnabled);
		assertFalse(mSpike.likes.contains(mViewer.id));
		assertEquals(R.drawable.icon_like, shadowOf(like.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void followMarkAsFriendAndUnfollow() throws Exception {
		open("Follow");
		TextView follow = (TextView) mView.findViewById(R.id.btn_follow);
		Launch.waitFor("follow button", () -> follow.getVisibility() == View.VISIBLE);
		assertEquals("Follow", follow.getText().toString());

		follow.performClick();
		String ask = "You now follow " + mOwner.username + ". Also mark " + mOwner.username + " as a friend?";
		Launch.waitFor("mark-as-friend question", () -> ask.equals(alertMessage()));
		// The same record object is checked again after the friend answer, so the answer has to
		// change this record rather than replace it.
		BackendServer.Cohort cohort = cohort();
		assertFalse(cohort.friend);
		assertEquals("Following", follow.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.waitFor("friend", () -> (mOwner.username + " is now your friend.").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(cohort.friend);

		follow.performClick();
		Launch.waitFor("unfollow", () -> ("You no longer follow " + mOwner.username + ".").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Unfollowing removes the record, so the lookup finds nothing.
		assertEquals(null, cohort());
		assertEquals("Follow", follow.getText().toString());
	}

	private BackendServer.Cohort cohort() {
		// Reads the cohorts map under the server's monitor. Returns the record of the viewer
		// following the owner, or null.
		synchronized (Social.SERVER) {
			for (BackendServer.Cohort c : Social.SERVER.cohorts.values())
				if (c.follower == mViewer.id && c.followee == mOwner.id)
					return c;
		}
		return null;
	}
}
