package com.cybemex.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.cybemex.R;
import com.solnobex.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** A caller asks for a signature in a file; the strokes drawn come back in it. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrokeCaptureActivityTest {
	private final File mOut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signature.jpg");

	@Test
	public void theDrawingIsSavedToTheFileAskedFor() throws Exception {
		StrokeCaptureActivity activity = start();
		stroke(activity);
		select(activity, R.id.menuItem_done);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertTrue(darkPixels() > 20);
		// The limit only shrinks: the pad is saved at its own size.
		View pad = activity.findViewById(R.id.container);
		Bitmap saved = BitmapFactory.decodeFile(mOut.getPath());
		assertEquals(pad.getWidth() + "x" + pad.getHeight(), saved.getWidth() + "x" + saved.getHeight());
	}

	@Test
	public void clearErasesTheStrokesAndCancelSavesNothing() throws Exception {
		StrokeCaptureActivity activity = start();
		stroke(activity);
		select(activity, R.id.menuItem_clear);
		select(activity, R.id.menuItem_done);
		assertEquals(0, darkPixels());

		mOut.delete();
		activity = start();
		stroke(activity);
		select(activity, R.id.menuItem_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(mOut.exists());
	}

	private StrokeCaptureActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrokeCaptureActivity.class);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOut);
		return Robolectric.buildActivity(StrokeCaptureActivity.class, intent).setup().get();
	}

	private static void stroke(Activity activity) {
		View paint = activity.findViewById(R.id.paintView);
		long t = SystemClock.uptimeMillis();
		float[][] points = { { 40, 60 }, { 120, 90 }, { 200, 70 }, { 260, 120 } };
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			paint.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0));
		}
	}

	private static void select(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	private int darkPixels() throws Exception {
		byte[] jpeg = Files.readAllBytes(mOut.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		int dark = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.red(b.getPixel(x, y)) < 100)
					dark++;
		return dark;
	}
}
