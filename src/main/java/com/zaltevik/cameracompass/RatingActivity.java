/*
 * Shows the rating prompt in a window covering 85% of the screen each way, with handlers for
 * rating, later, never and emailing feedback. Rating and emailing, when an app opens, and choosing
 * never each store true under CameraCompassActivity.NEVER_RATING_PREF, while later closes without
 * storing anything.
 */
package com.zaltevik.cameracompass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class RatingActivity extends Activity {
    private SharedPreferences pref;
    /**
     * One editor is created in onCreate and reused by every handler, and commit writes the change
     * synchronously before finish runs.
     */
    private SharedPreferences.Editor pref_editor;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // obtain preferences
        pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        pref_editor = pref.edit();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// obtain the display size
    	Display display = getWindowManager().getDefaultDisplay();
    	int screenWidth = display.getWidth();
    	int screenHeight = display.getHeight();
    	
		setContentView(R.layout.rating_layout);
		// Example: on a 720 by 1280 display the window is (int)(720*0.85) = 612 wide and
		// (int)(1280*0.85) = 1088 tall.
		getWindow().setLayout((int)(screenWidth*0.85), (int)(screenHeight*0.85));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onRateItClick(View view) {    
	    Uri uri = Uri.parse("market://details?id=" + getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    // The flag is stored only after startActivity returns. If no app handles the market link,
	    // the error toast shows and the flag stays as it was, but the activity still finishes.
	    try {
	    	startActivity(goToMarket);
	        // update preference
	    	pref_editor.putBoolean(CameraCompassActivity.NEVER_RATING_PREF, true);
	        pref_editor.commit();
	        Toast.makeText(this, getString(R.string.thank_you_string),Toast.LENGTH_LONG).show();
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	    finish();
	}
	
	/**
	 * Leaves the flag untouched.
	 */
	public void onLaterClick(View view) {
		finish();
	}
	
	/**
	 * Stores the flag without opening any other app, then closes.
	 */
	public void onNeverClick(View view) {
		// update preference
    	pref_editor.putBoolean(CameraCompassActivity.NEVER_RATING_PREF, true);
        pref_editor.commit();
		finish();
	}	
	
	public void onEmailUsClick(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_string));
		// The recipient list and subject travel as extras, and the feedback subject text comes
		// from resources.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});
		emailIntent.setType("message/rfc822");
		try {
			// As with rating, the preference is saved only if a mail app opens.
			startActivity(emailIntent); 
			// update preference
	    	pref_editor.putBoolean(CameraCompassActivity.NEVER_RATING_PREF, true);
	        pref_editor.commit();
	        Toast.makeText(this, getString(R.string.thank_you_string),Toast.LENGTH_LONG).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.launch_email_fail_string), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
