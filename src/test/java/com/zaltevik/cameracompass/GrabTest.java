/*
 * Tests the grab flow. The Grab button is tapped, a made-up camera frame is fed in and the dialog
 * is waited for. The tests then check the frozen state and the Save, Close and Back paths. The
 * shadow encoder stands in for YuvImage's JPEG encoding, so the frame can be turned into a bitmap
 * under Robolectric.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GrabTest.DeviceJpegEncoder.class)
public class GrabTest {
	/** The device's JPEG encoder, which Robolectric lacks: encodes the frame's luma as grey. */
	@Implements(YuvImage.class)
	public static class DeviceJpegEncoder {
		@RealObject
		private YuvImage image;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			int[] pixels = new int[rect.width() * rect.height()];
			for (int y = 0; y < rect.height(); y++)
				for (int x = 0; x < rect.width(); x++) {
					// In the YUV data the first width × height bytes are row-major luma, so the
					// byte for pixel (x, y) of the crop sits at (top + y) × width + left + x.
					int luma = image.getYuvData()[(rect.top + y) * image.getWidth() + rect.left + x] & 0xFF;
					// Multiplying by 0x010101 copies the luma byte into red, green and blue: 16
					// gives 0xFF101010.
					pixels[y * rect.width() + x] = 0xFF000000 | luma * 0x010101;
				}
			return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	/** Taps Grab, lets the camera deliver a dark frame and waits for the grab dialog. */
	static AlertDialog grab(CameraCompassActivity activity) throws InterruptedException {
		CompassView compass = CompassHost.compass(activity);
		// The tap lands on the Grab Image button, which sets grabbing before any frame arrives.
		CompassHost.tap(compass, compass.getWidth() - compass.getWidth() / 10, compass.getHeight() * 3 / 4);
		assertTrue(activity.grabbing);
		Camera camera = ReflectionHelpers.getField(CompassHost.camera(activity), "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds width × height luma bytes plus half as many chroma bytes, hence the
		// factor 3/2.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Every byte is 16, so the frame decodes to a uniform dark grey.
		Arrays.fill(frame, (byte) 16);
		shadowOf(camera).invokePreviewCallback(frame);
		// Sleeps and runs the main looper up to 50 times, about five seconds in all, until
		// grabScreen is set.
		for (int i = 0; i < 50 && !activity.grabScreen; i++) {
			Thread.sleep(100);
			CompassHost.idle();
		}
		assertTrue(activity.grabScreen);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void grabFreezesScreenAndSaveWritesScreenSizedJpegs() throws Exception {
		CameraCompassActivity activity = CompassHost.launch().get();
		CompassView compass = CompassHost.compass(activity);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Two rounds show that a grab works again after the first is dismissed and that each save
		// adds exactly one file.
		for (int saved = 1; saved <= 2; saved++) {
			AlertDialog dialog = grab(activity);
			assertTrue(dialog.isShowing());
			assertTrue(compass.locking);
			// While the grab dialog shows, the compass is locked and no sensor listener stays
			// registered.
			assertTrue(shadowOf(CompassHost.sensors()).getListeners().isEmpty());

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			CompassHost.idle();
			File[] files = pictures.listFiles();
			assertEquals(saved, files.length);
			// saveGrabImage shows the saved file's path in its toast, so that path is read back.
			byte[] bytes = Files.readAllBytes(new File(ShadowToast.getTextOfLatestToast()).toPath());
			Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// The saved JPEG is the size of the screen, not of the camera preview.
			assertEquals(activity.screenWidth, jpeg.getWidth());
			assertEquals(activity.screenHeight, jpeg.getHeight());
			// Saving dismisses the dialog, and the dismiss listener unlocks the compass and brings
			// the sensors back.
			assertFalse(activity.grabScreen);
			assertFalse(compass.locking);
			assertFalse(shadowOf(CompassHost.sensors()).getListeners().isEmpty());
			// File names carry milliseconds, so waiting 5 ms keeps the second save from reusing
			// the first name and leaving only one file.
			Thread.sleep(5);
		}
	}

	@Test
	public void closeAndBackReturnToLiveCompass() throws Exception {
		CameraCompassActivity activity = CompassHost.launch().get();
		// Close and, below, Back dismiss the dialog through the same listener as Save, so the live
		// compass returns.
		grab(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		CompassHost.idle();
		assertFalse(activity.grabScreen);
		assertFalse(shadowOf(CompassHost.sensors()).getListeners().isEmpty());

		grab(activity).onBackPressed();
		CompassHost.idle();
		assertFalse(activity.grabScreen);
		assertFalse(CompassHost.compass(activity).locking);
		assertFalse(shadowOf(CompassHost.sensors()).getListeners().isEmpty());
		// Neither Close nor Back writes a file.
		assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
	}

	@Test
	public void onlyTheGrabButtonGrabs() {
		CameraCompassActivity activity = CompassHost.launch().get();
		CompassView compass = CompassHost.compass(activity);
		// The buttons are squares a fifth of the view's width, placed along the bottom-left and
		// right edges.
		int w = compass.getWidth(), h = compass.getHeight(), button = w / 5;
		assertEquals("Wifi Button", compass.getPressKey(button / 2, h - button / 2));
		assertEquals("Open Menu", compass.getPressKey(button / 2, h - button * 3 / 2));
		assertEquals("Grab Image", compass.getPressKey(w - button / 2, h - button * 3 / 2));
		assertEquals("nothing", compass.getPressKey(w / 2, h / 2));
		// The bottom-right square is not a button.
		assertEquals("nothing", compass.getPressKey(w - button / 2, h - button / 2));

		// A tap away from the buttons starts no grab and opens no dialog.
		CompassHost.tap(compass, w / 2, h / 2);
		assertFalse(activity.grabbing);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
