/*
 * Shows the settings screen built from a preference resource and keeps each list preference's
 * summary line showing its stored value in readable form. onCreate inflates the screen and looks
 * up the preferences by key. onResume fills the summaries and starts listening for changes.
 * onSharedPreferenceChanged then rebuilds only the summary whose key changed, until onPause stops
 * listening. The get...String helpers read a stored value, swap the known English values for
 * localized strings and pass anything else through, so an unset preference shows its default
 * prompt text.
 */
package com.zaltevik.cameracompass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class CompassPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These fields are filled in onCreate by key lookup, and the keys must match those in the
	 * resource, because onResume and the change listener call methods on them directly.
	 */
	private ListPreference compassNorthPref;
	private ListPreference sensorRatePref;
	private ListPreference textSizePref;
	private ListPreference textColorPref;
	private ListPreference altitudeUnitPref;
	private ListPreference coordinateFormatPref;
	private PreferenceScreen privacyPolicyPref;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// add the default preferences
		addPreferencesFromResource(R.layout.preference_layout);
        // With false, the resource's default values are written only if defaults have not been
        // applied before, so values the user has already chosen are kept.
        PreferenceManager.setDefaultValues(this, R.layout.preference_layout, false);
	
		// get list preferences
		compassNorthPref = (ListPreference)getPreferenceScreen().findPreference("CompassNorthPref");
		sensorRatePref = (ListPreference)getPreferenceScreen().findPreference("SensorRatePref");
		textSizePref = (ListPreference)getPreferenceScreen().findPreference("TextSizePref");
		textColorPref = (ListPreference)getPreferenceScreen().findPreference("TextColorPref");
		altitudeUnitPref = (ListPreference)getPreferenceScreen().findPreference("AltitudeUnitPref");
		coordinateFormatPref = (ListPreference)getPreferenceScreen().findPreference("CoordinateFormatPref");
		privacyPolicyPref = (PreferenceScreen)getPreferenceScreen().findPreference("PrivacyPolicyPref");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// set dependent name strings
		compassNorthPref.setSummary(getCompassNorthString());
		sensorRatePref.setSummary(getSensorRateString());
		textSizePref.setSummary(getTextSizeString());
		textColorPref.setSummary(getTextColorString());
		altitudeUnitPref.setSummary(getAltitudeUnitString());
		// The coordinate format is shown as stored, without translation.
		coordinateFormatPref.setSummary(coordinateFormatPref.getSharedPreferences().
    			getString("CoordinateFormatPref", "Select the location coordinate format"));
		
        // Tapping the privacy entry starts a VIEW intent for the policy web address, and returning
        // true marks the click as handled.
        privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String url = "https://appmaker.example/privacy_camera_compass.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

		// Registering here and unregistering in onPause limits change callbacks to the time the
		// screen is visible and its summaries are on show.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Keys not listed here are ignored, and only the changed preference's summary is rebuilt.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key){
		// update the name strings
		if(key.equals("CompassNorthPref"))
			compassNorthPref.setSummary(getCompassNorthString());
		else if (key.equals("SensorRatePref"))
			sensorRatePref.setSummary(getSensorRateString());
		else if (key.equals("TextSizePref"))
			textSizePref.setSummary(getTextSizeString());
		else if (key.equals("TextColorPref"))
			textColorPref.setSummary(getTextColorString());
		else if (key.equals("AltitudeUnitPref"))
			altitudeUnitPref.setSummary(getAltitudeUnitString());
		else if (key.equals("CoordinateFormatPref"))
			coordinateFormatPref.setSummary(coordinateFormatPref.getSharedPreferences().
        			getString("CoordinateFormatPref", "Select the location coordinate format"));
	}
	
	// get the list preference names
	
	// get display north string name
	public String getCompassNorthString(){
		String northString = compassNorthPref.getSharedPreferences().
				getString("CompassNorthPref", "Display true north or magnetic north?");
		// Example: a stored "Magnetic North" becomes the localized magnetic north string, while an
		// unset preference returns the default prompt unchanged.
		if(northString.equals("True North")) 
			northString = getString(R.string.true_north_string);
		else if(northString.equals("Magnetic North"))
			northString =  getString(R.string.magnetic_north_string);
		return northString;
	}
	
	// get sensor update rate string name
	public String getSensorRateString(){
        String pane_sensor = sensorRatePref.getSharedPreferences().
    			getString("SensorRatePref", "Set the sensor rate of compass");
        
        // Any value other than "Normal" or "Fast" is returned as read.
        if(pane_sensor.equals("Normal"))
        	pane_sensor = getString(R.string.normal_speed_string);
        else if(pane_sensor.equals("Fast")) {
        	pane_sensor = getString(R.string.fast_speed_string);
        }
        return pane_sensor;
	}
	
	// get text size name string
	public String getTextSizeString(){
        String pane_size = textSizePref.getSharedPreferences().
    			getString("TextSizePref", "Set the text size of all display text");
        
        if(pane_size.equals("Small"))
        	pane_size = getString(R.string.small_size_string);
        else if(pane_size.equals("Normal"))
        	pane_size = getString(R.string.normal_size_string);
        else if(pane_size.equals("Large"))
        	pane_size = getString(R.string.large_size_string);
        return pane_size;
	}
	
	// get text color name string
	public String getTextColorString(){
        String pane_color = textColorPref.getSharedPreferences().
    			getString("TextColorPref", "Set the text color of all display text");
        // Six colour names are mapped, and an unknown value or the unset prompt falls through
        // unchanged.
        if(pane_color.equals("Black"))
        	pane_color = getString(R.string.black_string);
        else if(pane_color.equals("White"))
        	pane_color = getString(R.string.white_string);
        else if(pane_color.equals("Red"))
        	pane_color = getString(R.string.red_string);
        else if(pane_color.equals("Yellow"))
        	pane_color = getString(R.string.yellow_string);
        else if(pane_color.equals("Green"))
        	pane_color = getString(R.string.green_string);
        else if(pane_color.equals("Blue"))
        	pane_color = getString(R.string.blue_string);
        return pane_color;
	}
	
	// get altitude unit string
	public String getAltitudeUnitString(){
        String altitudeUnitString = altitudeUnitPref.getSharedPreferences().
    			getString("AltitudeUnitPref", "Select the altitude unit. Meter(m) or Feet(ft)");
        // The stored values are the unit symbols "m" and "ft", which are replaced by localized
        // unit names.
        if(altitudeUnitString.equals("m"))
        	altitudeUnitString = getString(R.string.meter_string); 
        else if(altitudeUnitString.equals("ft"))
        	altitudeUnitString = getString(R.string.feet_string);
        return altitudeUnitString;
	}
}
