package com.zaltevik.cameracompass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: the host's part of a start, and readings of what the compass view draws. */
final class CompassHost {
	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void addPhoneSensors() {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** A start with a phone's sensors, as Android and the window would do it. */
	static ActivityController<CameraCompassActivity> launch() {
		// Sensors are added only when missing, so repeated launches in one test add no duplicates.
		if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			addPhoneSensors();
		ActivityController<CameraCompassActivity> controller = Robolectric.buildActivity(CameraCompassActivity.class).setup();
		CameraSurfaceView camera = camera(controller.get());
		// Robolectric never creates the surface, so its callback runs by hand as the window would.
		camera.surfaceCreated(camera.getHolder());
		return controller;
	}

	static ViewGroup frame(CameraCompassActivity activity) {
		// The content view's only child is the frame built in onCreate.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static CameraSurfaceView camera(CameraCompassActivity activity) {
		return (CameraSurfaceView) frame(activity).getChildAt(0);
	}

	static CompassView compass(CameraCompassActivity activity) {
		return (CompassView) frame(activity).getChildAt(1);
	}

	/**
	 * Sends the accelerometer and magnetic readings of a phone whose camera faces the given
	 * azimuth, its top leaning forward by the given tilt, in a field pointing north and down.
	 */
	static void face(double azimuth, double tilt) {
		// World axes are x east, y north and z up. The azimuth is measured clockwise from north.
		double a = Math.toRadians(azimuth), t = Math.toRadians(tilt);
		double[] up = {0, 0, 1}, forward = {Math.sin(a), Math.cos(a), 0}, field = {0, 20, -40};
		double[] y = new double[3], z = new double[3];
		for (int i = 0; i < 3; i++) {
			// The phone's top tilts from up toward the facing direction. The screen faces away
			// from it, so the back camera points at the azimuth.
			y[i] = up[i] * Math.cos(t) + forward[i] * Math.sin(t);
			z[i] = up[i] * Math.sin(t) - forward[i] * Math.cos(t);
		}
		double[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
		// At rest the accelerometer reads +g along up, projected onto each phone axis.
		float[] gravity = {(float) (9.81 * x[2]), (float) (9.81 * y[2]), (float) (9.81 * z[2])};
		// The field points 20 north and 40 down. For azimuth 90, tilt 0: x = (0,−1,0), gravity =
		// (0, 9.81, 0) and magnetic = (−20, −40, 0).
		float[] magnetic = {(float) dot(field, x), (float) dot(field, y), (float) dot(field, z)};
		// The pair is sent twice, so the last event of each type meets the other type's new
		// reading rather than the previous call's.
		for (int i = 0; i < 2; i++) {
			send(Sensor.TYPE_ACCELEROMETER, gravity);
			send(Sensor.TYPE_MAGNETIC_FIELD, magnetic);
		}
		// Runs the redraws and work posted by the listeners.
		idle();
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static void send(int type, float[] values) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensors().getDefaultSensor(type), values).build());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Only a press is sent; the compass view acts on ACTION_DOWN.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	/** Fails unless the view draws the text, naming the texts that it does draw. */
	static void assertShows(View view, String text) {
		Map<String, Paint> texts = drawnTexts(view);
		Assert.assertTrue(texts.keySet().toString(), texts.containsKey(text));
	}

	/** Each text that the view draws, with the colour and size that it is drawn in. */
	static Map<String, Paint> drawnTexts(View view) {
		final Map<String, Paint> texts = new LinkedHashMap<>();
		// Drawing into a canvas that records text instead of painting it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Colour and size are copied, since the view may change its Paint after the call.
				// A text drawn twice keeps its last paint.
				Paint drawn = new Paint();
				drawn.setColor(paint.getColor());
				drawn.setTextSize(paint.getTextSize());
				texts.put(text, drawn);
			}
		};
		view.draw(canvas);
		return texts;
	}
}
