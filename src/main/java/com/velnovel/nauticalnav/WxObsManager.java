/*
 * Fetches the weather observation for a map point and shows its icon and temperature on the
 * observation button and label. checkForObs skips fetches by time and distance and remembers the
 * place and time of the last request. obsLock allows one request at a time, held until the
 * callback stores the result and calls refreshView.
 */
package com.velnovel.nauticalnav;

import android.location.Location;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxObsManager {
	
	static Location lastLocation;
	static Date lastObsTime;
	static WxObservation currentObs;
	
	static AtomicInteger obsLock = new AtomicInteger( 0 );

	/**
	 * With no observation, shows the empty icon and a blank label. Shows Celsius when
	 * Prefs.useMetric is set, truncated by the int cast: 71.8 shows 71°F. A NaN reading gives a
	 * blank label.
	 */
	public static void refreshView() {
		if( currentObs == null ) {
			App.activity.findViewById( R.id.btn_obs ).setBackgroundResource( R.drawable.wx_none );
			(( TextView )App.activity.findViewById( R.id.lbl_obs ) ).setText( "" );
			return;
		}
			
		App.activity.findViewById( R.id.btn_obs ).setBackgroundResource( currentObs.getIconResource() );
		
		double temp = currentObs.tempF;
		String suffix = "°F";
		if( Prefs.useMetric ) {
			temp = currentObs.tempC;
			suffix = "°C";
		}
		
		(( TextView )App.activity.findViewById(  R.id.lbl_obs ) ).setText(
			( !Double.isNaN( temp ) ) ? String.valueOf( ( int )temp ) + suffix : ""
		);
	}
	
	/**
	 * Returns while a fetch is running. Unless bypassDelay is set, it also skips when the last
	 * fetch is newer than Config.obsRefreshSeconds and the point is less than
	 * Config.obsMinMoveMeters from the last one.
	 */
	public static void checkForObs( final double latitude, final double longitude, boolean bypassDelay ) {
		
		try {
			if( !obsLock.compareAndSet( 0, 1 ) ) return;
			
			Location loc = new Location( "" );
			loc.setLatitude( latitude );
			loc.setLongitude( longitude );
			
			// skip the fetch while the last one is recent and we have not moved far
			if( lastObsTime != null && lastLocation != null ) {
				Date now = new Date();
				now.setTime( now.getTime() - ( Config.obsRefreshSeconds * 1000 ) );
				
				float distanceTraveled = lastLocation.distanceTo( loc );
				
				if( !bypassDelay && now.before( lastObsTime ) && distanceTraveled < Config.obsMinMoveMeters ) {
					obsLock.compareAndSet( 1, 0 );
					return;
				}
			}
			
			lastObsTime = new Date();
			lastLocation = loc;
			
			new MarineApiClient<WxObservation>( new ResultCallback<WxObservation>() {

				@Override
				public void onResult( WxObservation result ) {
					currentObs = result;
					refreshView();
					obsLock.compareAndSet( 1, 0 );
				}
				
			}).fetchObservation( latitude, longitude );
			
		} catch( Exception ex ) {
			obsLock.compareAndSet( 1, 0 );
			AppLogger.logMessage( "WxObsManager CheckForObs error: " + ex.getMessage() );
		}
	}
}
