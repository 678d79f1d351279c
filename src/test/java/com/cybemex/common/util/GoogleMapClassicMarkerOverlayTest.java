package com.cybemex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.solnobex.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A caller marks one point on a map; the marker stands with its foot on it. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapClassicMarkerOverlayTest {
	@Test
	public void oneMarkerStandsOnThePoint() {
		Application app = RuntimeEnvironment.getApplication();
		GeoPoint point = new GeoPoint(47370000, 8540000);
		MapView map = new MapView(app, "key");
		map.getController().setZoom(15);
		map.getController().animateTo(new GeoPoint(47370000, 8535000));
		map.getOverlays().add(new GoogleMapClassicMarkerOverlay(app.getResources(), point));
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 400);
		Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		screen.eraseColor(Color.WHITE);
		map.draw(new Canvas(screen));

		// 0.005 degrees of longitude east of the centre at zoom 15: about 117 pixels to the right.
		int x = 200 + (int) Math.round(0.005 / 360 * 256 * (1 << 15));
		assertNotEquals(Color.WHITE, screen.getPixel(x, 190));
		assertEquals(Color.WHITE, screen.getPixel(x, 210));
		assertEquals(Color.WHITE, screen.getPixel(200, 190));
	}
}
