/*
 * Shows the calibration screen as a dialog-style window without a title bar, 95% of the display
 * width wide and as tall as its content, and closes it when the OK button is pressed.
 */
package com.zaltevik.cameracompass;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

public class CalibrationActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// obtain the display size
    	Display display = getWindowManager().getDefaultDisplay();
    	int screenWidth = display.getWidth();
    	
		setContentView(R.layout.calibration_layout);
		getWindow().setLayout((int)(screenWidth*0.95), LayoutParams.WRAP_CONTENT);
		
		Button btn_ok = (Button)findViewById(R.id.btn_calibrate_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
