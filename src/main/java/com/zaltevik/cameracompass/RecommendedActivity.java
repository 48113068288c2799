/*
 * Shows a list of other apps in a window covering 95% of the screen each way, and opens an app's
 * store page through a market: link when its entry is clicked. Each onClick... handler builds its
 * link from a fixed package id and starts a VIEW intent. When no app can handle the link, it shows
 * a toast and leaves this screen open, whereas the OK button closes it.
 */
package com.zaltevik.cameracompass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class RecommendedActivity extends Activity  {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // As in the other popup screens, the title bar is removed before setContentView, which the
        // platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// obtain the display size
    	Display display = getWindowManager().getDefaultDisplay();
    	int screenWidth = display.getWidth();
    	int screenHeight = display.getHeight();
    	
		setContentView(R.layout.recommended_layout);
		// Example: a 1080 by 1920 display gives a window of (int)(1080*0.95) = 1026 by
		// (int)(1920*0.95) = 1824.
		getWindow().setLayout((int)(screenWidth*0.95), (int)(screenHeight*0.95));
		
		// OK closes the screen, but the store handlers below do not.
		Button btn_ok = (Button)findViewById(R.id.btn_welcome_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
	}
	
	// Catch the click on the Market.
	public void onClickMyEmoticons(View view) {
	    // The View parameter lets the method serve as a click callback, but the view itself is not
	    // read.
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.myemoticons");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    // ActivityNotFoundException arises when no installed app handles market: links. The toast
	    // reports it and the screen stays open.
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	public void onClickONRuler(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.onruler");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Each handler repeats the same three steps with only the package id changed, so a new entry
	 * needs its own method here.
	 */
	public void onClickONProtractor(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.onprotractor");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * The link is built from a fixed string rather than getPackageName(), so it points at another
	 * app and not this one.
	 */
	public void onClickONMeasureTape(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.onmeasuretape");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * startActivity is the only call inside the try, so the toast shows only when launching fails.
	 */
	public void onClickONDiameter(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.ondiameter");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * On success the store app comes to the front, and this screen stays underneath in the back
	 * stack.
	 */
	public void onClickONCompass(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.oncompass");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Nothing is stored when a link opens, unlike the rating screen's handlers.
	 */
	public void onClickONDistance(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.ondistance");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Every handler uses the same failure string, so the toast does not say which entry failed.
	 */
	public void onClickONLevel(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.onlevel");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * The id is passed as the details query parameter of the market: link.
	 */
	public void onClickON2D(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.on2dcamerameasure");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	public void onClickON3D(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.on3dcamerameasure");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * As above, the id string is the only part that differs.
	 */
	public void onClickONDimensionStore(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.ondimensionstore");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	public void onClickONTimer(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.ontimer");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	public void onClickONColorMeasure(View view) {
	    Uri uri = Uri.parse("market://details?id=com.zaltevik.oncolormeasure");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, getString(R.string.launch_market_fail_string), Toast.LENGTH_LONG).show();
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Delegates to the superclass with no extra handling of the new configuration.
		super.onConfigurationChanged(newConfig);
	}
}
