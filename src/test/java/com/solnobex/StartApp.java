/*
 * Drives a whole session for screenshots: a launch, a visit to each of the five tabs, then a
 * sign-in from the profile tab. After each step, show settles the looper, prints every visible
 * non-empty text in the decor view's tree and draws that view into a 480 by 800 PNG. Native
 * graphics mode is what gives the drawing real pixels. The sign-in waits until the avatar file has
 * content and no request executor is left.
 */
package com.solnobex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cybemex.common.sync.APIRequestManager;
import com.solnobex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches MainActivity as a launcher would, against the backend
 * replacement, prints the texts the screen shows and saves target/start.png; then taps each tab
 * and signs in.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Launch.launch().get();
		show(activity, "start");
		// The names are in tab order and used only for file names; tapTab takes the index.
		String[] tabs = { "feed", "featured", "start", "map", "profile" };
		for (int i = 0; i < tabs.length; i++) {
			Launch.tapTab(activity, i);
			show(activity, "tab-" + tabs[i]);
		}

		// An account on the replacement server signs in from the profile tab, which then shows
		// the avatar it downloads.
		File avatar = new File(((Configuration) Configuration.getInstance()).getAvatarDir(),
				"" + AppTestRunner.SERVER.createUser("visitor", "A Visitor", "visitor", null).id);
		// The first tap leads to the screen with the username and password fields; the second, on
		// the button of that id found there, sends the login.
		activity.findViewById(R.id.btn_login).performClick();
		Launch.settle();
		((EditText) activity.findViewById(R.id.input_username)).setText("visitor");
		((EditText) activity.findViewById(R.id.input_password)).setText("visitor");
		activity.findViewById(R.id.btn_login).performClick();
		// A non-empty avatar is not enough: the executor count must also reach zero, so no request
		// is still running when the last screen is drawn.
		Launch.waitFor("avatar", () -> avatar.length() > 0 && APIRequestManager.getExecutorCount() == 0);
		show(activity, "signed-in");
	}

	static void show(Activity activity, String name) throws Exception {
		Launch.settle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " ==");
		printTexts(root);
		// The size is fixed whatever the emulated screen. Measuring with EXACTLY and laying out to
		// the same box makes the tree fill the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if that
		// target folder does not exist.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Fragments that left with a fade: a device has ended their animation by now, but a
			// drawing made outside the frame clock would still show them.
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
