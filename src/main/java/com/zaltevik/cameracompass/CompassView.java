/*
 * Draws a camera-overlay compass: a ring and arrow that turn with the device, a tilt readout, an
 * address in the bottom pane, and coordinates with altitude in the top pane, plus buttons for
 * connection settings, the menu and a screen grab. Accelerometer and magnetometer events go to
 * sensorListener, which on every fourth event derives azimuth, pitch and roll, fills angleResult
 * and direction, and calls invalidate so onDraw repaints from those fields. Location values and
 * their readiness flags are read from public fields, and networkGPSDetermination picks whether the
 * network set or the GPS set is drawn. The single-argument constructor reads the preferences, lays
 * everything out from the screen width and loads scaled bitmaps; renewData re-reads the
 * preferences later. drawGrabImage paints the same overlay into the activity's grabImage, and a
 * completed grab freezes the view by stopping the sensors until initiateUnlocking starts them
 * again.
 */
package com.zaltevik.cameracompass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CompassView extends View {
    /**
     * Used for string lookups, system services and the many casts to CameraCompassActivity, so
     * with the single-argument constructor it must be that activity.
     */
    private Context context;
    
    //Preference
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_editor;
    /**
     * Centre of the compass in pixels, half the screen width and half the screen height; the cross
     * lines, both ring rotations and compassRect all pivot on this point.
     */
    private int px;
    private int py;



	//screen
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Buttons are square cells a fifth of the screen wide, so a 1080-pixel-wide screen gives
     * btnWidth and btnHeight of 216; the panes, icons and touch areas are all sized from this.
     */
    private int btnHeight = 0;
    private int btnWidth = 0;
    /**
     * Set to 45% of the screen width, so the ring's diameter is 90% of it: 486 and 972 pixels on a
     * 1080-pixel screen.
     */
    private int compassRadius = 0;
    
	/**
	 * Set true when a completed grab stops the sensors.
	 */
	public boolean locking = false;
    
	//sensor
	private float[] accelerometerValues;
	/**
	 * Latest readings of each sensor, replaced by copies of the event values; both start as zero
	 * vectors so the rotation-matrix step always has two arrays to read.
	 */
	private float[] magneticFieldValues;
	
	private boolean verticalMode = false;
	private boolean horizontalMode = false;
	
    /**
     * directionTextPaint and aimingTextPaint follow the chosen text colour, while the locating,
     * address and verticality paints keep fixed colours set in the constructor; every size comes
     * from setTextSize.
     */
    private Paint directionTextPaint;
    private Paint locatingTextPaint;
    private Paint addressTextPaint;
    private Paint aimingTextPaint;
    private Paint verticalityTextPaint;
    private Paint crossLinePaint;
    private Paint smoothPaint;
    
    //Flag for Network
    public boolean networkAvailable = false;
    public boolean networkLocationUpdating = false;
    /**
     * addressKnow decides whether drawAddress shows firstAddress and secondAddress or the locating
     * message, coordinateKnow does the same for the top pane, and networkAvailable picks the on or
     * off Wi-Fi icon.
     */
    public boolean addressKnow = false;
    public boolean coordinateKnow = false;
    /**
     * gpsAvailable mirrors whether the GPS provider is enabled; the gps* values are drawn only
     * when it and gpsAddressKnow are both true. gpsCoordinateKnow makes declination use the GPS
     * position, and gpsLocationUpdating lets renewData stop GPS updates when the preference is
     * turned off.
     */
    public boolean gpsAvailable = false;
    public boolean gpsLocationUpdating = false;
    public boolean gpsAddressKnow = false;
    public boolean gpsCoordinateKnow= false;
    
    //result
    private float new_o_x = 0;
    /**
     * Orientation in degrees from SensorManager.getOrientation after remapping: new_o_x just above
     * is the azimuth (with declination added for true north), new_o_y the pitch and new_o_z the
     * roll. Pitch within ±60° is treated as upright and beyond that as flat.
     */
    private float new_o_y = 0;
    private float new_o_z = 0;
    /**
     * Counts every sensor event of either type; the orientation is recomputed only when it reaches
     * a multiple of 4.
     */
    private float sensorUpdateCounter = 0;
    /**
     * Label drawn after the angle; it starts as "N" and setDirection replaces it with a localised
     * string.
     */
    public String direction = "N";
    public String firstAddress = "";
    public String secondAddress = "";
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    /**
     * Heading in whole degrees, normally 0..359, truncated from the azimuth; it drives the heading
     * label, the arrow rotation and setDirection.
     */
    public int angleResult = 0;
    
    //gps result
    public String gpsFirstAddress = "";
    public String gpsSecondAddress = "";
    public double gpsLatitude = 0;
    public double gpsLongitude = 0;
    public double gpsAltitude = 0;
    
    //Resource
    private Resources res;
    /**
     * Each bitmap is decoded once in the constructor and scaled to the size of the Rect it is
     * drawn into, so drawing copies it without further scaling.
     */
    private Bitmap bit_top_pane;
    private Bitmap bit_bottom_pane;
    private Bitmap bit_wifi_on;
    private Bitmap bit_wifi_off;
    private Bitmap bit_gps_on;
    private Bitmap bit_aiming;
    private Bitmap bit_arrow;
    private Bitmap bit_menu;
    private Bitmap bit_grab;
    /**
     * Square of side 2 * compassRadius centred on (px, py); the ring and the arrow are both drawn
     * into it, so they share their centre with the rotation pivot.
     */
    private Rect compassRect;
    private Rect topPaneRect;
    private Rect bottomPaneRect;
    /**
     * Leftmost cell of the bottom pane: it shows the Wi-Fi or GPS icon and is also the touch area
     * that opens the matching settings screen.
     */
    private Rect wifiRect;
    private Rect menuRect;
    private Rect grabRect;
    
    //Preference Info
    private boolean displayAddress = true;
    /**
     * Preference values, overwritten by the constructor and renewData from the default
     * SharedPreferences; the strings are compared literally, so an unrecognised value falls
     * through every branch that tests it.
     */
    private boolean displayCoordinate = true;
    private boolean gpsLocation = false;
    private String compassNorthString = "True North";
    private String sensorRateString = "Fast";
    private String textSizeString = "Normal";
    private String textColorString = "White";
    private String coordinateFormatString = "1";
    private String altitudeUnitString = "m";
    
    /**
     * Resolved ARGB text colour and shadow colour, filled by setTextColor.
     */
    private int textColorCode = 0;
    private int shadowColorCode = 0;
    /**
     * Text sizes in pixels derived from the screen width by setTextSize; addressTextSize is also
     * the starting size for drawAddress's shrink-to-fit loops.
     */
    private int directionTextSize = 0;
    private int locatingTextSize = 0;
    private int addressTextSize = 0;
    private int aimingTextSize = 0;
    private int verticalityTextSize = 0;


    public CompassView(Context c) {
        super(c);
        this.context = c;
        
        // Background Color
        setBackgroundColor(0x00000000);

        //size infomation
        Display display = ((CameraCompassActivity) context).getWindowManager().getDefaultDisplay();
        // Sizes are read once here, and every Rect and scaled bitmap below is fixed to them.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        btnWidth = screenWidth / 5;
        btnHeight = btnWidth;
        compassRadius = (int) (screenWidth * 0.45);
        
        //preference
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref_editor = pref.edit();
        displayAddress = pref.getBoolean("DisplayAddressPref", true);
        displayCoordinate = pref.getBoolean("DisplayCoordinatePref", true);
        gpsLocation = pref.getBoolean("GPSLocationPref", false);
        compassNorthString = pref.getString("CompassNorthPref", "True North");
        sensorRateString = pref.getString("SensorRatePref", "Fast");
        textSizeString = pref.getString("TextSizePref", "Normal");
        textColorString = pref.getString("TextColorPref", "White");
        altitudeUnitString = pref.getString("AltitudeUnitPref", "m");
        coordinateFormatString = pref.getString("CoordinateFormatPref", "DD.DDDDDD°");

        // These two must run before the paints below are built, because the paints copy
        // textColorCode and the sizes; at this point the paint fields are still null, so both
        // methods only compute the values.
        setTextColor();
        setTextSize();


        //sensor
    	accelerometerValues = new float[]{0,0,0};
    	magneticFieldValues = new float[]{0,0,0};
        px = screenWidth / 2;
        py = (int) (screenHeight * 0.5);
        
        // The ad is ended when the space above the ring, py - compassRadius, is less than 1.1
        // times the activity's adOffset. Example: a 1080 by 1920 screen leaves 960 - 486 = 474
        // pixels, so an adOffset greater than 474 / 1.1, about 430.9, ends the ad.
        if ((py - compassRadius) < ((CameraCompassActivity) context).adOffset * 1.1) {
            ((CameraCompassActivity) context).terminateAd();
        }

        //Paint 1
        directionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        directionTextPaint.setTextSize(directionTextSize);
        directionTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
        directionTextPaint.setColor(textColorCode);
        directionTextPaint.setShadowLayer(4.0f, 1.0f, 1.0f, shadowColorCode);
        
        //Paint 1
        locatingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        locatingTextPaint.setTextSize(locatingTextSize);
        locatingTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
        locatingTextPaint.setColor(0xFFFFFFFF);
        locatingTextPaint.setShadowLayer(5.0f, 1.0f, 1.0f, 0xFF000000);
        
        //Paint 2
        addressTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        addressTextPaint.setTextSize(addressTextSize);
        addressTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
        addressTextPaint.setColor(0xFFFFFFFF);
        addressTextPaint.setShadowLayer(5.0f, 1.0f, 1.0f, 0xFF000000);
        
        //Paint 3
    	aimingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	aimingTextPaint.setTextSize(aimingTextSize);
    	aimingTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
    	aimingTextPaint.setColor(textColorCode);
    	aimingTextPaint.setShadowLayer(5.0f, 1.0f, 1.0f, shadowColorCode);
    	
        //Paint 4
    	verticalityTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	verticalityTextPaint.setTextSize(verticalityTextSize);
    	verticalityTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
    	verticalityTextPaint.setTextSkewX(-0.25f);
    	// Base colour of the verticality paint; onDraw and drawGrabImage change it for a single
    	// drawText and then set this value back, so every other draw sees it.
    	verticalityTextPaint.setColor(0xFF00FF00);
    	verticalityTextPaint.setShadowLayer(5.0f, 1.0f, 1.0f, 0xFF000000);
        
    	//Pencil
    	crossLinePaint = new Paint();
    	crossLinePaint.setStrokeWidth(2);
    	crossLinePaint.setColor(0xFFFFFFFF);
    	
    	// Filtering and anti-aliasing keep the ring and arrow bitmaps smooth when they are drawn
    	// at arbitrary rotation angles.
    	smoothPaint = new Paint();
    	smoothPaint.setAntiAlias(true);
    	smoothPaint.setFilterBitmap(true);
    	smoothPaint.setDither(true);
    	
    	//BITMAP
        res = ((CameraCompassActivity) context).getResources();
        
        // Each resource is decoded and then replaced by a copy scaled to its final size: the panes
        // to full width by one button height, the icons to one cell, the ring and arrow to the
        // compass diameter, and the menu icon to five sixths of a cell.
        bit_top_pane = BitmapFactory.decodeResource(res, R.drawable.pane13_flip);
        bit_top_pane = Bitmap.createScaledBitmap(bit_top_pane, screenWidth, btnHeight, true);
        bit_bottom_pane = BitmapFactory.decodeResource(res, R.drawable.pane13);
        bit_bottom_pane = Bitmap.createScaledBitmap(bit_bottom_pane, screenWidth, btnHeight, true);
        bit_wifi_on = BitmapFactory.decodeResource(res, R.drawable.wifi_on2);
        bit_wifi_on = Bitmap.createScaledBitmap(bit_wifi_on, btnWidth, btnHeight, true);
        bit_wifi_off = BitmapFactory.decodeResource(res, R.drawable.wifi_off2);
        bit_wifi_off = Bitmap.createScaledBitmap(bit_wifi_off, btnWidth, btnHeight, true);
        bit_gps_on = BitmapFactory.decodeResource(res, R.drawable.gps_on);
        bit_gps_on = Bitmap.createScaledBitmap(bit_gps_on, btnWidth, btnHeight, true);
        bit_aiming = BitmapFactory.decodeResource(res, R.drawable.aiming_compass4);
        bit_aiming = Bitmap.createScaledBitmap(bit_aiming, compassRadius * 2, compassRadius * 2, true);
        bit_arrow = BitmapFactory.decodeResource(res, R.drawable.aiming_arrow);
        bit_arrow = Bitmap.createScaledBitmap(bit_arrow, compassRadius * 2, compassRadius * 2, true);
        bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
        bit_menu = Bitmap.createScaledBitmap(bit_menu, btnWidth * 5 / 6, btnHeight * 5 / 6, true);
        bit_grab = BitmapFactory.decodeResource(res, R.drawable.btn_grab);
        bit_grab = Bitmap.createScaledBitmap(bit_grab, btnWidth, btnHeight, true);
        
        //Rectangle
        compassRect = new Rect(px - compassRadius, py - compassRadius, px + compassRadius, py + compassRadius);
        // The top and bottom panes are each one button tall, spanning the full width at the top
        // and bottom edges.
        topPaneRect = new Rect(0, 0, screenWidth, btnHeight);
        bottomPaneRect = new Rect(0, screenHeight - btnHeight, screenWidth, screenHeight);
        wifiRect = new Rect(0, screenHeight - btnHeight, btnWidth, screenHeight);
        // A square of side 10/12 of a cell centred at (btnWidth / 2, screenHeight - 1.5 *
        // btnHeight), one row above the icon cell. With 216-pixel cells on a 1920-pixel-high
        // screen: x from 108 - 90 = 18 to 198, y from 1596 - 90 = 1506 to 1686.
        menuRect = new Rect(btnWidth * 1 / 2 - btnWidth * 5 / 12, screenHeight - btnHeight * 3 / 2 - btnHeight * 5 / 12, btnWidth * 1 / 2 + btnWidth * 5 / 12, screenHeight - btnHeight * 3 / 2 + btnHeight * 5 / 12);
        // One full cell inset btnWidth / 12 from the right edge and from the top of the bottom
        // row. With 216-pixel cells on a 1080 by 1920 screen: x from 846 to 1062, y from 1470 to
        // 1686.
        grabRect = new Rect(screenWidth - btnWidth - btnWidth / 12, screenHeight - btnHeight * 2 -btnHeight / 12, screenWidth - btnWidth / 12, screenHeight - btnHeight * 1 -btnHeight / 12);
        
    }

    /**
     * The layout-inflation constructors only store the context; screen sizes, paints, bitmaps and
     * rects stay unset, and renewData skips its work because pref is null.
     */
    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CompassView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    /**
     * Both availability flags are refreshed before anything is started: network updates always
     * start, GPS updates only when the GPS provider is enabled and the GPS preference is on.
     * setGPSAvailability must come first because the condition reads gpsAvailable.
     */
    public void initiateCompassNetwork() {
    	setNetworkAvailability();
    	setGPSAvailability();
    	
    	((CameraCompassActivity)context).startNetworkLocationUpdate();
    	if(gpsAvailable && gpsLocation)
    		((CameraCompassActivity)context).startGPSLocationUpdate();
    	     	
    }

    /**
     * Paints the overlay bottom to top, so later layers cover earlier ones: the optional grabbed
     * frame, the bottom pane with its connection icon, the cross lines, the tilt label, the
     * rotated ring with its heading label, the rotated arrow, address and coordinates, the
     * buttons, and last the ad backing strip. All values come from fields set by the sensor
     * listener and the location flags; the only state changed here is verticalityTextPaint's
     * colour, which is restored after use.
     */
    @Override
    public void onDraw(Canvas canvas) {
		//Draw Grab Image
		if(((CameraCompassActivity)context).grabScreen) {
	        // While the activity shows a grab, its grabImage is stretched over the whole screen
	        // first, so the live overlay is drawn on top of the frozen frame.
	        Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);
			canvas.drawBitmap(((CameraCompassActivity)context).grabImage, null, screenRect, null);
		}
        
        // Computed once per frame and passed down, so the icon, the address and the coordinates
        // all come from the same data set.
        String connectionType = networkGPSDetermination();
        
        //Draw bottom pane (except fullscreen aiming)
        canvas.drawBitmap(bit_bottom_pane, null, bottomPaneRect, null);
        
        // Network mode picks between the on and off Wi-Fi icons; GPS mode always shows the GPS
        // icon in the same cell.
        if(connectionType.equals("Network Data")) {
        //Draw Wi-Fi logo
        	if(networkAvailable)
        		canvas.drawBitmap(bit_wifi_on, null, wifiRect, null);
        	else  		
        		canvas.drawBitmap(bit_wifi_off, null, wifiRect, null);
        } else {
        //Draw GPS logo
        	canvas.drawBitmap(bit_gps_on, null, wifiRect, null);
        }
        
        //Draw cross line
		canvas.drawLine(0, py, screenWidth, py, crossLinePaint);
		// The vertical line extends 5 pixels past the top and bottom of the ring.
		canvas.drawLine(px, py - compassRadius - 5, px, py + compassRadius + 5, crossLinePaint);
		

		//drawVertical / Horizontal
		
			NumberFormat v_numberFormat = DecimalFormat.getInstance();
			v_numberFormat.setMaximumFractionDigits(2);
			
			// 1.0 when the pitch is 0, falling linearly to 0 at ±90°; a pitch of 20° gives 70 / 90
			// ≈ 0.78, which the two-digit format shows as 0.78.
			double verticality = (90.0f - Math.abs(new_o_y)) / 90.0;
	
			String verticalityText = context.getString(R.string.verticality_string) + v_numberFormat.format(verticality);
	
	        Rect v_textBounds = new Rect();
	    	verticalityTextPaint.getTextBounds(verticalityText, 0, verticalityText.length(), v_textBounds);
	    	int verticalityTextWidth = v_textBounds.width();
	    	int verticalityTextHeight = v_textBounds.height();
	    	
	        //Original compass
	        String compassText = context.getString(R.string.simple_compass_string);

	        Rect compass_textBounds = new Rect();
	    	// Both labels are measured with the verticality paint, because that paint draws
	    	// whichever one is shown.
	    	verticalityTextPaint.getTextBounds(compassText, 0, compassText.length(), compass_textBounds);
	    	int compassTextWidth = compass_textBounds.width();
	    	int compassTextHeight = compass_textBounds.height();
	    	
	    	// Centre of the gap between the top pane (ending at btnHeight) and the top of the ring
	    	// (py - compassRadius), pushed down by half the text height to place the baseline.
	    	// Example: btnHeight 216, py 960, radius 486 and text height 40 give 216 + 258 / 2 +
	    	// 20 = 365.
	    	float compassTextPos_Y = btnHeight + (py - compassRadius - btnHeight) / 2 + compassTextHeight / 2;
	    	float verticalityTextPos_Y = btnHeight + (py - compassRadius - btnHeight) / 2 + verticalityTextHeight / 2;
	    	
	    	// If the label's top would reach above 1.2 times the ad height, its baseline is moved
	    	// down so that its top sits exactly on that line.
	    	if(compassTextPos_Y - compassTextHeight < ((CameraCompassActivity) context).adHeight * 1.2) {
	    		compassTextPos_Y = ((CameraCompassActivity) context).adHeight * 1.2f + compassTextHeight;
	    	}
	    	
	    	if(verticalityTextPos_Y - verticalityTextHeight < ((CameraCompassActivity) context).adHeight * 1.2) {
	    		verticalityTextPos_Y = ((CameraCompassActivity) context).adHeight * 1.2f + verticalityTextHeight;
	    	}
	    	
	        // Beyond ±60° of pitch the device is treated as flat, and the plain-compass label
	        // replaces the verticality readout.
	        if(new_o_y > 60 || new_o_y < -60) {
	        	verticalityTextPaint.setColor(0xFFFFFFFF);
	        	canvas.drawText(compassText, px - compassTextWidth / 2, compassTextPos_Y, verticalityTextPaint);
	        	verticalityTextPaint.setColor(0xFF00FF00);
	        } else {
		        // Below 0.65 (pitch steeper than 31.5°) one warning colour is used, from 0.65 up
		        // to 0.90 (pitch steeper than 9°) another, and above that the paint's own colour;
		        // the 0.78 example falls in the middle band.
		        if(verticality < 0.65) {
		        	verticalityTextPaint.setColor(0xFFFF0000);
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, verticalityTextPos_Y, verticalityTextPaint);
		        	verticalityTextPaint.setColor(0xFF00FF00);
		        } else if(verticality < 0.90) {
		        	verticalityTextPaint.setColor(0xFFFFFF00);
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, verticalityTextPos_Y, verticalityTextPaint);
		        	verticalityTextPaint.setColor(0xFF00FF00);
		        } else {
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, verticalityTextPos_Y, verticalityTextPaint);
		        }
	        }
		
        // rotate white compass ring
		canvas.save();

		// Upright, the ring turns by minus the roll; flat, it turns by 360 minus the azimuth,
		// which is the same turn as minus the azimuth. The heading label is drawn inside the same
		// save and restore, so it turns with the ring.
		if (new_o_y < 60 && new_o_y > -60) {
			canvas.rotate(-new_o_z, px, py);
		} else {
			canvas.rotate(360-new_o_x, px, py);
		}
		canvas.drawBitmap(bit_aiming, null, compassRect, smoothPaint);
 		
        NumberFormat numberFormat = DecimalFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);       
        String angleText = numberFormat.format(angleResult);
        
        // A formatted 360 is shown as 0, so the label stays within 0..359.
        if(angleText.equals("360"))
        	angleText = "0";
        
        // Reads as the whole-degree heading, a degree sign and the localised compass point.
        String resultText = angleText + "°" + direction;
        
        Rect textBounds = new Rect();
    	aimingTextPaint.getTextBounds(resultText, 0, resultText.length(), textBounds);
    	int resultTextWidth = textBounds.width();
    	int resultTextHeight = textBounds.height();

    	// Centred on the pivot: x moves left by half the text width, and the baseline drops by
    	// half the text height.
    	canvas.drawText(resultText, px - resultTextWidth / 2, py + resultTextHeight / 2,  aimingTextPaint);
		canvas.restore();
		
        // rotate red arrow ring
		canvas.save();
		
		if (new_o_y < 60 && new_o_y > -60) {
			// The arrow adds angleResult to the ring's turn. Flat with azimuth 90: the ring turns
			// 270° and the arrow 270 + 90 = 360°, so the arrow keeps pointing up the screen while
			// the ring turns under it.
			canvas.rotate(-new_o_z + angleResult, px, py);
		} else {
			canvas.rotate(360-new_o_x + angleResult, px, py);
		}
		canvas.drawBitmap(bit_arrow, null, compassRect, smoothPaint);
		canvas.restore();   
        
        //Draw string
    	drawAddress(canvas, connectionType, false);
    	// Coordinates are skipped while an ad is shown, since the top pane lies under the ad
    	// backing strip drawn last.
    	if(!((CameraCompassActivity) context).adAppear) {
    		drawCoordinate(canvas, connectionType);
    	}

    	//Draw menu and grab buttons
        canvas.drawBitmap(bit_menu, null, menuRect, null);
        canvas.drawBitmap(bit_grab, null, grabRect, null);
       
    	//Draw ad background
        if(((CameraCompassActivity) context).adAppear) {

            // The ad backing is decoded and scaled on every frame that shows it, full width and
            // 1.3 times adOffset tall, and drawn last so it covers everything above that height.
            Bitmap bit_ad_bg = BitmapFactory.decodeResource(res, R.drawable.ad_black_bg);
            bit_ad_bg = Bitmap.createScaledBitmap(bit_ad_bg, screenWidth, (int)(((CameraCompassActivity) context).adOffset * 1.3), true);
            
         	Rect adBackgroundRect = new Rect(0, 0, screenWidth, (int)(((CameraCompassActivity) context).adOffset * 1.3));

         	canvas.drawBitmap(bit_ad_bg, null, adBackgroundRect, null);
        }

    	super.onDraw(canvas);
    }
    
    
    /**
     * Burns the overlay into the activity's grabImage so the saved picture carries the readings;
     * Canvas(Bitmap) requires a mutable bitmap. Compared with onDraw it leaves out the buttons and
     * the ad strip, always draws the coordinates, and places the tilt label on the menu row
     * instead of above the ring. Every position uses screenWidth and screenHeight, so the bitmap
     * is expected to have the screen's pixel size.
     */
    public void drawGrabImage() {	
    	Bitmap bit = ((CameraCompassActivity)context).grabImage;
    	Canvas canvas = new Canvas(bit);

		String connectionType = networkGPSDetermination();
		
        //Draw bottom pane
        Rect grabBottomPaneRect = new Rect(0, screenHeight - btnHeight * 1, screenWidth, screenHeight);
        canvas.drawBitmap(bit_bottom_pane, null, grabBottomPaneRect, null);
            
        if(connectionType.equals("Network Data")) {
        	//Draw Wi-Fi logo
        	Rect grabWifiRect = new Rect(0, screenHeight - btnHeight * 1, btnWidth, screenHeight);
        	if(networkAvailable)
        		canvas.drawBitmap(bit_wifi_on, null, grabWifiRect, null);
        	else	
        		canvas.drawBitmap(bit_wifi_off, null, grabWifiRect, null);
        } else {
        //Draw GPS logo
        	canvas.drawBitmap(bit_gps_on, null, wifiRect, null);
        }
            
        //Draw cross line
		canvas.drawLine(0, py, screenWidth, py, crossLinePaint);
		canvas.drawLine(px, py - compassRadius - 5, px, py + compassRadius + 5, crossLinePaint);
		
			NumberFormat v_numberFormat = DecimalFormat.getInstance();
			v_numberFormat.setMaximumFractionDigits(2);
			
			double verticality = (90.0f - Math.abs(new_o_y)) / 90.0;
	
			String verticalityText = context.getString(R.string.verticality_string) + v_numberFormat.format(verticality);
	
	        Rect v_textBounds = new Rect();
	    	verticalityTextPaint.getTextBounds(verticalityText, 0, verticalityText.length(), v_textBounds);
	    	int verticalityTextWidth = v_textBounds.width();
	    	int verticalityTextHeight = v_textBounds.height();
	    	
	        //Original compass
	        String compassText = context.getString(R.string.simple_compass_string);

	        Rect compass_textBounds = new Rect();
	    	verticalityTextPaint.getTextBounds(compassText, 0, compassText.length(), compass_textBounds);
	    	int compassTextWidth = compass_textBounds.width();
	    	int compassTextHeight = compass_textBounds.height();
	    	
	        if(new_o_y > 60 || new_o_y < -60) {
	        	verticalityTextPaint.setColor(0xFFFFFFFF);
	        	// The baseline sits half the text height below screenHeight - 1.5 * btnHeight;
	        	// with a 1920-pixel screen and 216-pixel cells that centre line is y = 1596.
	        	canvas.drawText(compassText, px - compassTextWidth / 2, screenHeight - btnHeight * 3 / 2 + compassTextHeight / 2, verticalityTextPaint);
	        	verticalityTextPaint.setColor(0xFF00FF00);
	        } else {
		        if(verticality < 0.65) {
		        	verticalityTextPaint.setColor(0xFFFF0000);
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, screenHeight - btnHeight * 3 / 2 + verticalityTextHeight / 2, verticalityTextPaint);
		        	verticalityTextPaint.setColor(0xFF00FF00);
		        } else if(verticality < 0.9) {
		        	verticalityTextPaint.setColor(0xFFFFFF00);
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, screenHeight - btnHeight * 3 / 2 + verticalityTextHeight / 2, verticalityTextPaint);
		        	verticalityTextPaint.setColor(0xFF00FF00);
		        } else {
		        	canvas.drawText(verticalityText, px - verticalityTextWidth / 2, screenHeight - btnHeight * 3 / 2 + verticalityTextHeight / 2, verticalityTextPaint);
		        }
	        }
		
	        // rotate white compass ring
			canvas.save();
			
			if (new_o_y < 60 && new_o_y > -60) {
				canvas.rotate(-new_o_z, px, py);
			} else {
				canvas.rotate(360-new_o_x, px, py);
			}
			canvas.drawBitmap(bit_aiming, null, compassRect, smoothPaint);
			
	        NumberFormat numberFormat = DecimalFormat.getInstance();
	        numberFormat.setMaximumFractionDigits(0);

	        String angleText = numberFormat.format(angleResult);
	        
	        if(angleText.equals("360"))
	        	angleText = "0";

	        String resultText = angleText + "°" + direction;
	        
	        Rect textBounds = new Rect();
	    	aimingTextPaint.getTextBounds(resultText, 0, resultText.length(), textBounds);
	    	int resultTextWidth = textBounds.width();
	    	int resultTextHeight = textBounds.height();

	    	canvas.drawText(resultText, px - resultTextWidth / 2, py + resultTextHeight / 2,  aimingTextPaint);
			canvas.restore();
			
	        // rotate red arrow ring
			canvas.save();

			if (new_o_y < 60 && new_o_y > -60) {
				canvas.rotate(-new_o_z + angleResult, px, py);
			} else {
				canvas.rotate(360-new_o_x + angleResult, px, py);
			}
			canvas.drawBitmap(bit_arrow, null, compassRect, smoothPaint);
			
			canvas.restore();   
			
	        //Draw string
			drawAddress(canvas, connectionType, true);
			drawCoordinate(canvas, connectionType);

        ((CameraCompassActivity)context).grabImage = bit;
    }

    
    /**
     * Acts only on ACTION_DOWN, hit-tested by getPressKey; every event still ends with invalidate
     * and returns true, so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        String keyString;
        
        if(action == MotionEvent.ACTION_DOWN) {
        	keyString = getPressKey(x, y);
            if(keyString.equals("Wifi Button")) {
            	// The same cell opens wireless settings in network mode and location-source
            	// settings in GPS mode, matching the icon drawn in it.
            	if(networkGPSDetermination().equals("Network Data"))
            		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            	else
            		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else if(keyString.equals("Open Menu")) {
            	((CameraCompassActivity)context).startMenu();
            } else if(keyString.equals("Grab Image")) {
            	((CameraCompassActivity)context).grabbing = true;
            	
        		// After the activity's grabbing flag is set, a Timer ticks every 300 ms, starting
        		// after 300 ms. Its thread only posts work to the UI thread, where the activity's
        		// state is read and dialogs are shown. Ticks do nothing until the activity clears
        		// grabbing; the next tick then calls updateGrabImage and cancels the timer whether
        		// or not grabComplete came back true.
        		Timer actionTimer = new Timer();
        		actionTimer.schedule(new TimerTask() {
        			@Override
        				public void run() {
        					((CameraCompassActivity) context).runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							if(!((CameraCompassActivity) context).grabbing) {
        						        ((CameraCompassActivity) context).updateGrabImage();
        						        
        						        // Only a completed grab shows the frozen frame, stops the
        						        // sensors through initiateLocking, opens the grab dialog,
        						        // and clears grabComplete so the next grab starts over.
        						        if(((CameraCompassActivity) context).grabComplete) {
        						        	((CameraCompassActivity)context).grabScreen = true;
        						        	locking = true;
        						        	initiateLocking();
        							        ((CameraCompassActivity) context).showDialog(CameraCompassActivity.CAMERA_COMPASS_GRAB_DIALOG);
        							        ((CameraCompassActivity) context).grabComplete = false;
        						        }

        						        actionTimer.cancel();
        							}
        						}
        					});
        				}
        			}, 300, 300);       	
            }
        }
    	
        invalidate();
        return true;
    }
    
    /**
     * Hit testing checks the Wi-Fi area, then the menu area, then the grab area, and any other
     * point returns "nothing".
     */
    public String getPressKey(int x, int y) {
    	if(wifiRect.contains(x, y))
    		return "Wifi Button";
    	else if(menuRect.contains(x, y))
    		return "Open Menu";
    	else if(grabRect.contains(x, y))
    		return "Grab Image";
    	else {
    		// onTouchEvent compares these exact strings, so a changed string here needs the same
    		// change there.
    		return "nothing";
    	}
    }    
    
    /**
     * Splits angleResult into eight 45° sectors centred on the compass points. Because angleResult
     * is an int, 22 is still north and 23 north-east, and 338 through 359 together with 0 through
     * 22 are north. A value outside 0..359 matches no branch and leaves direction unchanged.
     */
    public void setDirection() {
    	if((angleResult >= 337.5) || (angleResult < 22.5)) {
    		direction = context.getString(R.string.n_string);
    	}
    	else if(angleResult >= 22.5 && angleResult < 67.5) {
    		direction = context.getString(R.string.ne_string);
    	}
    	else if(angleResult >= 67.5 && angleResult < 112.5) {
    		direction = context.getString(R.string.e_string);
    	}        	
    	else if(angleResult >= 112.5 && angleResult < 157.5) {
    		direction = context.getString(R.string.se_string);
    	}
    	else if(angleResult >= 157.5 && angleResult < 202.5) {
    		direction = context.getString(R.string.s_string);
    	}
    	else if(angleResult >= 202.5 && angleResult < 247.5) {
    		direction = context.getString(R.string.sw_string);
    	}
    	else if(angleResult >= 247.5 && angleResult < 292.5) {
    		direction = context.getString(R.string.w_string);
    	}
    	else if(angleResult >= 292.5 && angleResult < 337.5) {
    		direction = context.getString(R.string.nw_string);
    	}

    }
    
    /**
     * "Fast" registers at SENSOR_DELAY_FASTEST, and "Normal" or any other value at
     * SENSOR_DELAY_NORMAL. Both sensors share sensorListener and are registered only if both
     * exist; otherwise a toast reports the missing sensor and nothing is registered.
     */
    public void startOthersCompassSensor(){
    	int sensorRate = SensorManager.SENSOR_DELAY_NORMAL;
    	
    	if(sensorRateString.equals("Normal")) {
    		sensorRate = SensorManager.SENSOR_DELAY_NORMAL;
    	} else if(sensorRateString.equals("Fast")) {
    		sensorRate = SensorManager.SENSOR_DELAY_FASTEST;
    	}
    		
    	SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    	Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    	if (accelerometer != null && magnetometer != null) {
    	    sm.registerListener(sensorListener, accelerometer,sensorRate);
    	    sm.registerListener(sensorListener, magnetometer,sensorRate);
    	} else {
    		Toast.makeText(context,context.getString(R.string.could_not_detect_accelerate_sensor),Toast.LENGTH_LONG).show();	 			
	 	}
    }
    
    /**
     * Looks both sensors up again and removes sensorListener from each; the orientation fields
     * keep their last values, so the view goes on showing the frozen heading.
     */
    public void stopOthersCompassSensor(){
    	SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    	Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    	if (accelerometer != null && magnetometer != null) {
    		sm.unregisterListener(sensorListener, accelerometer);
    		sm.unregisterListener(sensorListener, magnetometer);
    	}
	}

    /**
     * Locking consists only of stopping the sensors, and unlocking restarts them with the current
     * rate preference.
     */
    public void initiateLocking() {
    	stopOthersCompassSensor();
    }
    
    public void initiateUnlocking() {
    	startOthersCompassSensor();
    }
    
    /**
     * Keeps the latest reading of each sensor and, on every fourth event of either type, rebuilds
     * the orientation from the pair. Remapping with AXIS_X and AXIS_Z measures the azimuth for a
     * device held upright with its camera facing forward, rather than lying flat.
     */
    private SensorEventListener sensorListener = new SensorEventListener(){
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
    	 	switch(event.sensor.getType()) {
    	 	case Sensor.TYPE_ACCELEROMETER:
    	 		// Copied because the framework can reuse an event's value array after the callback
    	 		// returns.
    	 		accelerometerValues = event.values.clone();
    	 		break;
    	 	case Sensor.TYPE_MAGNETIC_FIELD:
    	 		magneticFieldValues = event.values.clone();
    	 		break;
    	 	}
    	 	sensorUpdateCounter++;
    	 	
    	 	// The counter reaches 4, 8, 12 and so on across both sensor types; on those events the
    	 	// matrix is rebuilt from whatever latest values are held, even if one sensor has not
    	 	// reported yet.
    	 	if(sensorUpdateCounter % 4 == 0) {
        	 	float[] inR = new float[9];
    	 		float[] outR = new float[9];
    	 		float[] newValues = new float[3];
    	 		SensorManager.getRotationMatrix(inR, null, accelerometerValues, magneticFieldValues);
    	 		SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
    	 		SensorManager.getOrientation(outR, newValues);
    	 		// getOrientation returns radians; after conversion the azimuth lies in -180..180
    	 		// before declination is added.
    	 		new_o_x = (float)Math.toDegrees(newValues[0]);
    	 		// True north adds the declination at the known position, GPS first.
    	 		if(compassNorthString.equals("True North") && (gpsCoordinateKnow || coordinateKnow)) {
    	 			GeomagneticField field = gpsCoordinateKnow
    	 					? new GeomagneticField((float)gpsLatitude, (float)gpsLongitude, (float)gpsAltitude, System.currentTimeMillis())
    	 					: new GeomagneticField((float)latitude, (float)longitude, (float)altitude, System.currentTimeMillis());
    	 			// Declination is positive east, so adding it turns a magnetic azimuth into a
    	 			// true one: magnetic 100° with +7° declination gives 107°.
    	 			new_o_x += field.getDeclination();
    	 		}
    	 		new_o_y = (float)Math.toDegrees(newValues[1]);
    	 		new_o_z = (float)Math.toDegrees(newValues[2]);
    	 		
    	 		// The cast truncates: an azimuth of -30.5 becomes (int)329.5 = 329, and 45.9
    	 		// becomes 45.
    	 		if(new_o_y < 60 && new_o_y > -60) {
    	 			if(new_o_x < 0) angleResult = (int)(360 + new_o_x);
    	 			else angleResult = (int)new_o_x;
		            
    	 		} else {
        			// Past ±60° of tilt, the azimuth is moved into 0..359 in the same way. onDraw
        			// switches to the flat-compass text and rotation in the same band.
        			angleResult = (int)(new_o_x < 0 ? 360 + new_o_x : new_o_x);
    	 		}
    	 		
    	 		// The label and the redraw are updated only on the same fourth events, when the
    	 		// orientation has been recomputed.
    	 		setDirection();
    	 		invalidate();	        	 		
    	 	}
        }
    };
    
    /**
     * True when any reported network is connected or connecting; if getAllNetworkInfo returns
     * null, the previous value is kept. invalidate redraws the Wi-Fi icon with the new state.
     */
    public void setNetworkAvailability() {
    	ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo[] info = connect.getAllNetworkInfo();
    	if( info != null ) 
    	{
    		networkAvailable = false;
    	    for( int i = 0; i < info.length; i++ ) 
    	    {
    	        if( info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING)
    	        {
    	            networkAvailable = true;	
    	        }
    	    }
    	}
    	invalidate();
    }
    
    /**
     * Reflects only whether the GPS provider is enabled in settings, not whether a fix exists;
     * networkGPSDetermination also needs gpsAddressKnow.
     */
    public void setGPSAvailability() {
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    		gpsAvailable = true;
    	} else {
    		gpsAvailable = false;
    	}
    }
    
    /**
     * GPS data is chosen only once GPS is enabled and a GPS address is known; otherwise the
     * network values are shown even when GPS coordinates exist. onDraw, drawGrabImage,
     * drawAddress, drawCoordinate and onTouchEvent compare these strings literally.
     */
    public String networkGPSDetermination() {
    	if(gpsAvailable && gpsAddressKnow) {
    		return "GPS Data";
    	} else {
    		return "Network Data";
    	}
    }
    
    /**
     * Draws one or two address lines in the bottom pane right of the icon cell, centred at x =
     * btnWidth + 45% of the remaining width, the middle of a band 90% as wide as that space. In
     * network mode with no address known, the locating message appears instead; in GPS mode the
     * gps fields are drawn with no such fallback. addressTextPaint's size changes while a line is
     * fitted and is reset to addressTextSize after each line.
     */
    public void drawAddress(Canvas canvas, String connectionType, boolean grabbing) {
    	
        
        //address
        if(displayAddress) {
	        if(connectionType.equals("Network Data")) {        
		    	if(addressKnow) {
		    		int firstAddressTextSize = addressTextSize + 1;
		    		int firstAddressTextWidth;
		    		int firstAddressTextHeight;
		            // The loop decrements first, so the first size measured is addressTextSize; it
		            // shrinks one pixel at a time until the line fits in 90% of the space or the
		            // size falls to screenWidth / 50. On a 1080-pixel screen with 216-pixel cells,
		            // the line must fit in 777 pixels, and the Normal size of 56 can shrink to 21
		            // at most.
		            do {
		            	--firstAddressTextSize;
		            	addressTextPaint.setTextSize(firstAddressTextSize);
		    	    	
		    	    	Rect address_first_textBounds = new Rect();
		    	    	addressTextPaint.getTextBounds(firstAddress, 0, firstAddress.length(), address_first_textBounds);
		    	    	firstAddressTextWidth = address_first_textBounds.width();
		    	    	firstAddressTextHeight = address_first_textBounds.height();
		    	    	
		            } while (firstAddressTextWidth > (int)((screenWidth - btnWidth) * 0.9) && firstAddressTextSize > screenWidth / 50);
		            
		    	    // A single line is centred vertically in the pane; with two lines, the first
		    	    // has its baseline 4 pixels above the pane's middle and the second's top lies
		    	    // about 6 pixels below it.
		    	    if(secondAddress.equals( ""))
		    	    	canvas.drawText(firstAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - firstAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 + firstAddressTextHeight / 2, addressTextPaint);
		    	    else	
		    	    	canvas.drawText(firstAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - firstAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 - 4, addressTextPaint);
		    	    	
		            addressTextPaint.setTextSize(addressTextSize);
		            
		            // An empty second address still passes through the loop once, with width 0,
		            // but is not drawn.
		            int secondAddressTextSize = addressTextSize + 1;
		    		int secondAddressTextWidth;
		    		int secondAddressTextHeight;
		            do {
		            	--secondAddressTextSize;
		            	addressTextPaint.setTextSize(secondAddressTextSize);
		    	    	
		    	    	Rect address_second_textBounds = new Rect();
		    	    	addressTextPaint.getTextBounds(secondAddress, 0, secondAddress.length(), address_second_textBounds);
		    	    	secondAddressTextWidth = address_second_textBounds.width();
		    	    	secondAddressTextHeight = address_second_textBounds.height();
		    	    	
		            } while (secondAddressTextWidth > (int)((screenWidth - btnWidth) * 0.9) && secondAddressTextSize > screenWidth / 50);
		            
		    	    if(!secondAddress.equals(""))
		    	    	canvas.drawText(secondAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - secondAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 + secondAddressTextHeight + 6, addressTextPaint);
		        
		            addressTextPaint.setTextSize(addressTextSize);
		    	} else {

		    		String locatingText = context.getString(R.string.locating_address_string);
		    		Rect locatingTextBounds = new Rect();
		            locatingTextPaint.getTextBounds(locatingText, 0, locatingText.length(), locatingTextBounds);
		            int locatingTextWidth = locatingTextBounds.width();
		            int locatingTextHeight = locatingTextBounds.height();
		            
		    		// Centred at the same point as a single address line, using the fixed locating
		    		// paint at its configured size.
		    		canvas.drawText(locatingText, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - locatingTextWidth / 2, screenHeight - btnHeight * 1 / 2 + locatingTextHeight / 2, locatingTextPaint);
		    	}
	        } else if(connectionType.equals("GPS Data")) {
		        //address
	    		int gpsFirstAddressTextSize = addressTextSize + 1;
	    		int gpsFirstAddressTextWidth;
	    		int gpsFirstAddressTextHeight;
	            do {
	            	--gpsFirstAddressTextSize;
	            	addressTextPaint.setTextSize(gpsFirstAddressTextSize);
	    	    	
	    	    	Rect gps_address_first_textBounds = new Rect();
	    	    	addressTextPaint.getTextBounds(gpsFirstAddress, 0, gpsFirstAddress.length(), gps_address_first_textBounds);
	    	    	gpsFirstAddressTextWidth = gps_address_first_textBounds.width();
	    	    	gpsFirstAddressTextHeight = gps_address_first_textBounds.height();
	    	    	
	            } while (gpsFirstAddressTextWidth > (int)((screenWidth - btnWidth) * 0.9) && gpsFirstAddressTextSize > screenWidth / 50);
	            
	    	    if(gpsSecondAddress.equals(""))
	    	    	canvas.drawText(gpsFirstAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - gpsFirstAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 + gpsFirstAddressTextHeight / 2, addressTextPaint);
	    	    else	
	    	    	canvas.drawText(gpsFirstAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - gpsFirstAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 - 4, addressTextPaint);
	    	    	
	            addressTextPaint.setTextSize(addressTextSize);
	            
	            int gpsSecondAddressTextSize = addressTextSize + 1;
	    		int gpsSecondAddressTextWidth;
	    		int gpsSecondAddressTextHeight;
	            do {
	            	--gpsSecondAddressTextSize;
	            	addressTextPaint.setTextSize(gpsSecondAddressTextSize);
	    	    	
	    	    	Rect gps_address_second_textBounds = new Rect();
	    	    	addressTextPaint.getTextBounds(gpsSecondAddress, 0, gpsSecondAddress.length(), gps_address_second_textBounds);
	    	    	gpsSecondAddressTextWidth = gps_address_second_textBounds.width();
	    	    	gpsSecondAddressTextHeight = gps_address_second_textBounds.height();
	    	    	
	            } while (gpsSecondAddressTextWidth > (int)((screenWidth - btnWidth) * 0.9) && gpsSecondAddressTextSize > screenWidth / 50);
	            
	    	    if(!gpsSecondAddress.equals(""))
	    	    	canvas.drawText(gpsSecondAddress, btnWidth + (int)((screenWidth - btnWidth) * 0.45) - gpsSecondAddressTextWidth / 2, screenHeight - btnHeight * 1 / 2 + gpsSecondAddressTextHeight + 6, addressTextPaint);
	        
	            addressTextPaint.setTextSize(addressTextSize);
	        }
        }
    
    }

    /**
     * Draws the top pane with a coordinate line and an altitude line below it, using
     * addressTextPaint at its configured size without shrinking. Network mode shows a locating
     * message until coordinateKnow is set; GPS mode draws the gps values directly. When the
     * coordinate preference is off, nothing is drawn, not even the pane.
     */
    public void drawCoordinate(Canvas canvas, String connectionType ) {
        if(displayCoordinate) {
        //Draw top pane
        canvas.drawBitmap(bit_top_pane, null, topPaneRect, null);
       
        //coordinate
        NumberFormat numberFormat = DecimalFormat.getInstance();
        // At most six decimals with no trailing zeros, in the default locale's format, so 35.5
        // prints as 35.5.
        numberFormat.setMaximumFractionDigits(6);
        
        if(connectionType.equals("Network Data")) {
        	if(coordinateKnow) {
                String latString = "";
                String lngString = "";
                String latDirection;
                String lngDirection;
               
                // The hemisphere letter comes from the sign, and zero counts as north or east.
                // Every format prints the absolute value, since the letter gives the side.
                if(latitude >= 0) 
                	latDirection = context.getString(R.string.n_string);
                else
                	latDirection =  context.getString(R.string.s_string);
                if(longitude >= 0)
                	lngDirection =context.getString(R.string.e_string);
                else 	
                	lngDirection = context.getString(R.string.w_string);
                
                // Decimal degrees: -33.25 prints as "33.25°" followed by the south string.
                if(coordinateFormatString.equals("DD.DDDDDD°")) {
                	latString = numberFormat.format(Math.abs(latitude)) + "°" + latDirection;
                	lngString = numberFormat.format(Math.abs(longitude)) + "°" + lngDirection;
                } else if(coordinateFormatString.equals("DD°MM.MMM'")) {
                    // Degrees, minutes and the minute fraction all carry the value's sign and lose
                    // it through Math.abs. Example: -33.25 gives dd -33, minutes -0.25 * 60 = -15
                    // and fraction 0, so it prints as 33°15.000' with the south string.
                    int lat_dd = (int)latitude;
                	int lng_dd = (int)longitude;
                	// The minute fraction is truncated, not rounded, and mmm is printed as three
                	// digits, so a fraction of 0.05 min prints as ".050".
                	int lat_mm = (int)((latitude - lat_dd) * 60);
                	int lng_mm = (int)((longitude - lng_dd) * 60);
                	int lat_mmm = (int)((((latitude - lat_dd) * 60) - lat_mm) * 1000);
                	int lng_mmm = (int)((((longitude - lng_dd) * 60) - lng_mm) * 1000);
                	
                	latString = Math.abs(lat_dd) + "°" + Math.abs(lat_mm) + "." + String.format("%03d", Math.abs(lat_mmm)) + "'" + latDirection ;
                	lngString = Math.abs(lng_dd) + "°" + Math.abs(lng_mm) + "." + String.format("%03d", Math.abs(lng_mmm)) + "'" + lngDirection ;
                } else if(coordinateFormatString.equals("DD°MM'SS.S\"")) {
                    // Degrees, minutes, seconds and tenths of a second, each truncated; minutes
                    // and seconds are not zero-padded. Example: 10.515625 gives 30.9375 minutes,
                    // then 56.25 seconds, so it prints as 10°30'56.2" with the north string.
                    int lat_dd = (int)latitude;
                	int lng_dd = (int)longitude;
                	int lat_mm = (int)((latitude - lat_dd) * 60);
                	int lng_mm = (int)((longitude - lng_dd) * 60);
                	int lat_ss = (int)((((latitude - lat_dd) * 60) - lat_mm) * 60);
                	int lng_ss = (int)((((longitude - lng_dd) * 60) - lng_mm) * 60);
                	int lat_s = (int)(((((latitude - lat_dd) * 60) - lat_mm) * 60 - lat_ss) * 10);
                	int lng_s = (int)(((((longitude - lng_dd) * 60) - lng_mm) * 60 - lng_ss) * 10);
                	
                	latString = Math.abs(lat_dd) + "°" + Math.abs(lat_mm) + "'" + Math.abs(lat_ss) + "." + Math.abs(lat_s) + "\"" + latDirection;
                	lngString = Math.abs(lng_dd) + "°" + Math.abs(lng_mm) + "'" + Math.abs(lng_ss) + "." + Math.abs(lng_s) + "\"" + lngDirection;
                }
                
                // Latitude and longitude share one line, each after its localised label, separated
                // by " , ".
                String coordinateText = context.getString(R.string.latitude_string) + latString 
                						+ " , " +  context.getString(R.string.longitude_string) + lngString;
                
                Rect coordinateBounds = new Rect();
                addressTextPaint.getTextBounds(coordinateText, 0, coordinateText.length(), coordinateBounds);
                int coordinateWidth = coordinateBounds.width();

                //altitude
                double displayAltitude = altitude;
                // Metres are converted with 3.28084 feet per metre, so 100 m prints as 328.084ft.
                if(altitudeUnitString.equals("ft")) {
                	displayAltitude = altitude * 3.28084;
                }
                
                // Uses the same six-decimal format as the decimal coordinates, followed by the
                // unit string exactly as stored.
                String altitudeText = context.getString(R.string.altitude_string) + numberFormat.format(displayAltitude) + altitudeUnitString;
                        
                Rect altitudeBounds = new Rect();
                addressTextPaint.getTextBounds(altitudeText, 0, altitudeText.length(), altitudeBounds);
                int altitudeWidth = altitudeBounds.width();
                int altitudeHeight = altitudeBounds.height();
                
                // The coordinate baseline sits screenHeight / 100 above the pane's middle, and the
                // altitude baseline is one text height plus screenHeight / 360 below it; with
                // 216-pixel cells on a 1920-pixel screen these are y = 108 - 19 = 89 and 108 + h +
                // 5.
                canvas.drawText(coordinateText, screenWidth / 2 - coordinateWidth / 2, btnHeight / 2 - screenHeight / 100, addressTextPaint );
                canvas.drawText(altitudeText, screenWidth / 2 - altitudeWidth / 2, btnHeight / 2 + altitudeHeight + screenHeight / 360, addressTextPaint );
            
        	} else {
        		String locatingText = context.getString(R.string.locating_coordinates_string);
        		Rect locatingTextBounds = new Rect();
                locatingTextPaint.getTextBounds(locatingText, 0, locatingText.length(), locatingTextBounds);
                int locatingTextWidth = locatingTextBounds.width();
                int locatingTextHeight = locatingTextBounds.height();
                
        		// The locating message is centred in the pane, raised by the same screenHeight /
        		// 100 as the coordinate line.
        		canvas.drawText(locatingText, screenWidth / 2 - locatingTextWidth / 2, btnHeight / 2 + locatingTextHeight / 2 - screenHeight / 100, locatingTextPaint);
        	}
        } else if(connectionType.equals("GPS Data")) {
        	
            // Same hemisphere choice, formats, altitude conversion and placement as the network
            // branch, applied to the GPS fields.
            String latString = "";
            String lngString = "";
            String latDirection;
            String lngDirection;
            
            if(gpsLatitude >= 0) 
            	latDirection = context.getString(R.string.n_string);
            else
            	latDirection = context.getString(R.string.s_string);
            if(gpsLongitude >= 0)
            	lngDirection = context.getString(R.string.e_string);
            else 	
            	lngDirection = context.getString(R.string.w_string);
            
            if(coordinateFormatString.equals("DD.DDDDDD°")) {
            	latString = numberFormat.format(Math.abs(gpsLatitude)) + "°" + latDirection;
            	lngString = numberFormat.format(Math.abs(gpsLongitude)) + "°" + lngDirection;
            } else if(coordinateFormatString.equals("DD°MM.MMM'")) {
                int lat_dd = (int)gpsLatitude;
            	int lng_dd = (int)gpsLongitude;
            	int lat_mm = (int)((gpsLatitude - lat_dd) * 60);
            	int lng_mm = (int)((gpsLongitude - lng_dd) * 60);
            	int lat_mmm = (int)((((gpsLatitude - lat_dd) * 60) - lat_mm) * 1000);
            	int lng_mmm = (int)((((gpsLongitude - lng_dd) * 60) - lng_mm) * 1000);
            	
            	latString = Math.abs(lat_dd) + "°" + Math.abs(lat_mm) + "." + String.format("%03d", Math.abs(lat_mmm)) + "'" + latDirection ;
            	lngString = Math.abs(lng_dd) + "°" + Math.abs(lng_mm) + "." + String.format("%03d", Math.abs(lng_mmm)) + "'" + lngDirection ;
            } else if(coordinateFormatString.equals("DD°MM'SS.S\"")) {
                int lat_dd = (int)gpsLatitude;
            	int lng_dd = (int)gpsLongitude;
            	int lat_mm = (int)((gpsLatitude - lat_dd) * 60);
            	int lng_mm = (int)((gpsLongitude - lng_dd) * 60);
            	int lat_ss = (int)((((gpsLatitude - lat_dd) * 60) - lat_mm) * 60);
            	int lng_ss = (int)((((gpsLongitude - lng_dd) * 60) - lng_mm) * 60);
            	int lat_s = (int)(((((gpsLatitude - lat_dd) * 60) - lat_mm) * 60 - lat_ss) * 10);
            	int lng_s = (int)(((((gpsLongitude - lng_dd) * 60) - lng_mm) * 60 - lng_ss) * 10);
            	
            	latString = Math.abs(lat_dd) + "°" + Math.abs(lat_mm) + "'" + Math.abs(lat_ss) + "." + Math.abs(lat_s) + "\"" + latDirection;
            	lngString = Math.abs(lng_dd) + "°" + Math.abs(lng_mm) + "'" + Math.abs(lng_ss) + "." + Math.abs(lng_s) + "\"" + lngDirection;
            }
            
            String coordinateText = context.getString(R.string.latitude_string) + latString 
            						+ " , " +  context.getString(R.string.longitude_string) + lngString;
            
            Rect coordinateBounds = new Rect();
            addressTextPaint.getTextBounds(coordinateText, 0, coordinateText.length(), coordinateBounds);
            int coordinateWidth = coordinateBounds.width();

            //altitude
            double displayAltitude = gpsAltitude;
            if(altitudeUnitString.equals("ft")) {
            	displayAltitude = gpsAltitude * 3.28084;
            }
            
            String altitudeText = context.getString(R.string.altitude_string) + numberFormat.format(displayAltitude) + altitudeUnitString;
                    
            Rect altitudeBounds = new Rect();
            addressTextPaint.getTextBounds(altitudeText, 0, altitudeText.length(), altitudeBounds);
            int altitudeWidth = altitudeBounds.width();
            int altitudeHeight = altitudeBounds.height();
            
            canvas.drawText(coordinateText, screenWidth / 2 - coordinateWidth / 2, btnHeight / 2 - screenHeight / 100, addressTextPaint );
            canvas.drawText(altitudeText, screenWidth / 2 - altitudeWidth / 2, btnHeight / 2 + altitudeHeight + screenHeight / 360, addressTextPaint );
        
        }
        }
    }
    
    /**
     * "Black" pairs with the 0xFFFFFFFF shadow and every other listed name with 0xFF000000; an
     * unknown name keeps the previous codes, which are 0 at first. Only directionTextPaint and
     * aimingTextPaint are recoloured, and the null check skips this while the constructor has not
     * yet built the paints.
     */
    public void setTextColor() {
    	if(textColorString.equals("Black")) {
    	    textColorCode = 0xFF000000;
    	    shadowColorCode = 0xFFFFFFFF;
    	} else if (textColorString.equals("White")) {
    	    textColorCode = 0xFFFFFFFF;
    	    shadowColorCode = 0xFF000000;
    	} else if (textColorString.equals("Red")){
    	    textColorCode = 0xFFFF9B9B;
    	    shadowColorCode = 0xFF000000;
    	} else if (textColorString.equals("Green")){
    	    textColorCode = 0xFFBEFF9B;
    	    shadowColorCode = 0xFF000000;
    	} else if (textColorString.equals("Yellow")){
    	    textColorCode = 0xFFFFE99B;
    	    shadowColorCode = 0xFF000000;
    	} else if (textColorString.equals("Blue")){
    	    textColorCode = 0xFF9BDDFF;
    	    shadowColorCode = 0xFF000000;
    	}
    	
    	if(directionTextPaint != null) {
            directionTextPaint.setColor(textColorCode);
            directionTextPaint.setShadowLayer(4.0f, 1.0f, 1.0f, shadowColorCode);
            aimingTextPaint.setColor(textColorCode);
            aimingTextPaint.setShadowLayer(4.0f, 1.0f, 1.0f, shadowColorCode);
    	}
    }
    
    /**
     * Sizes are fractions of the screen width: on a 1080-pixel screen, "Normal" gives direction
     * 90, locating 72, address 56, aiming 120 and verticality 67. An unknown size name keeps the
     * previous sizes. Each paint is updated only if it already exists, so the constructor can call
     * this before building them.
     */
    public void setTextSize() {
    	if(textSizeString.equals("Small")) {
            directionTextSize = screenWidth / 15;
            locatingTextSize = screenWidth / 18;
            addressTextSize = screenWidth / 21;
            aimingTextSize = screenWidth / 12;
            verticalityTextSize = screenWidth / 18;
    	} else if(textSizeString.equals("Normal")) {
            directionTextSize = screenWidth / 12;
            locatingTextSize = screenWidth / 15;
            addressTextSize = screenWidth / 19;
            aimingTextSize = screenWidth / 9;
            verticalityTextSize = screenWidth / 16;
    	} else if(textSizeString.equals("Large")) {
            directionTextSize = screenWidth / 10;
            locatingTextSize = screenWidth / 13;
            addressTextSize = screenWidth / 18;
            aimingTextSize = screenWidth / 7;
            verticalityTextSize = screenWidth / 13;
    	}
    	
    	if(directionTextPaint != null) {
    		directionTextPaint.setTextSize(directionTextSize);
    	}
    	if(locatingTextPaint != null) {
    		locatingTextPaint.setTextSize(locatingTextSize);
    	}
    	if(addressTextPaint != null) {
    		addressTextPaint.setTextSize(addressTextSize);
    	}
    	if(aimingTextPaint != null) {
    		aimingTextPaint.setTextSize(aimingTextSize);
    	}
    	if(verticalityTextPaint != null) {
    		verticalityTextPaint.setTextSize(verticalityTextSize);
    	}
    }
    
    /**
     * Re-reads every preference with the same keys and defaults as the constructor, stops GPS
     * updates if the GPS preference is now off while they run, then reapplies colour and size to
     * the existing paints and redraws. The sensor rate is only stored and takes effect the next
     * time startOthersCompassSensor registers the listener; bitmaps and layout are not rebuilt.
     */
    public void renewData() {
        if(pref != null) {
	        displayAddress = pref.getBoolean("DisplayAddressPref", true);
	        displayCoordinate = pref.getBoolean("DisplayCoordinatePref", true);
	        gpsLocation = pref.getBoolean("GPSLocationPref", false);
	        compassNorthString = pref.getString("CompassNorthPref", "True North");
	        sensorRateString = pref.getString("SensorRatePref", "Fast");
	        textSizeString = pref.getString("TextSizePref", "Normal");
	        textColorString = pref.getString("TextColorPref", "White");
	        altitudeUnitString = pref.getString("AltitudeUnitPref", "m");
	        coordinateFormatString = pref.getString("CoordinateFormatPref", "DD.DDDDDD°");
	        
	        if(!gpsLocation && gpsLocationUpdating){
	        	((CameraCompassActivity) context).stopGPSLocationUpdate();
	        }
	        
	        setTextColor();
	        setTextSize();
        	invalidate();
        }
    }
}
