/*
 * Runs the main map screen: it asks for the runtime permissions in App.REQUIRED_PERMISSIONS and,
 * once all are granted, wires up the dashboard, a compass heading built from the accelerometer and
 * magnetometer, network and GPS prompts, the agreement overlay and the saved travel-mode state.
 * onCreate calls initViews only when checkPermissions finds nothing missing; otherwise
 * onRequestPermissionsResult calls initViews or resumeSensors later, depending on whether
 * App.activity is null. onResume registers sensors and location updates through resumeSensors, and
 * onPause unregisters them and writes the route into Prefs. State is shared through the static
 * App, Prefs and MapController members.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity {
	
	/**
	 * Time of the last heading redraw, used by the 500 ms throttle in the sensor listener; it is
	 * static, so every instance shares it.
	 */
	static Date lastUpdate;
	/**
	 * 0 means free and 1 means one sensor event is computing the heading.
	 */
	static AtomicInteger updateLock = new AtomicInteger(0);

	public TextView currentPositionView;
	public TextView cogView;
	public TextView bearingView;
	public TextView headingTextView;
	public ImageView headingImageView;
	public SensorManager sensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;
	public SensorEventListener sensorListener;
	/**
	 * Latest accelerometer and magnetometer readings; the two ready flags turn true on the first
	 * event from each sensor and are never reset.
	 */
	public float[] accelValues = new float[3];
	public float[] magnetValues = new float[3];
	public boolean accelReady = false;
	public boolean magnetReady = false;
	/**
	 * Reused for every event so that no arrays are allocated per sensor update.
	 */
	public float[] rotationMatrix = new float[9];
	public float[] orientationAngles = new float[3];
	/**
	 * Heading in degrees, 0 up to 360, that the needle last showed; each animation starts from it.
	 */
	public float lastHeading = 0;
	private FirebaseAnalytics analytics;


	/**
	 * The dialog is built on App.activity rather than this, and "Settings" opens the system
	 * location settings.
	 */
	public void showGpsDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(App.activity);
		builder.setTitle("Enable GPS Locating");
		builder.setMessage(msg);
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				App.activity.startActivity(i);

			}
		});
		builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Returns true only when every required permission is already granted. Otherwise all missing
	 * ones are asked for in one batch with request code 1, which onRequestPermissionsResult
	 * checks, and false means the outcome arrives later in that callback.
	 */
	public boolean checkPermissions() {

		ArrayList<String> perms = new ArrayList<String>();

		for (String perm : App.REQUIRED_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
				perms.add(perm);
		}

		if (perms.size() > 0) {
			ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 1);
			return false;
		}

		return true;
	}

	public void initViews() {
		
		currentPositionView = (TextView)findViewById(R.id.dash_current_position);
		cogView = (TextView)findViewById(R.id.dash_cog);
		bearingView = (TextView)findViewById(R.id.dash_bearing);
		headingTextView = (TextView)findViewById(R.id.dash_heading_text);
		headingImageView = (ImageView)findViewById(R.id.dash_heading_img);
		
		try {
			// If sensor setup throws, sensorListener stays null, and resumeSensors and onPause
			// then skip registration.
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);        
			sensorListener = new SensorEventListener() {
				@Override
			    public void onSensorChanged(SensorEvent event) {
			        if (event.sensor == accelerometer) {
			            // Both arrays hold 3 values, matching the x, y and z values these two
			            // sensor types report.
			            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
			            accelReady = true;
			        }
			        else if (event.sensor == magnetometer) {
			            System.arraycopy(event.values, 0, magnetValues, 0, event.values.length);
			            magnetReady = true;
			        }
			        
			        if (!accelReady || !magnetReady) return;
					// Only one event at a time computes and animates. Every return after this
					// point must set the lock back to 0, as the throttle check and the end do.
					// Otherwise no later event gets past here.
					if (!updateLock.compareAndSet(0, 1)) return;
					
					// Skips the event when the last redraw was under 500 ms ago. With a last
					// update at 1000 ms and an event at 1300 ms, the limit is 800, which is before
					// 1000, so the event is skipped; at 1600 ms the limit is 1100 and the event
					// goes through.
					Date limit = new Date(new Date().getTime() - 500);					
					if (lastUpdate != null && limit.before(lastUpdate)) {
						updateLock.compareAndSet(1, 0);
						return;
					}
								        
					SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);            
					// Remapping X to X and Y to Z makes the azimuth follow the direction the back
					// of the device faces when it is held upright, rather than its top edge when
					// it lies flat.
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);            
					SensorManager.getOrientation(rotationMatrix, orientationAngles);  
					// The azimuth comes in radians from -π to π; adding 360 and taking the
					// remainder gives [0, 360). For example, -28.6° becomes 331.4°.
					float heading = (float) (Math.toDegrees(orientationAngles[0]) + 360.0) % 360;        
					// On a jump across north, rotate towards the new heading +/- 360
					float targetHeading = heading;
					if (Math.abs(lastHeading - heading) >= 300) {
						// Across north the target becomes the new heading plus or minus 360. From
						// 10 to 350 the target is -10, so the needle turns 20° back through north
						// instead of 340° the long way; from 350 to 10 it is 370. Any jump of 300°
						// or more counts as a wrap.
						targetHeading = (lastHeading - heading) > 0 ? heading + 360 : heading - 360;
					}
										
					// Rotates about the image centre, and fillAfter keeps the end angle. After a
					// wrap the needle rests at, say, 370, but lastHeading is stored as 10, which
					// is the same direction for the next animation.
					RotateAnimation animation = new RotateAnimation(lastHeading, targetHeading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(250);
					animation.setFillAfter(true);
					headingImageView.startAnimation(animation);					
					
					// Math.round on a float gives an int for %d, so 359.6 is shown as 360.
					headingTextView.setText(String.format("HDG: %d°", Math.round(heading)));
					lastHeading = heading;
					lastUpdate = new Date();
					
					updateLock.compareAndSet(1, 0);
			    }

			    @Override
			    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			};
		} 
		catch (Exception e) {
			AppLogger.logWarning("Error initializing sensor :" + e.getMessage());
		}
		
		// App.init runs after the views and sensors are set, so it follows the lookups above.
		App.init(this);
		
		// Firebase analytics
		if (Config.isDebug) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}
		
		// NETWORK / GPS CHECK
		boolean isGPSEnabled = App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );		
		// Without network only the network dialog shows. The GPS prompt appears at most once,
		// because the flag is saved before the dialog is shown.
		if (!App.isNetworkAvailable()) {
			showNoNetworkDialog();				
		}
		else {
			if (!Prefs.isGpsPrompted && !isGPSEnabled) {
				Prefs.isGpsPrompted = true;
				Prefs.save();
				showGpsDialog("GPS locating is required for some features to work. Proceed to settings to enable high accuracy mode now?");
			}				
		}
		
		// END USER AGREEMENT
		if (Prefs.showAgreement) {		
			final RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching so it can be added on top of the root layout; accepting
			// writes the key synchronously with commit and removes the overlay.
			final View agreementView = inflater.inflate(R.layout.end_user_agreement, rootLayout, false);

			TextView agreeTextView = (TextView)agreementView.findViewById(R.id.agree_text);
			Linkify.addLinks(agreeTextView, Linkify.WEB_URLS);

			View agreeBtn = agreementView.findViewById(R.id.agreement_accept);
			agreeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Prefs.showAgreement = false;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					prefs.edit().putBoolean("s_showAgreement", false).commit();                   
					rootLayout.removeView(agreementView);
				}
			});
			rootLayout.addView(agreementView);
		}
		
		// Set follow me state
		RelativeLayout followMeContainer = (RelativeLayout) findViewById(R.id.ctrl_follow);
		// A saved travel mode is restored only if GPS is on; otherwise it is switched off and
		// saved.
		if (Prefs.followMe) {
			
			// If follow me is on and location isn't enabled, turn it off
			if (isGPSEnabled) {
				ImageButton btn = ((ImageButton)followMeContainer.getChildAt(0));
				btn.setSelected(Prefs.followMe);
				followMeContainer.setBackgroundResource(R.drawable.container_green_trans);
				Toast.makeText(this, "Travel mode is ON", Toast.LENGTH_SHORT).show();
			}
			else {
				Prefs.followMe = false;
				Prefs.save();
			}
		}
		
		// Update WX Obs buttons
		if (!Prefs.wxobsEnabled) App.activity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);
		
		// Start the init map timer
		if (MapController.initMapTimer == null)		
			MapController.startInitMapTimer();					
	}
	
	/**
	 * Reloads Prefs, then starts location updates and the timestamp timer. The one listener is
	 * registered for both sensors only when the dashboard is shown and sensor setup succeeded.
	 */
	public void resumeSensors() {
		Prefs.load();
		MapController.startLocationUpdates();
		MapController.startTimestampTimer();
		if (Prefs.showDash) {
			if (sensorListener != null) {
				sensorManager.registerListener(sensorListener, accelerometer,
			            SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(sensorListener, magnetometer,
			            SensorManager.SENSOR_DELAY_UI);
			}
		}
	}
	
	void showNoNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick Settings or Exit; Exit finishes App.activity.
		builder.setMessage("Nautical Nav requires an internet connection. Please go to settings and enable your mobile network or Wi-Fi.")
		.setTitle("No Network Connection")
		.setCancelable(false)
		.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(i);
			}
		}
				)
				.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						App.activity.finish();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();	
	}
		
	public void obsButtonClick(View view) { 
		
		// With no current observation only a toast is shown and no fragment is opened.
		if (WxObsManager.currentObs == null) { 
			Toast.makeText(this, "Weather Station data is currently unavailable.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		App.replaceFragment(new WxObsDetailFragment(), R.id.fragment_container);

	}
	
	public void onClickAlert(View view) {
		Vector<WeatherAlert> alerts = WxAlertsManager.alerts;
		if (alerts == null || alerts.size() == 0) return;
		// The list is handed over through the static WeatherAlerts.alerts. With several alerts the
		// list screen opens, and with one the detail screen opens at position 0.
		WeatherAlerts.alerts = alerts;
		
		Intent intent;
		if (alerts.size() > 1) intent = new Intent(this, WxAlertActivity.class);
		else {
			intent = new Intent(this, WxAlertDetailActivity.class);
			intent.putExtra("pos", 0);
		}
			
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   // The top ad is loaded again on each configuration change this activity receives.
	   AdLoader.loadTopLeaderboardAd(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);		
			// Firebase analytics
			analytics = FirebaseAnalytics.getInstance(this);
			setContentView(R.layout.activity_main);	
			
			// Global exception handler for logging
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			    @Override
			    public void uncaughtException(Thread thread, Throwable e) {
			    	StringWriter errors = new StringWriter();
				    e.printStackTrace(new PrintWriter(errors));
			        AppLogger.logMessageAlways("GLOBAL UNCAUGHT EXCEPTION :" + errors.toString());
			        System.exit(0);
			    }
			});	

			try {
				// A failure here is only logged, so startup goes on without ads.
				MobileAds.initialize(this);
			} catch (Exception e) {
				AppLogger.logMessage("Error MobileAds.initialize: " + GeoUtils.stackTraceToString(e));
			}
			
			// With permissions missing, initViews waits for onRequestPermissionsResult.
			if (checkPermissions()) {
				initViews();
			}
			
		} catch (Exception e) {
			AppLogger.logMessage("Error MainActivity onCreate: " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	public void onLocateMeClick(View view) {
		// The toast shows only when neither location updates have started nor a first fix is done.
		if (!MapController.locationStarted && !MapController.initialFixDone)
			Toast.makeText(this, "Locating position...", Toast.LENGTH_SHORT).show();
		else {
			float zoom = MapController.cameraPosition.zoom;
			// Zoom is raised to at least 11, so 8 becomes 11 and 14 stays; the negated test also
			// turns NaN into 11. A bearing of 0 points north up, and the tilt is kept.
			if (!(zoom > 11)) zoom = 11;
			CameraPosition target = new CameraPosition(new LatLng(MapController.lastLocation.getLatitude(), MapController.lastLocation.getLongitude()), zoom, MapController.cameraPosition.tilt, 0);
			MapController.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target));
		}
	}
	
	public void onOptionsBtnClick(View view) {
		Intent intent = new Intent(this, MapOptionsActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs only once App.activity is set; the current waypoints are serialized into
		// Prefs.route before saving.
		if (App.activity != null) {
			MapController.stopLocationUpdates();
			MapController.stopTimestampTimer();
			if (Prefs.showDash) {
				if (sensorListener != null) {
					sensorManager.unregisterListener(sensorListener, accelerometer);
					sensorManager.unregisterListener(sensorListener, magnetometer);
				}
			}
			Prefs.route = RouteManager.serializeWaypoints();
			Prefs.save();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	}
	
	public void onRateAppClick(View view) {
		Date date;
		// OK clears the reminder and opens the store through the market scheme, falling back to
		// the web store page if that start throws. Later schedules the reminder 7 days ahead, and
		// any other button clears it; every path then closes the fragment.
		if (view.getId() == R.id.btn_rate_app_ok) {			
			Prefs.showRateAppAt = null;
			Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				startActivity(goToMarket);
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
			}
		}
		else if (view.getId() == R.id.btn_rate_app_later) {
			date = new Date();
			date.setTime(date.getTime() + TimeUnit.DAYS.toMillis(7));
			Prefs.showRateAppAt = date;
		}
		else {
			Prefs.showRateAppAt = null;
		}
		
		App.removeFragment(R.id.fragment_container);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Make sure it's our permissions request
		if (requestCode != 1) return;

		// Counts down once per granted result, so 0 means all were granted. With 3 asked and 2
		// granted, 1 is left.
		int numPending = permissions.length;
		if (grantResults.length > 0) {
			for (int result : grantResults)
				if (result == PackageManager.PERMISSION_GRANTED) numPending--;

			if (numPending == 0) {
				// A null App.activity leads to the full initViews; otherwise only the sensors and
				// updates restart.
				if (App.activity == null)
					initViews();
				else
					resumeSensors();
				return;
			}

			// After a denial it is asked for again only while the system may still ask: with "never
			// ask again" picked, the system would deny it at once, without end.
			boolean mayAsk = false;
			for (String perm : permissions)
				mayAsk |= ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
			if (!mayAsk) return;
		}

		// Also reached when grantResults is empty, so the request is made again.
		checkPermissions();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			if (App.activity != null) {
				
				// Permissions are checked on every resume, so a permission revoked while paused is
				// asked for before sensors restart.
				if (checkPermissions())
					resumeSensors();
				
				// Remove ad container if subscribed
				if (Prefs.subscribedAdFree) {
					FrameLayout adContainer = (FrameLayout)MainActivity.this.findViewById(R.id.ad_container);
					if (adContainer != null) {
						adContainer.removeAllViews();
						adContainer.setVisibility(View.GONE);
					}
				}
			}
							
		} catch (Exception e) {
			AppLogger.logMessage("Error MainActivity onResume:" + e.getMessage());
		}
	}
	
	public void onRouteDetailButtonClick(View view) {

		Intent intent = new Intent(this, RouteDetailActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void onZoomInClick(View view) {  
		// Any manual zoom clears firstFix.
		if (MapController.firstFix) MapController.firstFix = false;
		MapController.googleMap.animateCamera(CameraUpdateFactory.zoomIn()); 
	}
	
	public void onZoomOutClick(View view) {    		
		if (MapController.firstFix) MapController.firstFix = false;
		MapController.googleMap.animateCamera(CameraUpdateFactory.zoomOut());
	}

	public void removeFragment(View view) {
		App.removeFragment(R.id.fragment_container);
	}
	
	public void removeRateAppFragment(View view) {
		// A pending reminder is pushed to 7 days from now; a null one, meaning no reminder is due,
		// stays null.
		if (Prefs.showRateAppAt != null) {
			Date date = new Date();
			date.setTime(date.getTime() + TimeUnit.DAYS.toMillis(7));
			Prefs.showRateAppAt = date;
			 
		}
		App.removeFragment(R.id.fragment_container);		
	}	
	
	public void toggleFollowMe(View view) { 
		

		// Turning on needs GPS; without it only the GPS dialog shows and nothing changes.
		if (!Prefs.followMe) {

			boolean enabled = App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

			if (!enabled) {
				showGpsDialog("GPS locating is required for the 'Travel Mode' feature. Proceed to settings to enable high accuracy mode now?");
				return;
			}
		}

		// The clicked view is the container, and its first child is the button whose selected
		// state mirrors travel mode.
		ImageButton btn = ((ImageButton)((RelativeLayout)view).getChildAt(0));
		btn.setSelected(!btn.isSelected());
		String msg = "";
		if (btn.isSelected()) {
			// The camera moves to the last location at the initial zoom and tilt, facing north
			// when north-up is set and otherwise along the last bearing. followMe turns true only
			// when the animation finishes or is cancelled.
			CameraPosition target = new CameraPosition(new LatLng(MapController.lastLocation.getLatitude(), MapController.lastLocation.getLongitude()), MapController.initialZoom, MapController.tilt, Prefs.keepMapNorthUp ? 0 : MapController.lastLocation  .getBearing());
			MapController.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target), new GoogleMap.CancelableCallback() {            	
				@Override
				public void onFinish() {
					Prefs.followMe = true;
				}            	
				@Override
				public void onCancel() {
					Prefs.followMe = true;
				}
			});


			view.setBackgroundResource(R.drawable.container_green_trans);
			msg = "Travel mode is now ON"; 
		}
		else {
			// Turning off takes effect at once, without moving the camera.
			Prefs.followMe = false;
			view.setBackgroundResource(R.drawable.container_blue_trans);
			msg = "Travel mode is now OFF"; 
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		Prefs.save();
	}	
	
	public void toggleLegends(View view) {
		RelativeLayout container = (RelativeLayout)findViewById(R.id.legends);
		// Flips the legend panel between visible and gone.
		container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}		
	
}
