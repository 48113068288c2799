/*
 * Feeds made-up location fixes and geocoder results to the activity's listeners and reads the
 * coordinate, altitude and address texts the compass view draws. It also covers the coordinate and
 * altitude formats set in preferences, the GPS preference and the settings screens opened by the
 * bottom-left button. Each preference change is followed by a pause and resume so the view picks
 * up the new value.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** On a screen too short for the ad, so the coordinates show live. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h380dp")
public class LocationTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own fresh start.
	 */
	private ActivityController<CameraCompassActivity> controller = CompassHost.launch();
	private CameraCompassActivity activity = controller.get();
	private CompassView compass = CompassHost.compass(activity);
	private LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

	private void fix(String provider, double latitude, double longitude, double altitude) {
		// Moves the main looper's clock two seconds ahead, more than the 1000 ms update interval
		// the listeners were registered with, so that each fix arrives after the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = CompassHeadingTest.fix(provider, latitude, longitude);
		location.setAltitude(altitude);
		// The fix is stamped with the current elapsed-realtime clock as well as wall time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		CompassHost.idle();
	}

	private void knownAddress(String... lines) {
		Address address = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		// Later geocoder lookups return this address. Until this is called they find nothing, and
		// the view keeps "Locating address…".
		shadowOf(activity.geocoder).setFromLocation(Arrays.asList(address));
	}

	private void setPref(String key, Object value) {
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, (String) value).commit();
		// The pause and resume reapplies the preferences and turns the GPS updates on or off to
		// match.
		controller.pause().resume();
	}

	@Test
	public void networkFixShowsCoordinatesAltitudeAndThenItsAddress() {
		// On a screen this short the banner is already gone when the tests start.
		assertFalse(activity.adAppear);
		Map<String, Paint> texts = CompassHost.drawnTexts(compass);
		assertTrue(texts.containsKey("Locating coordinates…"));
		assertTrue(texts.containsKey("Locating address…"));

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		fix(LocationManager.NETWORK_PROVIDER, 35.6895, 139.6917, 40);
		texts = CompassHost.drawnTexts(compass);
		assertTrue(texts.toString(), texts.containsKey("Lat: 35.6895°N , Lng: 139.6917°E"));
		assertTrue(texts.containsKey("Alt: 40m"));
		assertTrue(texts.containsKey("Locating address…"));

		knownAddress("1-1 Nishi-Shinjuku", "Tokyo");
		// The same fix is sent again because the geocoder is asked only when a fix arrives.
		fix(LocationManager.NETWORK_PROVIDER, 35.6895, 139.6917, 40);
		texts = CompassHost.drawnTexts(compass);
		assertTrue(texts.containsKey("1-1 Nishi-Shinjuku"));
		assertTrue(texts.containsKey("Tokyo"));
		assertFalse(texts.containsKey("Locating address…"));
	}

	@Test
	public void coordinateFormatsHemispheresAndFeet() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		fix(LocationManager.NETWORK_PROVIDER, 35.6895, 139.6917, 40);
		setPref("CoordinateFormatPref", "DD°MM.MMM'");
		// 0.6895° × 60 = 41.370' for the latitude.
		CompassHost.assertShows(compass, "Lat: 35°41.370'N , Lng: 139°41.501'E");
		setPref("CoordinateFormatPref", "DD°MM'SS.S\"");
		// 0.370' × 60 = 22.2" for the latitude's seconds.
		CompassHost.assertShows(compass, "Lat: 35°41'22.2\"N , Lng: 139°41'30.1\"E");
		setPref("AltitudeUnitPref", "ft");
		// 40 m × 3.28084 = 131.2336 ft.
		CompassHost.assertShows(compass, "Alt: 131.2336ft");

		fix(LocationManager.NETWORK_PROVIDER, -33.8688, -151.2093, 40);
		// Negative values show as positive with S and W. The seconds 7.68 show as 7.6 and 33.48 as
		// 33.4, so the figure is cut rather than rounded.
		CompassHost.assertShows(compass, "Lat: 33°52'7.6\"S , Lng: 151°12'33.4\"W");
		setPref("CoordinateFormatPref", "DD°MM.MMM'");
		CompassHost.assertShows(compass, "Lat: 33°52.128'S , Lng: 151°12.558'W");
		fix(LocationManager.NETWORK_PROVIDER, 10.684175, 20.5, 0);
		// 0.684175 × 60 = 41.0505 gives 41.050, and whole minutes are padded to 30.000.
		CompassHost.assertShows(compass, "Lat: 10°41.050'N , Lng: 20°30.000'E");
	}

	@Test
	public void gpsDataWithItsAddressReplacesNetworkUntilTurnedOff() {
		setPref("GPSLocationPref", true);
		assertTrue(compass.gpsLocationUpdating);
		fix(LocationManager.GPS_PROVIDER, 51.5, -0.1175, 20);
		// A GPS fix without an address still leaves network data on screen.
		assertEquals("Network Data", compass.networkGPSDetermination());
		CompassHost.tap(compass, 10, compass.getHeight() - 10);
		// Bottom-left is the Wifi Button, which opens the wireless settings while network data is
		// shown.
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		knownAddress("Westminster");
		fix(LocationManager.GPS_PROVIDER, 51.5, -0.1175, 20);
		// Once the GPS fix has an address, the GPS data replaces the network data.
		assertEquals("GPS Data", compass.networkGPSDetermination());
		Map<String, Paint> texts = CompassHost.drawnTexts(compass);
		assertTrue(texts.toString(), texts.containsKey("Westminster"));
		assertTrue(texts.containsKey("Lat: 51.5°N , Lng: 0.1175°W"));
		setPref("CoordinateFormatPref", "DD°MM.MMM'");
		CompassHost.assertShows(compass, "Lat: 51°30.000'N , Lng: 0°7.049'W");
		CompassHost.tap(compass, 10, compass.getHeight() - 10);
		// With GPS data shown, the same button opens the location source settings instead.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		setPref("GPSLocationPref", false);
		assertFalse(compass.gpsLocationUpdating);
		// Turning the preference off removes the GPS listener from the location manager.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
