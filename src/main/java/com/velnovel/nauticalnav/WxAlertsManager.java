/*
 * Fetches weather alerts for a position, stores them in the shared alerts field, and shows the
 * alert control when any alert came back or hides it otherwise. A compare-and-set flag lets only
 * one check proceed at a time. The flag is cleared by the fetch callback, by the throttling early
 * return, or when an exception occurs. Unless the check is forced, it is skipped when the last
 * check was recent and the position has barely moved.
 */
package com.velnovel.nauticalnav;

import android.location.Location;
import android.view.View;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxAlertsManager{

    public static Vector<WeatherAlert> alerts;
    static Date lastCheckTime;
    static Location lastLocation;
    /**
     * 0 means idle and 1 means a check is in progress.
     */
    static AtomicInteger checkRunning = new AtomicInteger(0);

    public static void checkForAlerts(final double lat, final double lng, boolean forced){
        try {
            // we need to make sure no more than one thread gets in here at a time.. so lets use a simple
            // locking method that relies on atomic compare-and-swap
            if(!checkRunning.compareAndSet(0, 1)){
                return;
            }

            Location newLocation = new Location("");
            newLocation.setLatitude(lat);
            newLocation.setLongitude(lng);

            if(lastCheckTime != null && lastLocation != null){
                Date cutoffTime = new Date();
                // The cutoff is now minus the refresh interval, converted from seconds to
                // milliseconds. With an interval of 600 seconds, a check made 5 minutes ago is
                // still after the cutoff, so it counts as recent.
                cutoffTime.setTime(cutoffTime.getTime() - (Config.alertRefreshSeconds * 1000));
                float meterDist = lastLocation.distanceTo(newLocation);
                // All three conditions must hold to skip: the check is not forced, the last check
                // is newer than the cutoff, and the move is shorter than the minimum distance.
                if(!forced && cutoffTime.before(lastCheckTime) && meterDist < Config.alertMinMoveMeters){
                    checkRunning.compareAndSet(1, 0);
                    return;
                }
            }

            // These are recorded before the fetch, so a fetch that fails still counts as the
            // latest check for throttling.
            lastCheckTime = new Date();
            lastLocation = newLocation;

            MarineApiClient client = new MarineApiClient(new ResultCallback<Vector<WeatherAlert>>() {
                @Override
                public void onResult(Vector<WeatherAlert> result) {
                    alerts = result;
                    View view = App.activity.findViewById(R.id.ctrl_wx_alert);
                    if (result != null && result.size() > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    // On the success path the flag is released only here, so a new check can start
                    // once this result has been applied to the view.
                    checkRunning.compareAndSet(1, 0);
                }
            });

            client.fetchAlerts(lat, lng);
        }
        catch(Exception e){
            checkRunning.compareAndSet(1, 0);
            AppLogger.logMessage("WxAlertsMgr CheckForAlerts error: " + e.getMessage());
        }
    }
}
