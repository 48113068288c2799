/*
 * Tests when the rating prompt appears and how its four buttons and a camera that fails to open
 * set the never-ask flag in the default shared preferences. startOpensPrompt launches the compass
 * and reports whether that launch started RatingActivity. click builds a fresh prompt and presses
 * one of its buttons by position. Each test then reads NEVER_RATING_PREF to see what the action
 * saved.
 */
package com.zaltevik.cameracompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	/**
	 * The tests read the same default preferences the app writes, so the flag can be checked after
	 * each action.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class BusyCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * Nothing is started on a start that does not prompt, which is why the intent is checked for
	 * null before its class is compared.
	 */
	private boolean startOpensPrompt() {
		Intent next = shadowOf(CompassHost.launch().get()).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(RatingActivity.class.getName());
	}

	/** Clicks the prompt's button at the given place: 1 rate it, 2 later, 3 never, 4 email us. */
	private RatingActivity click(int button) {
		// The prompt is built on its own, not from a launch, so a button can be pressed whether or
		// not the last start asked.
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
		// The prompt's buttons are the children of the first view under the content frame, counted
		// by position.
		ViewGroup layout = (ViewGroup) ((ViewGroup) rating.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(button).performClick();
		assertTrue(rating.isFinishing());
		return rating;
	}

	@Test
	public void everyFifthStartAsksUntilNever() {
		// Starts are counted across launches in one test; the prompt opens only on every fifth,
		// for example start 7 gives 7 % 5 = 2, so no prompt is expected.
		for (int start = 1; start <= 10; start++)
			assertEquals("start " + start, start % 5 == 0, startOpensPrompt());
		click(2);
		assertFalse(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));

		click(3);
		assertTrue(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));
		// Start 15 would be a fifth start, so it shows that "never" stops the prompt.
		for (int start = 11; start <= 15; start++)
			assertFalse(startOpensPrompt());
	}

	@Test
	public void rateItSavesNeverOnlyWhenTheStoreOpens() {
		// With activity checking on, starting an intent that nothing resolves fails, so rate-it
		// shows the failure toast and must leave the flag false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launch_market_fail_string), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));

		// Once a store handles market: links, the same button succeeds and only then saves never.
		SettingsTest.installStore();
		RatingActivity rating = click(1);
		assertEquals("market://details?id=com.zaltevik.cameracompass", shadowOf(rating).getNextStartedActivity().getDataString());
		assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
		assertTrue(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));
	}

	@Test
	public void emailUsOpensMailWithFeedbackSubject() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(4);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launch_email_fail_string), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));

		// Checking is turned off so the send intent starts without a mail app being installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		Intent mail = shadowOf(click(4)).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feedback_string), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraThatFailsToOpenSavesNever() {
		// Launching with the busy camera shows the camera error and saves never, so the prompt
		// does not follow.
		CompassHost.launch();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fail_to_connect_camera_string), ShadowToast.getTextOfLatestToast());
		assertTrue(pref.getBoolean(CameraCompassActivity.NEVER_RATING_PREF, false));
	}
}
