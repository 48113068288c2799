/*
 * Checks that one tap near the compass's lower-left corner opens an options menu of three items,
 * each with the expected title, and that each item starts its own screen when clicked.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void menuButtonOffersTheThreeScreens() {
		CameraCompassActivity activity = CompassHost.launch().get();
		CompassView compass = CompassHost.compass(activity);
		// The test takes a fifth of the compass width as the button's size: with a width of 500 px
		// the button is 100 px, so the tap lands at (50, height − 150).
		int button = compass.getWidth() / 5;
		CompassHost.tap(compass, button / 2, compass.getHeight() - button * 3 / 2);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		Class<?>[] screens = {CompassPreferenceActivity.class, CalibrationActivity.class, RecommendedActivity.class};
		String[] titles = {"Settings", "Calibration", "Recommended apps"};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			// getNextStartedActivity removes the intent it returns, so each pass checks only the
			// screen that this click started.
			assertTrue(shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId()));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
