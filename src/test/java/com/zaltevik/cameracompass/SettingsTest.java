/*
 * Tests the settings screen, how the compass picks up changed settings, the calibration screen and
 * the recommended-apps screen. The settings test checks each list's summary, first from a stored
 * value or what the screen shows when nothing is stored, then after a change, and runs the privacy
 * link's listener. The compass test changes preferences and then pauses and resumes the activity,
 * because it expects new settings to be read on resume. installStore is also used by RatingTest:
 * it registers an activity that handles market: links, so store intents resolve.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsShowStoredValuesAndFollowChanges() {
		// Purple is stored before the screen is built, so its summary shows a stored value while
		// the other keys show what appears when nothing is stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("TextColorPref", "Purple").commit();
		CompassPreferenceActivity settings = Robolectric.buildActivity(CompassPreferenceActivity.class).setup().get();
		String[][] summaries = {{"CompassNorthPref", "True North"}, {"SensorRatePref", "Fast"}, {"TextSizePref", "Normal"},
				{"TextColorPref", "Purple"}, {"AltitudeUnitPref", "Meter (m)"}, {"CoordinateFormatPref", "DD.DDDDDD°"}};
		for (String[] summary : summaries)
			assertEquals(summary[1], settings.findPreference(summary[0]).getSummary().toString());

		// Each row holds the key, the value to set and the summary expected; the summary shows the
		// entry text, so the value "ft" is expected to read "Feet (ft)".
		String[][] changes = {{"CompassNorthPref", "Magnetic North", "Magnetic North"}, {"SensorRatePref", "Normal", "Normal"},
				{"TextSizePref", "Large", "Large"}, {"TextColorPref", "Blue", "Blue"}, {"AltitudeUnitPref", "ft", "Feet (ft)"},
				{"CoordinateFormatPref", "DD°MM'SS.S\"", "DD°MM'SS.S\""}};
		for (String[] change : changes) {
			((ListPreference) settings.findPreference(change[0])).setValue(change[1]);
			assertEquals(change[2], settings.findPreference(change[0]).getSummary().toString());
		}

		Preference privacy = settings.findPreference("PrivacyPolicyPref");
		// The listener is called directly rather than through a click on the list.
		privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
		Intent page = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://"));
	}

	/**
	 * The fixed screen size gives the compass the same layout on every run.
	 */
	@Test
	@Config(qualifiers = "w320dp-h380dp")
	public void compassTakesChangedSettingsOnResume() {
		ActivityController<CameraCompassActivity> controller = CompassHost.launch();
		CompassView compass = CompassHost.compass(controller.get());
		// The heading's paint is kept from before the change so its text size can be compared
		// afterwards.
		Paint heading = CompassHost.drawnTexts(compass).get("0°N");
		assertTrue(CompassHost.drawnTexts(compass).containsKey("Locating coordinates…"));
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("TextColorPref", "Red")
				.putString("TextSizePref", "Large").putBoolean("DisplayAddressPref", false)
				.putBoolean("DisplayCoordinatePref", false).commit();
		// The new settings are committed while the activity runs; only the pause and resume are
		// expected to apply them.
		controller.pause().resume();
		Map<String, Paint> texts = CompassHost.drawnTexts(compass);
		// This is the heading color the test expects once "Red" is chosen.
		assertEquals(0xFFFF9B9B, texts.get("0°N").getColor());
		assertTrue(texts.get("0°N").getTextSize() > heading.getTextSize());
		assertFalse(texts.containsKey("Locating address…"));
		assertFalse(texts.containsKey("Locating coordinates…"));
	}

	@Test
	public void calibrationShowsInstructionsAndOkCloses() {
		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		// The instruction text is the first child of the layout under the content frame.
		ViewGroup layout = (ViewGroup) ((ViewGroup) calibration.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("figure 8"));
		calibration.findViewById(R.id.btn_calibrate_ok).performClick();
		assertTrue(calibration.isFinishing());
	}

	/** Lets a store app answer market: links. */
	static void installStore() {
		// The filter needs CATEGORY_DEFAULT, because an implicit intent passed to startActivity
		// only resolves to activities that accept that category.
		ComponentName store = new ComponentName("store.app", "store.app.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		// The component is registered before its filter so the filter has an activity to attach
		// to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
	}

	@Test
	public void recommendedButtonsOpenTheirStorePages() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity recommended = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
		// The store buttons are found as siblings of the OK button, at positions 1 and 2 in its
		// parent.
		ViewGroup list = (ViewGroup) recommended.findViewById(R.id.btn_welcome_ok).getParent();
		list.getChildAt(1).performClick();
		assertEquals(recommended.getString(R.string.launch_market_fail_string), ShadowToast.getTextOfLatestToast());

		installStore();
		// The same button is pressed again after the store is installed, and now its market link
		// starts.
		list.getChildAt(1).performClick();
		assertEquals("market://details?id=com.zaltevik.onruler", shadowOf(recommended).getNextStartedActivity().getDataString());
		list.getChildAt(2).performClick();
		assertEquals("market://details?id=com.zaltevik.onprotractor", shadowOf(recommended).getNextStartedActivity().getDataString());
		recommended.findViewById(R.id.btn_welcome_ok).performClick();
		assertTrue(recommended.isFinishing());
	}
}
