/*
 * Drives the map screen through shared static state. initMapFragment asks the fragment for its
 * map, and the ready callback calls initMap. initMap sets the starting camera, legends, padding,
 * the marker, click and camera-idle listeners and the user marker, then starts location updates
 * and the timestamp timer. The location listener built there keeps lastLocation, the saved
 * coordinates, the user marker and the dashboard in step with each fix, and can make the camera
 * follow. loadTileSources fetches layer names and addTileOverlays turns them into overlays. Atomic
 * flags keep each callback from overlapping a run that is still busy.
 */
package com.velnovel.nauticalnav;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every member is static, so all state lives on the type and the single constant THIS carries none
 * of it.
 */
public enum MapController {
	THIS;
	
	public static GoogleMap googleMap;
	public static CameraPosition cameraPosition;
	public static Location lastLocation;
	public static MapFragment mapFragment;
	public static LatLngBounds visibleBounds;
	public static Marker userMarker;
	public static boolean initialFixDone = false;
	public static LocationListener locationListener;
	public static boolean locationStarted = false;
	public static String[] tileSourceNames = null;
	public static TileOverlay[] tileOverlays = null;
	public static Timer timestampTimer = null;
	public static Timer initMapTimer = null;
	/**
	 * Tilt in degrees used by every camera position built here; initMapFragment sets it to 0 when
	 * auto tilt is off, before initMap reads it.
	 */
	public static int tilt = 80;
	public static int initialZoom = 17;
	public static int noFixZoom = 9;
	public static int routeZoom = 12;
	/**
	 * Set back to true by stopLocationUpdates. The first-fix camera jump needs it true and
	 * initialFixDone still false.
	 */
	public static boolean firstFix = true;
	
	/**
	 * Each is a busy flag: a callback claims it with compareAndSet(0, 1), returns at once if it is
	 * already 1, and sets it back to 0 when done. Overlapping calls are dropped, not queued.
	 */
	static AtomicInteger locationLock = new AtomicInteger( 0 );
	static AtomicInteger cameraIdleLock = new AtomicInteger( 0 );
	static AtomicInteger mapReadyLock = new AtomicInteger( 0 );
	static AtomicInteger cameraMoveLock = new AtomicInteger( 0 );
	
	/**
	 * Time of the last leg redraw during a marker drag, used by the 250 ms throttle in
	 * onMarkerDrag.
	 */
	static Date lastCameraUpdate;
	
	/**
	 * Clears each overlay's tile cache, removes it from the map and nulls its slot; the array
	 * keeps its length until addTileOverlays replaces it.
	 */
	public static void clearTileOverlays() {
		if( tileOverlays != null ) {
			for( int j = 0; j < tileOverlays.length; j++ ) {
				if( tileOverlays[ j ] != null ) {
					tileOverlays[ j ].clearTileCache();
					tileOverlays[ j ].remove();
					tileOverlays[ j ] = null;
				}
			}	
		}
	}
	
	/**
	 * Chart layers get a text legend; temperature, radar, wind and wave layers get an image
	 * legend; any other name hides both. The two views are set in every case, but the container
	 * changes only when Prefs.showLegends is on, so with legends off it keeps its current
	 * visibility.
	 */
	public static void updateLegend( String layerName ) {
		ImageView img = (ImageView)App.activity.findViewById( R.id.legend_other );
		TextView tv = (TextView)App.activity.findViewById( R.id.legend_text );
		
		switch( layerName ) {
		case "bsb5":
		case "bsb4":
		case "bsb3":
		case "bsb2":
		case "bsb":
			img.setImageResource( 0 );
			img.setVisibility( View.GONE );
			tv.setText( "Depths varied, assume feet" );
			tv.setVisibility( View.VISIBLE );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		case "enc_feet":
		case "enc":
			img.setImageResource( 0 );
			img.setVisibility( View.GONE );
			// The wording follows Prefs.useEncMetric, not the layer name, so enc_feet also reads
			// meters when that preference is set.
			tv.setText( ( Prefs.useEncMetric ) ? "Depths in meters" : "Depths in feet" );
			tv.setVisibility( View.VISIBLE );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		case "surfacetemp":
		case "watersurfacetemp":
			tv.setText( null );
			tv.setVisibility( View.GONE );
			img.setVisibility( View.VISIBLE );
			img.setImageResource( R.drawable.legend_temperature );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		case "wxradar":
			tv.setText( null );
			tv.setVisibility( View.GONE );
			img.setVisibility( View.VISIBLE );
			img.setImageResource( R.drawable.legend_wxradar );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		case "windspeed":
		case "windgust":
			tv.setText( null );
			tv.setVisibility( View.GONE );
			img.setVisibility( View.VISIBLE );
			img.setImageResource( R.drawable.legend_wind );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		case "waveheight":
			tv.setText( null );
			tv.setVisibility( View.GONE );
			img.setVisibility( View.VISIBLE );
			img.setImageResource( R.drawable.legend_wave_height );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.VISIBLE );
			break;
		default:
			tv.setText( null );
			tv.setVisibility( View.GONE );
			img.setImageResource( 0 );
			img.setVisibility( View.GONE );
			if( !Prefs.showLegends ) break;
			App.activity.findViewById( R.id.legends_container ).setVisibility( View.GONE );
			break;
		}
	}
	
	/**
	 * Fetches the tile names for the layer and stores them, then rebuilds the overlays, unless the
	 * new first name matches the current one.
	 */
	public static void loadTileSources( String layerName, final boolean forceReload ) {
		String startKey = ( tileSourceNames != null && tileSourceNames.length > 0 ) ? tileSourceNames[ 0 ] : "";
		
		new MarineApiClient<String[]>( new ResultCallback<String[]>() {

			@Override
			public void onResult( String[] result ) {
				// With no current names the result is always taken. If result[0] equals the
				// current first name, ignoring case, and forceReload is false, the overlays are
				// left untouched.
				if( tileSourceNames != null && tileSourceNames.length > 0 ) {
					if( !forceReload && tileSourceNames[ 0 ].equalsIgnoreCase( result[ 0 ] ) ) {
						return;
					}
				}
				
				tileSourceNames = result;
				MapController.addTileOverlays();
			}

		}).fetchTimestamps( layerName, 1 );
	}
	
	/**
	 * Needs googleMap to be set, so it runs from the onMapReady callback and throws otherwise.
	 * Waypoints load before the camera is chosen, because the route's first point can become the
	 * start target.
	 */
	static void initMap() throws Exception {		
		if( MapController.googleMap == null ) {
			AppLogger.logMessage( "We need the map to initialize!" );
			throw new Exception( "Failed to initialize map! Aborting..." );
		}
		
		final LatLng lastKnownLatLng = getLastKnownLatLng();
		MapController.googleMap.setMapType( Prefs.mapType );
		
		RouteManager.loadWaypoints();
		Polyline routeLine = RouteManager.routeLine;
		
		// When defaultLayerApplied is set, the camera opens at zoom 5 on the last known spot.
		// Otherwise a loaded route opens at its first point at routeZoom 12, and without a route
		// the last known spot opens at noFixZoom 9.
		if( Prefs.defaultLayerApplied ) {
			MapController.cameraPosition = new CameraPosition( lastKnownLatLng, 5f, tilt, 0 );
		} else {
			if( routeLine != null ) {
				LatLng position = routeLine.getPoints().get( 0 );
				MapController.cameraPosition = new CameraPosition( position, routeZoom, tilt, 0.0f );
			} else {
				MapController.cameraPosition = new CameraPosition( lastKnownLatLng, noFixZoom, tilt, 0.0f );
			}	
		}
		
		MapController.googleMap.moveCamera( CameraUpdateFactory.newCameraPosition( MapController.cameraPosition ) );

		if( Prefs.showLegends ) {
			showLegends();
			updateLegend( Prefs.layer );
		} else
			hideLegends();
		
		// A 65 dp bottom padding is always kept, plus 55 dp on top when the dashboard shows.
		// showDashboard and hideDashboard use the same values.
		if( Prefs.showDash )
			MapController.googleMap.setPadding( 0, App.dpToPx( 55 ), 0, App.dpToPx( 65 ) );
		else
			MapController.googleMap.setPadding( 0, 0, 0, App.dpToPx( 65 ) );
		
		MapController.googleMap.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener() {
			
			@Override
			public void onMarkerDragEnd( Marker marker ) {
				RouteManager.redrawLegs();
			}

			@Override
			public void onMarkerDragStart( Marker marker ) {}

			// Redraws legs at most once per 250 ms. Say the last redraw was at t=1000: a drag at
			// t=1200 gives 950, which is before 1000, so it skips; at t=1300 it gives 1050 and
			// redraws.
			@Override
			public void onMarkerDrag( Marker marker ) {
				
				if( !cameraMoveLock.compareAndSet( 0, 1 ) ) return;
				
				Date now = new Date();
				now.setTime( now.getTime() - 250 ); //redraw at most once every 250ms.
				
				if( lastCameraUpdate != null && now.before( lastCameraUpdate ) ) {
					cameraMoveLock.compareAndSet( 1, 0 );
					return;
				}
				
				try {
					RouteManager.redrawLegs();
				} finally {
					// Stamped in finally, so a failing redraw still starts the wait and the flag
					// is always released.
					lastCameraUpdate = new Date();
					cameraMoveLock.compareAndSet( 1, 0 );
				}
			}
			
		});
		
		MapController.googleMap.setOnMapClickListener( new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick( LatLng latLng ) {
				RouteManager.addWaypoint( latLng );
				Toast.makeText( App.activity, "Waypoint Added", Toast.LENGTH_SHORT ).show();
			}
			
		});
		
		MapController.googleMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick( Marker marker ) {
				// Dispatches on the marker title. Every path returns true, so the map's default
				// marker behavior is consumed for all markers, including the plain loc pin.
				switch( marker.getTitle() ) {
				case "buoy":
					BuoyManager.onMarkerClick( marker );
					return true;
				case "wrk":
					ObstructionManager.onMarkerClick( marker );
					return true;
				case "waypt":
					RouteManager.removeWaypoint( marker );
					Toast.makeText( App.activity, "Waypoint Removed", Toast.LENGTH_SHORT ).show();
					return true;
				case "uloc":
					UserLocationManager.onMarkerClick( marker );
					return true;
				case "myloc":
					Toast.makeText( App.activity, "This is your location!", Toast.LENGTH_SHORT ).show();
					return true;
				}
				
				return true;
			}
			
		});
		
		MapController.googleMap.c( false );
		MapController.googleMap.b( false );
		MapController.googleMap.a( false );
		
		if( Prefs.showZoomControls )
			App.activity.findViewById( R.id.zoom_controls ).setVisibility( View.VISIBLE );
		else
			App.activity.findViewById( R.id.zoom_controls ).setVisibility( View.GONE );
		
		// Captured now; onCameraIdle refreshes it after each camera move.
		MapController.visibleBounds = MapController.googleMap.getProjection().getVisibleRegion().latLngBounds;
		
		// When sharing, builds the first UserLocation from the last known spot plus lastLocation's
		// speed, altitude and bearing, and stores it in UserLocationManager. A fix time of 0 is
		// replaced by the current time. The marker is a flat green pin rotated to the bearing;
		// otherwise a plain pin titled loc.
		if( Prefs.shareLocation ) {
			UserLocation ul = new UserLocation();
			ul.uniqueId = Prefs.userLocUniqueId;
			ul.latitude = lastKnownLatLng.latitude;
			ul.longitude = lastKnownLatLng.longitude;
			ul.speed = lastLocation.getSpeed();
			ul.altitude = lastLocation.getAltitude();
			ul.bearing = lastLocation.getBearing();
			ul.timestamp = lastLocation.getTime() == 0 ? System.currentTimeMillis() : lastLocation.getTime();
			UserLocationManager.lastUserLocation = ul;
			MapController.userMarker = MapController.googleMap.addMarker( new MarkerOptions()
	     			.title( "myloc" )
	         		.position( new LatLng( ul.latitude, ul.longitude ) )
	         		.anchor( 0.5f, 0.5f )
	         		.rotation( ( float )ul.bearing )
	         		.flat( true )
	         		.icon( BitmapDescriptorFactory.fromResource( R.drawable.pin_user_loc_green ) ) );	
		} else {
			MapController.userMarker = MapController.googleMap.addMarker( new MarkerOptions()
	    			.title( "loc" )
	        		.position( lastKnownLatLng )
	        		.anchor( 0.5f, 0.5f )
	        		.icon( BitmapDescriptorFactory.fromResource( R.drawable.pin_me ) ) );
		}
		
		//our initial location listener after initial load, we will update the user markers.
		locationListener = new LocationListener() {

			// Handles each fix under locationLock: stores it, saves it to Prefs.lastLat and
			// lastLng as floats, and replaces the user marker by removing the old one and adding a
			// new one. Fixes that arrive while one is being handled are dropped.
			@Override
			public void onLocationChanged( Location location ) {
				if( !locationLock.compareAndSet( 0, 1 ) ) return;
				
				try {
					MapController.lastLocation = location;
					Prefs.lastLat = (float)lastLocation.getLatitude();
					Prefs.lastLng = (float)lastLocation.getLongitude();
					
					// Built from the float-rounded Prefs values, so the marker sits on the same
					// coordinates that are saved.
					LatLng curLatLng = new LatLng( Prefs.lastLat, Prefs.lastLng );
				
					userMarker.remove();
					
					if( Prefs.shareLocation ) {
						UserLocationManager.submitUserLocation( false );
						userMarker = MapController.googleMap.addMarker( new MarkerOptions()
				    			.title("myloc")
				        		.position( curLatLng )
				        		.anchor( 0.5f, 0.5f )
				        		.rotation( ( float )lastLocation.getBearing() )
				        		.flat( true )
				        		.icon( BitmapDescriptorFactory.fromResource( R.drawable.pin_user_loc_green ) ) );
					} else {
						userMarker = MapController.googleMap.addMarker( new MarkerOptions()
						    	.title( "loc" )
						        .position( curLatLng )
						        .anchor( 0.5f, 0.5f )
						        .icon( BitmapDescriptorFactory.fromResource( R.drawable.pin_me ) ) );
					}
			
					// Runs on the first fix after a start or restart. When GPS is on, it switches
					// to GPS-only updates, then decides whether the camera jumps to the fix.
					if( !locationStarted ) {
						locationStarted = true;
						
						if( App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
							App.locationManager.removeUpdates( locationListener );
							App.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 5, locationListener );
						}
				
						//let's not move the camera around on the initial load if there is a route!
						if( RouteManager.routeLine == null && !initialFixDone ) {
							initialFixDone = true;
							
							if( firstFix ) {
								firstFix = false;
								cameraPosition = new CameraPosition( curLatLng, noFixZoom, tilt, 0 );
								googleMap.animateCamera( CameraUpdateFactory.newCameraPosition( cameraPosition ) );
								visibleBounds = MapController.googleMap.getProjection().getVisibleRegion().latLngBounds;
							}
						} else if( RouteManager.routeLine != null ) {
							firstFix = false;
							initialFixDone = true;
						}
					}
					
					// Location speed is in m/s, and times 1.94384 gives knots: 5 m/s shows SOG:
					// 9.7 kn. Adding 0.5 before the int cast rounds the bearing, so 89.6 shows 90.
					// Accuracy is shown in meters, truncated.
					if( Prefs.showDash ) {
						MainActivity ma = (MainActivity)App.activity;
						ma.currentPositionView.setText( String.format( "%s %s, %s %s (%sm)", 
								GeoUtils.formatDms( Prefs.lastLat ), Prefs.lastLat >= 0 ? 'N' : 'S',
								GeoUtils.formatDms( Prefs.lastLng ), Prefs.lastLng >= 0 ? 'E' : 'W',
								String.valueOf( (int)lastLocation.getAccuracy() )
							));
						
						DecimalFormat df = new DecimalFormat( "0.0" );
						ma.cogView.setText( String.format( "SOG: %s kn", df.format( lastLocation.getSpeed() * 1.94384f ) ) );
						ma.bearingView.setText( String.format( "BRG: %s°", String.valueOf( ( int )( lastLocation.getBearing() + 0.5d ) ) ) );
					}
		
					// Keeps the stored zoom and tilt, which onCameraIdle refreshes, so user
					// zooming persists. It turns the map to the travel bearing unless north-up is
					// set.
					if( Prefs.followMe ) {
						CameraPosition position = new CameraPosition( 
								curLatLng, 
								MapController.cameraPosition.zoom,
								MapController.cameraPosition.tilt, 
								( !Prefs.keepMapNorthUp ) ? lastLocation.getBearing() : 0 
							);
					
						MapController.googleMap.animateCamera( CameraUpdateFactory.newCameraPosition( position ) );
					}
					
				} catch( Exception ex ) {
					AppLogger.logMessage( "in onLocationChanged: " + GeoUtils.stackTraceToString( ex ) );
				} finally {
					// A failed reset means the flag changed elsewhere; it is only logged.
					if( !locationLock.compareAndSet( 1, 0 ) ) {
						AppLogger.logMessage( "s_locationChangedLock in onLocationChanged" );
					}
				}
			}

			// Either provider change restarts updates, so startLocationUpdates chooses its
			// providers again.
			@Override
			public void onProviderDisabled( String provider ) {
				stopLocationUpdates();
				startLocationUpdates();
			}

			@Override
			public void onProviderEnabled( String provider ) {
				stopLocationUpdates();
				startLocationUpdates();
			}

			@Override
			public void onStatusChanged( String provider, int status, Bundle extras ) {}
		};
		
		MapController.googleMap.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener() {

			@Override
			public void onCameraIdle() {
				// Refreshes cameraPosition and visibleBounds after each move. Below zoom 6 it
				// clears buoy, obstruction and boat markers and fetches nothing. Otherwise it
				// checks weather alerts and observations when enabled, and each enabled marker
				// set, at the camera target.
				if( !cameraIdleLock.compareAndSet( 0, 1 ) ) return;
				
				try {
					cameraPosition = MapController.googleMap.getCameraPosition();
					visibleBounds = MapController.googleMap.getProjection().getVisibleRegion().latLngBounds;
					
					if( cameraPosition.zoom < 6.0f ) {
						BuoyManager.clearMarkers();
						ObstructionManager.clearMarkers();
						UserLocationManager.clearMarkers();
						return;
					}
					
					if( Prefs.wxobsEnabled ) {
						WxAlertsManager.checkForAlerts( MapController.cameraPosition.target.latitude, MapController.cameraPosition.target.longitude, false );
						WxObsManager.checkForObs( MapController.cameraPosition.target.latitude, MapController.cameraPosition.target.longitude, false );	
					}
					
					if( Prefs.showBuoys )
						BuoyManager.updateMarkers( MapController.cameraPosition.target.latitude, MapController.cameraPosition.target.longitude, false );
					if( Prefs.showObstructions )
						ObstructionManager.updateMarkers( MapController.cameraPosition.target.latitude, MapController.cameraPosition.target.longitude, false );
					if( Prefs.showBoats )
						UserLocationManager.updateMarkers( MapController.cameraPosition.target.latitude, MapController.cameraPosition.target.longitude, false );
					
				} catch( Exception ex ) {
					AppLogger.logMessage( "onCameraIdle error: " + GeoUtils.stackTraceToString( ex ) );
				} finally {
					if( !cameraIdleLock.compareAndSet( 1, 0 ) ) {
						AppLogger.logMessage( "in onCameraIdle" );
					}
				}
			}
			
		});
		
		// Must follow the listener's creation, because startLocationUpdates does nothing while
		// locationListener is null.
		startLocationUpdates();
		startTimestampTimer();
		
		if( Prefs.showDash )
			App.activity.findViewById( R.id.dash_container ).setVisibility( View.VISIBLE );
		else
			App.activity.findViewById( R.id.dash_container ).setVisibility( View.GONE );
		
		// Takes the loading overlay off its parent; a failure only prints a message.
		try {
			RelativeLayout v = (RelativeLayout)App.activity.findViewById( R.id.loading );
			RelativeLayout p = (RelativeLayout)v.getParent();
			p.removeView( v );
		} catch( Exception ex ) {
			System.out.println( "Error removing loading screen" );
		}
		
		
		//check for rate app
		if( Prefs.showRateAppAt != null ) {
			// Shows the rating fragment once the current time is past Prefs.showRateAppAt.
			Date d = new Date();
			if( d.after( Prefs.showRateAppAt ) )
				App.replaceFragment( new RateAppFragment(), R.id.fragment_container );
		}
		
	}
	
	/**
	 * mapReadyLock makes a second call return while a map load is pending; the flag is cleared
	 * after initMap whether it succeeds or throws. Tilt and zoom are lowered here first because
	 * initMap reads tilt.
	 */
	public static void initMapFragment() {
		if( !mapReadyLock.compareAndSet( 0, 1 ) ) return;
		
		if( !Prefs.autoTiltMap ) {
			MapController.tilt = 0;
			MapController.initialZoom = 14;
		}
		
		MapController.mapFragment = ( ( MapFragment )App.activity
				.getFragmentManager().findFragmentById( R.id.map_fragment ) );
		
		MapController.mapFragment.getMapAsync( new OnMapReadyCallback() {

			@Override
			public void onMapReady( GoogleMap map ) {
				MapController.googleMap = map;
				
				try {
					// Stops the repeating init task before initMap, so no further load is started
					// once a map is in hand.
					MapController.stopInitMapTimer();
					MapController.initMap();
					mapReadyLock.compareAndSet( 1, 0 );
				} catch( Exception ex ) {
					mapReadyLock.compareAndSet( 1, 0 );
					AppLogger.logMessage( "onMapReady error: " + GeoUtils.stackTraceToString( ex ) );
				}
			}
		} );
		
	}
	
	/**
	 * Does nothing until initMap builds locationListener. Before the first fix it registers
	 * network updates, and GPS too when GPS is on; after the first fix it uses GPS alone if on,
	 * else network. Every request asks for 3000 ms or 5 m between updates.
	 */
	public static void startLocationUpdates() {
		if( locationListener != null ) {
			try {
				if( initialFixDone ) {
					if( App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
						App.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 5, locationListener );
					else
						App.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 3000, 5, locationListener );
				}
				else {
					App.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 3000, 5, locationListener );
					
					if( App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
						App.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 5, locationListener );
					else
						return;
				}
			}
			catch( Exception ex ) {
				AppLogger.logMessage( "Error starting location updates: " + ex.getMessage() );
			}
		}
	}
	
	/**
	 * Replaces any running timer. It runs TimestampsUpdateTask at once, then every
	 * Config.timestampRefreshSeconds: 300 s gives a 300000 ms period. No timer starts when no
	 * layer is set or the interval is 0.
	 */
	public static void startTimestampTimer() {
		stopTimestampTimer();
		
		if( Prefs.layer != null && !Prefs.layer.isEmpty() )
			if( Config.timestampRefreshSeconds != 0 ) {
				MapController.timestampTimer = new Timer( 
					"Update imestamps timer." );
				MapController.timestampTimer.schedule(
					new TimestampsUpdateTask(), 0, Config.timestampRefreshSeconds * 1000 );
			}
	}
	
	/**
	 * Resetting locationStarted makes the next fix run the first-fix step again.
	 */
	public static void stopLocationUpdates() {
		if( locationListener != null ) {
			App.locationManager.removeUpdates( locationListener );
			locationStarted = false;
			firstFix = true;
		}
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled, so the field is nulled and startTimestampTimer
	 * creates a new one.
	 */
	public static void stopTimestampTimer() {
		if( MapController.timestampTimer != null ) {
			MapController.timestampTimer.cancel();
			MapController.timestampTimer.purge();
			MapController.timestampTimer = null;
		}
	}
	
	/**
	 * Clears the old overlays, then makes one overlay per tile name. At opacity 100 it uses
	 * WxTileProvider with 256 by 256 tiles; below that, LayerTileProvider with the opacity. Each
	 * overlay is added hidden and only the first is shown. It then moves the camera to the stored
	 * position.
	 */
	public static void addTileOverlays() {
		if( MapController.googleMap != null && MapController.tileSourceNames != null ) {
			clearTileOverlays();
			
			tileOverlays = new TileOverlay[ tileSourceNames.length ];
			
			for( int j = 0; j < tileSourceNames.length; j++ ) {
				TileProvider tileProvider;
				
				String tileName = tileSourceNames[ j ];
				int layerOpacity = Prefs.layerOpacity;
				
				if( layerOpacity == 100 ) {
					tileProvider = new WxTileProvider( 256, 256, tileName );
				} else {
					tileProvider = new LayerTileProvider( tileName, layerOpacity );
				}
				
				tileOverlays[ j ] = googleMap.addTileOverlay( new TileOverlayOptions().tileProvider( tileProvider ) );
				tileOverlays[ j ].setFadeIn( true );
				tileOverlays[ j ].setVisible( false );
			}
			
			tileOverlays[ 0 ].setVisible( true ); //make top layer visible.
			
			if( MapController.cameraPosition != null )
				MapController.googleMap.moveCamera( CameraUpdateFactory.newCameraPosition( MapController.cameraPosition ) );
		}
	}
	
	public static void hideDashboard() {
		App.activity.findViewById( R.id.dash_container ).setVisibility( View.GONE );
		MapController.googleMap.setPadding( 0, 0, 0, App.dpToPx( 65 ) );
		
		// Legend margins are reset only when legends show, matching the dashboard-free layout.
		if( Prefs.showLegends ) {
			RelativeLayout r = (RelativeLayout)App.activity.findViewById( R.id.legends_container );
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)r.getLayoutParams();
			params.setMargins( 0, 0, 0, 0 );
		}
	}
	
	public static void hideLegends() {
		RelativeLayout r = (RelativeLayout)App.activity.findViewById( R.id.legends_container );
		r.setVisibility( View.GONE );
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)r.getLayoutParams();
		params.setMargins( 0, 0, 0, 0 );
	}
	
	public static void showDashboard() {
		App.activity.findViewById( R.id.dash_container ).setVisibility( View.VISIBLE );
		MapController.googleMap.setPadding( 0, App.dpToPx( 55 ), 0, App.dpToPx( 65 ) );
	}
	
	public static void showLegends() {
		( (RelativeLayout)App.activity.findViewById( R.id.legends_container ) ).setVisibility( View.VISIBLE );
		App.activity.findViewById( R.id.legends ).setVisibility( View.VISIBLE );
	}
	
	/**
	 * Tries GPS's last fix first when GPS is on, then the network's. It falls back to the
	 * coordinates saved in Prefs, so it never returns null.
	 */
	static LatLng getLastKnownLatLng() {
		Location location = null;
		
		if( App.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			location = App.locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
			
			if( location != null )
				return new LatLng( location.getLatitude(), location.getLongitude() );
			else {
				location = App.locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
				if( location != null )
					return new LatLng( location.getLatitude(), location.getLongitude() );
			}	
		} else {
			location = App.locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
			
			if( location != null )
				return new LatLng( location.getLatitude(), location.getLongitude() );
		}
		
		return new LatLng( Prefs.lastLat, Prefs.lastLng );
	}
	
	/**
	 * Runs MapInitTask at once and then every 15000 ms, until stopInitMapTimer cancels it from
	 * onMapReady.
	 */
	public static void startInitMapTimer() {
		MapController.initMapTimer = new Timer( "initMapTask" );
        MapController.initMapTimer.schedule( new MapInitTask(), 0, 15000 );
	}
	
	public static void stopInitMapTimer() {
		if( MapController.initMapTimer != null ) {
			MapController.initMapTimer.cancel();
			MapController.initMapTimer.purge();
			MapController.initMapTimer = null;
		}
	}
}
