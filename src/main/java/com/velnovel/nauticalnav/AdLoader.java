/*
 * Loads banner ads into an activity's layout, but only when the user has no ad-free subscription
 * and ads are enabled in the config. loadAds shows the ad container and loads the ad view that is
 * already in the layout. loadTopLeaderboardAd first swaps that view for a new leaderboard-size
 * view using the top leaderboard ad unit id, then loads it the same way. Both methods log any
 * exception instead of throwing it.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AdLoader
{
	public static void loadAds(Activity activity) {
		try{
			if(!Prefs.subscribedAdFree && Config.adsEnabled) {
				AdView adView = (AdView)activity.findViewById(R.id.adView);
				// Layouts without an R.id.adView view are skipped silently.
				if(adView != null) {
					activity.findViewById(R.id.ad_container).setVisibility(View.VISIBLE);
	
					// Create an ad request.
					AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
					// Location is optional: the request is sent without it until the map has a
					// fix.
					if(MapController.lastLocation != null) {
						adRequestBuilder.setLocation(MapController.lastLocation);
					}
				
					adView.loadAd(adRequestBuilder.build());
				}
			}
		}
		catch(Exception ex){
			AppLogger.logMessage("Unable to load ads " + GeoUtils.stackTraceToString(ex));
		}
	}	
	
    /**Replaces the ad view with a new top leaderboard ad view and loads it.
     * */
	public static void loadTopLeaderboardAd(Activity activity) {
		try{
			if(!Prefs.subscribedAdFree && Config.adsEnabled) {
				AdView adView = (AdView)activity.findViewById(R.id.adView);
				if(adView != null) {
					
					// Replace the existing ad view.				
					FrameLayout adContainer = (FrameLayout)activity.findViewById(R.id.ad_container);
					// The cast assumes the container sits directly in a RelativeLayout. Any other
					// parent raises a ClassCastException, which the catch below logs.
					RelativeLayout parent = (RelativeLayout)adContainer.getParent();
		
					ViewGroup.LayoutParams containerProps = adContainer.getLayoutParams();
					ViewGroup.LayoutParams oldProps = adView.getLayoutParams();
					// Both views are detached so the container can be re-inserted at index 0 with
					// its original layout params, and the new ad view can take the old one's
					// params.
					adContainer.removeView(adView);
					parent.removeView(adContainer);
										
					adView = new AdView(activity);
					// Reusing the id lets later findViewById(R.id.adView) calls, such as the one
					// in loadAds, find the replacement view.
					adView.setId(R.id.adView);
					adView.setAdSize(AdSize.LEADERBOARD);
					adView.setAdUnitId(activity.getString(R.string.ad_top_leaderboard));
					adContainer.addView(adView, oldProps);
					parent.addView(adContainer, 0, containerProps);
				
					// Create an ad request.
					AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
					if(MapController.lastLocation != null) {
						adRequestBuilder.setLocation(MapController.lastLocation);
					}
				
					adView.loadAd(adRequestBuilder.build());
				}
			}
		}
		catch(Exception ex){
			AppLogger.logMessage("Unable to load ads " + GeoUtils.stackTraceToString(ex));
		}		
	}
}
