/*
 * Keeps the obstruction markers on the map in step with the visible area. updateMarkers decides
 * whether a refresh is due and asks MarineApiClient for obstructions inside
 * MapController.visibleBounds. Its callback then swaps all current markers for the new set.
 * Markers are indexed by map marker id, so a tap in onMarkerClick can open the matching detail
 * screen. All state is static, and updateGuard allows one refresh at a time.
 */
package com.velnovel.nauticalnav;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class ObstructionManager {

    /**
     * Set to 1 when a refresh starts. The fetch callback, the early skip, missing bounds or an
     * exception reset it to 0.
     */
    static AtomicInteger updateGuard = new AtomicInteger(0);

    /**
     * Keyed by Marker.getId(), not by obstructionId; clearMarkers replaces the whole map.
     */
    static HashMap<String, Obstruction> markers = new HashMap<>();
    static Date lastUpdate;
    static Location lastLocation;

    public static void clearMarkers() {
        if (markers.size() > 0) {
            for(String id: markers.keySet()) {
                Obstruction obst = markers.get(id);
                // Every stored Obstruction came through addMarker, so its marker is set.
                obst.marker.remove();
            }

            markers = new HashMap<>();
        }
    }

    /**
     * forceUpdate bypasses only the time and distance check, not the guard; a call made while
     * another refresh is pending returns at once.
     */
    public static void updateMarkers(double latitude, double longitude, boolean forceUpdate ) {
        try {
            if (!updateGuard.compareAndSet(0, 1))
                return;

            Location newLocation = new Location("");
            newLocation.setLatitude(latitude);
            newLocation.setLongitude(longitude);

            if (lastUpdate != null && lastLocation != null) {
                // Skip the refresh if we checked recently and haven't travelled far enough since.
                Date dateThreshold = new Date();
                dateThreshold.setTime(dateThreshold.getTime() - (Config.locationRefreshSeconds * 1000));

                float travelMeters = lastLocation.distanceTo(newLocation);

                if (!forceUpdate) {
                    // A refresh is skipped only when both hold: the last update was within
                    // locationRefreshSeconds, and travel since then is under minMoveMeters. The
                    // first call, an old update or a long move all fetch.
                    if (dateThreshold.before(lastUpdate) && travelMeters < Config.minMoveMeters) {
                        updateGuard.compareAndSet(1, 0);
                        return;
                    }
                }
            }

            // Recorded before the fetch, so a failed or empty fetch still delays the next unforced
            // refresh.
            lastUpdate = new Date();
            lastLocation = newLocation;

            LatLngBounds bounds = MapController.visibleBounds;

            if (bounds != null) {

                double latTop = bounds.northeast.latitude;
                double latBottom = bounds.southwest.latitude;
                double lonWest = bounds.southwest.longitude;
                double lonEast = bounds.northeast.longitude;

                MarineApiClient<Vector<Obstruction>> api = new MarineApiClient<>(new ResultCallback<Vector<Obstruction>>() {
                    @Override
                    public void onResult(Vector<Obstruction> result) {
                        // A null result leaves the current markers in place.
                        if (result != null) {
                            replaceMarkers(result);
                        }

                        updateGuard.compareAndSet(1, 0);
                    }
                });

                api.fetchObstructions(latTop, lonWest, latBottom, lonEast);
            }
            else {
                updateGuard.compareAndSet(1, 0);
            }
        }
        catch(Exception ex) {
            updateGuard.compareAndSet(1, 0);
            AppLogger.logMessage("ObstructionManager UpdateMarkers error: " + ex.getMessage());
        }
    }

    public static void addMarker(Obstruction obst) {
        // Requires MapController.googleMap to be non-null.
        GoogleMap map = MapController.googleMap;

        MarkerOptions obstOptions = new MarkerOptions();
        obstOptions.title("wrk");
        obstOptions.position(new LatLng(obst.latitude, obst.longitude));
        obstOptions.icon(BitmapDescriptorFactory.fromResource( R.drawable.pin_wreck ));

        // Indexed by the marker's id. onMarkerClick looks markers up by the same value.
        obst.marker = map.addMarker(obstOptions);

        // Index the obstruction by its marker.
        markers.put(obst.marker.getId(), obst);
    }

    public static void onMarkerClick(Marker marker) {
        Obstruction obstruction = markers.get(marker.getId());
        // Taps on markers that are not in this index, such as route waypoints or leg labels,
        // return without action.
        if (obstruction == null)
            return;

        App.replaceFragment(ObstructionDetailFragment.newInstance(obstruction), R.id.fragment_container);
    }

    private static void replaceMarkers(Vector<Obstruction> newMarkers) {
        // Clear the markers.
        clearMarkers();

        // Load the new markers.
        for (Obstruction obst : newMarkers) {
            addMarker(obst);
        }
    }
}
