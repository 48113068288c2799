/*
 * Drives the compass with made-up sensor readings from CompassHost.face and checks the result. It
 * covers the heading in degrees, the eight-point direction, the verticality colour, the switch to
 * simple compass at steep tilts and the true-north correction. The correction uses the declination
 * at the latest known position, and a GPS fix is preferred to a network one. The last two tests
 * cover a phone without the needed sensors and the exact edges between the direction sectors.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassHeadingTest {
	@Test
	public void uprightPhoneShowsHeadingItFaces() {
		CompassView compass = CompassHost.compass(CompassHost.launch().get());
		CompassHost.face(90, 0);
		// The one-degree tolerance covers the float rounding in the readings built by face.
		assertEquals(90, compass.angleResult, 1);
		assertEquals("E", compass.direction);
		// The heading text is the whole-degree angle, a degree sign and the direction.
		CompassHost.assertShows(compass, compass.angleResult + "°E");

		CompassHost.face(200, 0);
		assertEquals(200, compass.angleResult, 1);
		assertEquals("S", compass.direction);
	}

	@Test
	public void tiltSetsVerticalityColourAndSimpleCompassPastSixtyDegrees() {
		CompassView compass = CompassHost.compass(CompassHost.launch().get());
		CompassHost.face(90, 5);
		// The verticality figures match 1 − tilt/90 to two places: 5° gives 0.94, 30° gives 0.67
		// and 33° gives 0.63.
		assertEquals(0xFF00FF00, CompassHost.drawnTexts(compass).get("Verticality: 0.94").getColor());
		CompassHost.face(90, 30);
		assertEquals(0xFFFFFF00, CompassHost.drawnTexts(compass).get("Verticality: 0.67").getColor());
		CompassHost.face(90, 33);
		// The colour goes from green to yellow to red as the tilt grows, so the yellow/red step
		// lies between 0.67 and 0.63.
		assertEquals(0xFFFF0000, CompassHost.drawnTexts(compass).get("Verticality: 0.63").getColor());

		// At a 70° tilt the view shows the white "Simple Compass" label but still reports heading
		// 330 as NW.
		CompassHost.face(330, 70);
		Map<String, Paint> texts = CompassHost.drawnTexts(compass);
		assertEquals(texts.toString(), 0xFFFFFFFF, texts.get("Simple Compass").getColor());
		assertEquals(330, compass.angleResult, 1);
		assertEquals("NW", compass.direction);
	}

	@Test
	public void trueNorthAddsDeclinationOfKnownPositionGpsFirst() {
		ActivityController<CameraCompassActivity> controller = CompassHost.launch();
		CompassView compass = CompassHost.compass(controller.get());
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.6, -122.3));
		CompassHost.idle();
		CompassHost.face(90, 0);
		int trueHeading = compass.angleResult;
		float seattle = new GeomagneticField(47.6f, -122.3f, 0, System.currentTimeMillis()).getDeclination();
		// The declination must exceed 10° so a true-north heading cannot pass within the 1.5°
		// tolerance of the plain 90°.
		assertTrue(seattle > 10);
		assertEquals(90 + seattle, trueHeading, 1.5);

		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putString("CompassNorthPref", "Magnetic North").putBoolean("GPSLocationPref", true).commit();
		// Pausing and resuming runs onResume, whose renewData reads the changed preferences.
		controller.pause().resume();
		CompassHost.face(90, 0);
		assertEquals(90, compass.angleResult, 1);

		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("CompassNorthPref", "True North").commit();
		controller.pause().resume();
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.7, 139.7));
		CompassHost.idle();
		CompassHost.face(90, 0);
		float tokyo = new GeomagneticField(35.7f, 139.7f, 0, System.currentTimeMillis()).getDeclination();
		// Tokyo's declination is applied, not Seattle's, so the GPS fix takes precedence over the
		// earlier network fix.
		assertEquals(90 + tokyo, compass.angleResult, 1.5);
	}

	/**
	 * Builds a fix for the given provider, stamped with the current wall-clock time.
	 */
	static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void phoneWithoutCompassSensorsShowsToastAndRegistersNothing() {
		// Built without launch, so no accelerometer or magnetic sensor was added and the start
		// shows the warning toast.
		Robolectric.buildActivity(CameraCompassActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.could_not_detect_accelerate_sensor),
				ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(CompassHost.sensors()).getListeners().isEmpty());
	}

	@Test
	public void eightSectorsSplitAtTheirEdges() {
		CompassView compass = CompassHost.compass(CompassHost.launch().get());
		// An angle equal to an edge stays in the lower sector, and one degree more moves to the
		// next. points holds nine entries, so 338 wraps back to N.
		int[] edges = {22, 67, 112, 157, 202, 247, 292, 337};
		String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
		for (int i = 0; i < edges.length; i++) {
			compass.angleResult = edges[i];
			compass.setDirection();
			assertEquals(points[i], compass.direction);
			compass.angleResult = edges[i] + 1;
			compass.setDirection();
			assertEquals(points[i + 1], compass.direction);
		}
	}
}
