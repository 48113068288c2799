package com.zaltevik.cameracompass;

import ads.AdBannerView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's start: the camera preview under the compass overlay, with the ad banner on top.
 * Feeds the compass view its location fixes, builds and saves grabbed images and opens the menu.
 */
@SuppressWarnings("deprecation")
public class CameraCompassActivity extends Activity {
	public static final int CAMERA_COMPASS_GRAB_DIALOG = 1;
	public static final String NEVER_RATING_PREF = "NeverRatingPref";
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_CALIBRATION = Menu.FIRST + 1;
	private static final int MENU_RECOMMENDED = Menu.FIRST + 2;

	//screen
	public int screenWidth = 0;
	public int screenHeight = 0;

	//camera
	public int previewSizeWidth = 0;
	public int previewSizeHeight = 0;
	public List<Camera.Size> previewSizeList;

	//grab
	public Bitmap grabImage;
	public boolean grabbing = false;
	public boolean grabComplete = false;
	public boolean grabScreen = false;

	//ad
	public int adOffset = 0;
	public int adHeight = 0;
	public boolean adAppear = false;
	private AdBannerView adView;

	private SharedPreferences pref;
	private CameraSurfaceView cameraSurfaceView;
	private CompassView compassView;
	private LocationManager locationManager;
	Geocoder geocoder;
	private LocationListener networkLocationListener = new CompassLocationListener(false);
	private LocationListener gpsLocationListener = new CompassLocationListener(true);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// obtain the display size
		Display display = getWindowManager().getDefaultDisplay();
		// Grab images and saved JPEGs take this size, not the preview size.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// the preview size recorded at an earlier start, 0 when none
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		previewSizeWidth = pref.getInt("PreviewSizeWidth", 0);
		previewSizeHeight = pref.getInt("PreviewSizeHeight", 0);

		// every fifth start asks for a rating, until the user rated, emailed or chose never
		int startCount = pref.getInt("StartCountPref", 0) + 1;
		// Written at once, so the count survives even if the rating screen is left by closing the
		// app. The 5th, 10th, 15th... starts ask.
		pref.edit().putInt("StartCountPref", startCount).commit();
		if(startCount % 5 == 0 && !pref.getBoolean(NEVER_RATING_PREF, false))
			startActivity(new Intent(this, RatingActivity.class));

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(this);

		// The banner is in place before CompassView is made, since its constructor reads adOffset
		// and may call terminateAd.
		adView = new AdBannerView(this);
		adHeight = adView.getHeightInPixels();
		// adOffset starts at the full banner height in pixels, the same value that sizes the
		// banner in the frame below.
		adOffset = adHeight;
		adAppear = true;

		cameraSurfaceView = new CameraSurfaceView(this);
		compassView = new CompassView(this);
		FrameLayout frame = new FrameLayout(this);
		// Add order is the drawing order: camera at the bottom, compass over it, banner on top.
		// Tests find the views by these indices 0, 1 and 2.
		frame.addView(cameraSurfaceView);
		frame.addView(compassView);
		frame.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight, Gravity.TOP));
		setContentView(frame);
	}

	@Override
	public void onResume() {
		super.onResume();
		// settings changed on another screen take effect
		compassView.renewData();
		// While a grab is on screen the compass stays locked with its sensors off. Only the grab
		// dialog's dismiss brings them back.
		if(!compassView.locking)
			compassView.startOthersCompassSensor();
		// Runs on every resume because onPause removed both location listeners.
		compassView.initiateCompassNetwork();
	}

	@Override
	public void onPause() {
		super.onPause();
		compassView.stopOthersCompassSensor();
		locationManager.removeUpdates(networkLocationListener);
		// There is no stop method for the network listener, so its flag is cleared here to stay in
		// step with removeUpdates.
		compassView.networkLocationUpdating = false;
		stopGPSLocationUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cameraSurfaceView.destroyCamera();
	}

	/**
	 * Stores the preview size chosen by CameraSurfaceView, so the best-size search runs once.
	 */
	public void recordUsedPreviewSize() {
		// Keys must match the ones read in onCreate.
		pref.edit().putInt("PreviewSizeWidth", previewSizeWidth)
				.putInt("PreviewSizeHeight", previewSizeHeight).commit();
	}

	public void disableRatingPopupInFuture() {
		// Once set, onCreate never opens the rating screen again.
		pref.edit().putBoolean(NEVER_RATING_PREF, true).commit();
	}

	// ad
	public void terminateAd() {
		// GONE, not INVISIBLE, so the banner neither draws nor takes layout space. adAppear tells
		// the compass view the top area is free.
		adView.setVisibility(View.GONE);
		adAppear = false;
	}

	// menu
	public void startMenu() {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings_string);
		menu.add(0, MENU_CALIBRATION, 0, R.string.calibration_string);
		menu.add(0, MENU_RECOMMENDED, 0, R.string.recommended_string);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, CompassPreferenceActivity.class));
			return true;
		case MENU_CALIBRATION:
			startActivity(new Intent(this, CalibrationActivity.class));
			return true;
		case MENU_RECOMMENDED:
			startActivity(new Intent(this, RecommendedActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// grab
	/**
	 * Turns the frame kept by the camera view into the screen-sized grab image, then draws the
	 * compass overlay into it.
	 */
	public void updateGrabImage() {
		cameraSurfaceView.createGrabImage();
		// The overlay is drawn only once the camera frame has become the grab image.
		if(grabComplete)
			compassView.drawGrabImage();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity builds a managed dialog once per id, so the listener set below serves every
		// later grab.
		if(id != CAMERA_COMPASS_GRAB_DIALOG)
			return super.onCreateDialog(id);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.grab_string)
				.setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						saveGrabImage();
					}
				})
				.setNegativeButton(R.string.close_string, null)
				.create();
		// Save, Close and Back all dismiss the dialog, and each brings the live compass back.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				grabScreen = false;
				compassView.locking = false;
				compassView.initiateUnlocking();
				compassView.invalidate();
			}
		});
		return dialog;
	}

	/**
	 * Writes the grab image as a JPEG into the public Pictures folder under a date-and-time name.
	 */
	private void saveGrabImage() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// mkdirs returns false when the folder already exists. A real failure shows up as an
		// IOException from the stream below.
		dir.mkdirs();
		// Millisecond precision gives two saves in the same second separate files. Locale.US keeps
		// the digits ASCII.
		File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			grabImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// The toast shows the full path of the written file.
			Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			// A failed save is only logged; no toast appears.
			e.printStackTrace();
		}
	}

	// location
	public void startNetworkLocationUpdate() {
		// At most about one fix a second, with no minimum distance, so standing still still
		// refreshes.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkLocationListener);
		compassView.networkLocationUpdating = true;
	}

	public void startGPSLocationUpdate() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
		compassView.gpsLocationUpdating = true;
	}

	public void stopGPSLocationUpdate() {
		locationManager.removeUpdates(gpsLocationListener);
		compassView.gpsLocationUpdating = false;
	}

	/**
	 * Puts each fix of its provider into the compass view's network or GPS fields, with the
	 * address lines the geocoder finds. A lookup that fails or finds nothing leaves the address
	 * as it was.
	 */
	private class CompassLocationListener implements LocationListener {
		private final boolean gps;

		CompassLocationListener(boolean gps) {
			this.gps = gps;
		}

		public void onLocationChanged(Location location) {
			Address address = null;
			try {
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if(addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0)
					address = addresses.get(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Empty when the address has only one line.
			String secondLine = (address != null && address.getMaxAddressLineIndex() > 0) ? address.getAddressLine(1) : "";

			if(gps) {
				compassView.gpsLatitude = location.getLatitude();
				compassView.gpsLongitude = location.getLongitude();
				compassView.gpsAltitude = location.getAltitude();
				// Coordinates count as known even without an address, so the address text keeps
				// its locating message.
				compassView.gpsCoordinateKnow = true;
				if(address != null) {
					compassView.gpsFirstAddress = address.getAddressLine(0);
					compassView.gpsSecondAddress = secondLine;
					compassView.gpsAddressKnow = true;
				}
			} else {
				compassView.latitude = location.getLatitude();
				compassView.longitude = location.getLongitude();
				compassView.altitude = location.getAltitude();
				compassView.coordinateKnow = true;
				if(address != null) {
					compassView.firstAddress = address.getAddressLine(0);
					compassView.secondAddress = secondLine;
					compassView.addressKnow = true;
				}
			}
			compassView.invalidate();
		}

		/**
		 * Provider status changes need no action; the interface requires these methods.
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
