/*
 * Checks where the ad banner sits on a default screen and that it is dropped on a short one. The
 * compass view is drawn into bitmaps and its pixels and captured texts are read. Native graphics
 * and GrabTest's JPEG encoder shadow are switched on because the first test also grabs an image.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GrabTest.DeviceJpegEncoder.class)
public class AdTest {
	/** The first row, from the top, that holds a pixel of the given colour; -1 when none. */
	private static int firstRowOf(Bitmap bitmap, int colour, int height) {
		// Rows are scanned from the top and each row left to right, so the first match gives the
		// smallest y; only rows above height are searched.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == colour)
					return y;
		return -1;
	}

	@Test
	public void bannerShowsAboveVerticalityAndHidesLiveCoordinates() throws Exception {
		CameraCompassActivity activity = CompassHost.launch().get();
		CompassView compass = CompassHost.compass(activity);
		// Child 2 is the banner, added to the frame after the camera and compass views.
		View banner = CompassHost.frame(activity).getChildAt(2);
		assertTrue(activity.adAppear);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(0, banner.getTop());
		assertEquals(activity.adHeight, banner.getHeight());

		Bitmap live = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(live));
		// The pixel one row above the banner's lower edge, at mid width, must be black.
		assertEquals(Color.BLACK, live.getPixel(compass.getWidth() / 2, activity.adHeight - 1));
		// Only the upper half is searched: the first bright-green pixel must lie below the banner,
		// so the verticality text is drawn beneath it.
		assertTrue(firstRowOf(live, 0xFF00FF00, compass.getHeight() / 2) > activity.adHeight);
		assertFalse(CompassHost.drawnTexts(compass).containsKey("Locating coordinates…"));

		GrabTest.grab(activity);
		// The limit is a fifth of the width, used here as a row count.
		assertTrue(firstRowOf(activity.grabImage, Color.WHITE, compass.getWidth() / 5) >= 0);
	}

	@Test
	@Config(qualifiers = "w320dp-h380dp")
	public void shortScreenDropsBannerAndShowsCoordinates() {
		CameraCompassActivity activity = CompassHost.launch().get();
		assertFalse(activity.adAppear);
		assertEquals(View.GONE, CompassHost.frame(activity).getChildAt(2).getVisibility());
		assertTrue(CompassHost.drawnTexts(CompassHost.compass(activity)).containsKey("Locating coordinates…"));
	}
}
