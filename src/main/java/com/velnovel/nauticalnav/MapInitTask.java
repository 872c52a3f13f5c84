/*
 * Timer task that repeatedly loads the server config and, once it answers, rebuilds the map while
 * updating a loading label on the UI thread. A run is skipped if another run is still inside its
 * body. Otherwise it counts a tick and shows progress hints on the second and fifth ticks, unless
 * an error has occurred. The config callback loads ads, tears down any existing map state
 * (location updates, timestamp timer, tile source names, user marker, route) and calls
 * MapController.initMapFragment. Failures there raise errorCount, which turns off the hints and
 * limits the on-screen error text to the first failure.
 */
package com.velnovel.nauticalnav;

import android.widget.TextView;
import android.widget.Toast;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MapInitTask extends TimerTask {

    /**
     * 0 when idle and 1 while run is executing, so a second thread cannot enter run at the same
     * time.
     */
    AtomicInteger runGuard = new AtomicInteger(0);

    /**
     * Counts runs that got past the guard; it is tested before the increment, so 1 means the
     * second run and 4 the fifth.
     */
    int tickCount = 0;
    /**
     * Counts map initialisation failures seen in the config callback; any non-zero value turns off
     * the progress hints.
     */
    int errorCount = 0;

    @Override
    public void run() {
        if (!runGuard.compareAndSet(0, 1))
            return;

        try {
            if (tickCount == 1 && errorCount == 0) {
                App.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loadingLabel = (TextView) App.activity.findViewById(R.id.loading_status);
                        if (loadingLabel != null)
                            loadingLabel.setText("Acquiring signal, one moment...");
                    }
                });
            } else if (tickCount == 4 && errorCount == 0) {
                App.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TextView loadingLabel = (TextView) App.activity.findViewById(R.id.loading_status);
                        if (loadingLabel != null)
                            loadingLabel.setText("Still trying to find a signal... Tip: If connected to WI-FI, try driving out of its range. Or, switch to mobile data.");
                    }
                });
            }

            tickCount++;

            // From the timer thread this only posts the Runnable, so the finally block releases
            // the guard before the config request or its callback runs; the guard keeps run calls
            // from overlapping, not config loads.
            App.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MarineApiClient<String> configClient = new MarineApiClient<>(new ResultCallback<String>() {
                        @Override
                        public void onResult(String output) {

                            try {
                                // Ad loading failures are only logged and do not stop the map from
                                // initialising.
                                AdLoader.loadAds(App.activity);
                            } catch (Exception initAdEx) {
                                AppLogger.logMessage("Unable to load ads " + GeoUtils.stackTraceToString(initAdEx));
                            }

                            try {
                                // A map left from an earlier pass is torn down first, so
                                // initMapFragment starts from empty state instead of stacking
                                // updates, timers and overlays.
                                if (MapController.googleMap != null) {
                                    MapController.stopLocationUpdates();
                                    MapController.stopTimestampTimer();
                                    MapController.tileSourceNames = null;

                                    if (MapController.userMarker != null)
                                        MapController.userMarker.remove();

                                    RouteManager.clearRoute();

                                    // Unload the map.
                                    MapController.googleMap = null;
                                }

                                MapController.initMapFragment();

                            } catch (Exception ex) {
                                Toast.makeText(App.activity, "An error has occurred while initializing the map.", Toast.LENGTH_SHORT).show();
                                AppLogger.logMessage("Map Initialize error: " + GeoUtils.stackTraceToString(ex));

                                // errorCount is still 0 on the first failure, so the label changes
                                // once; later failures only toast and log.
                                if (errorCount == 0) {
                                    // Show them an error message (but only once).
                                    App.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            TextView loadingLabel = (TextView) App.activity.findViewById(R.id.loading_status);
                                            if (loadingLabel != null)
                                                loadingLabel.setText("An error has occurred while initializing the map. Retrying...");
                                        }
                                    });

                                }

                                errorCount++;
                            }
                        }
                    });

                    // Load the initial server config.
                    configClient.loadServerConfig();
                }
            });
        } catch (Exception e) {
            AppLogger.logMessage("Init Config and Map timer: " + e.toString());
        } finally {
            runGuard.compareAndSet(1, 0);
        }
    }
}
