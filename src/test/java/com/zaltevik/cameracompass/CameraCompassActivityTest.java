/*
 * Checks what a start shows and how the camera preview size is picked. The first test checks the
 * overlay texts, the sensor registration and that a recorded size is reused by the next start. The
 * second test hands the camera view made-up size lists.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraCompassActivityTest {
	@Test
	public void startShowsCompassOverCameraAndReusesRecordedPreviewSize() {
		CameraCompassActivity activity = CompassHost.launch().get();
		CompassView compass = CompassHost.compass(activity);
		// Listeners exist right after the start because onResume registers the compass sensors.
		assertFalse(shadowOf(CompassHost.sensors()).getListeners().isEmpty());

		Map<String, Paint> texts = CompassHost.drawnTexts(compass);
		// The map's text is the failure message, so a failure lists every drawn text.
		assertTrue(texts.toString(), texts.containsKey("Verticality: 1"));
		assertTrue(texts.containsKey(activity.getString(R.string.locating_address_string)));
		assertTrue(texts.containsKey("0°N"));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// launch calls surfaceCreated, and that is where the chosen size is stored in preferences.
		Camera.Size best = CompassHost.camera(activity).getBestPreviewSize();
		assertEquals(best.width, pref.getInt("PreviewSizeWidth", 0));
		assertEquals(best.height, pref.getInt("PreviewSizeHeight", 0));

		CameraCompassActivity next = CompassHost.launch().get();
		// A second start reads the stored width and height and never fills previewSizeList, so the
		// size search does not run again.
		assertNull(next.previewSizeList);
		assertEquals(best.width, next.previewSizeWidth);
		assertEquals(best.height, next.previewSizeHeight);
	}

	@Test
	public void bestPreviewSizeTakesSmallestExactRatioElseClosestLargeEnoughRatio() {
		CameraCompassActivity activity = CompassHost.launch().get();
		CameraSurfaceView camera = CompassHost.camera(activity);
		// The device Camera is opened only because Camera.Size is an inner class and needs an
		// instance to build sizes.
		Camera device = Camera.open();
		// the default screen is 320x470: 940x640 and 1410x960 match it exactly, 235x160 is too small
		activity.previewSizeList = Arrays.asList(device.new Size(1410, 960), device.new Size(640, 480),
				device.new Size(940, 640), device.new Size(235, 160));
		// 940x640 and 1410x960 share the screen's ratio, 470/320 = 1.46875, and the smaller one
		// wins.
		assertEquals(940, camera.getBestPreviewSize().width);

		// no exact match: 720x480 is closest, 176x144 stays only while nothing else is large enough
		activity.previewSizeList = Arrays.asList(device.new Size(176, 144), device.new Size(640, 480),
				device.new Size(720, 480), device.new Size(300, 200));
		// 720x480 and 300x200 both have ratio 1.5, 0.03125 from the target, but 300x200 is smaller
		// than the 470x320 screen.
		assertEquals(720, camera.getBestPreviewSize().width);
		activity.previewSizeList = Arrays.asList(device.new Size(176, 144), device.new Size(300, 200));
		// Neither size is large enough, so the answer is 176x144 rather than the closer-ratio
		// 300x200.
		assertEquals(176, camera.getBestPreviewSize().width);
	}
}
