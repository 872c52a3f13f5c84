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

/**
 * This class fetches buoy data from the API and renders them on the map.
 */
public class BuoyManager
{
    // This is set while a buoy update is running so that no duplicate
    // calls are made to the API
    static AtomicInteger updateInProgress = new AtomicInteger(0);

    // Dictionary to keep track of buoy markers
    static HashMap<String, Buoy> buoyMarkers = new HashMap<String, Buoy>();

    // Minimize buoy updates
    static Date lastUpdateTime;
    static Location lastLocation;

    public static void clearMarkers()
    {
        if (buoyMarkers.size() > 0)
        {
            // Clear markers
            for (String key : buoyMarkers.keySet())
            {
                buoyMarkers.get(key).marker.remove();
            }

            // Clear collection
            buoyMarkers = new HashMap<String, Buoy>();
        }
    }

    /**
     * Updates and renders buoys.
     */
    public static void updateMarkers(double lat, double lng, boolean force)
    {
        try
        {
            // Prevent multiple calls
            if (!updateInProgress.compareAndSet(0, 1))
                return;

            Location loc = new Location("");
            loc.setLatitude(lat);
            loc.setLongitude(lng);

            if (lastUpdateTime != null && lastLocation != null)
            {
                // Don't update if requested location is too close
                // to the previous update
                Date newDate = new Date();
                newDate.setTime(newDate.getTime() - Config.locationRefreshSeconds * 1000);
                float distance = lastLocation.distanceTo(loc);

                if (!force && newDate.before(lastUpdateTime) &&
                    distance < Config.minMoveMeters)
                {
                    updateInProgress.compareAndSet(1, 0);
                    return;
                }
            }

            lastUpdateTime = new Date();
            lastLocation = loc;

            // Request buoy data for the visible area
            LatLngBounds bounds = MapController.visibleBounds;
            if (bounds != null)
            {
                double north = bounds.northeast.latitude;
                double west = bounds.southwest.longitude;
                double south = bounds.southwest.latitude;
                double east = bounds.northeast.longitude;

                MarineApiClient client = new MarineApiClient<Vector<Buoy>>(
                    new ResultCallback<Vector<Buoy>>()
                    {
                        @Override
                        public void onResult(Vector<Buoy> result)
                        {
                            if (result != null)
                                refreshMarkers(result);

                            updateInProgress.compareAndSet(1, 0);
                        }
                    });

                client.fetchBuoys(north, west, south, east);
            }
            else
                updateInProgress.compareAndSet(1, 0);
        }
        catch (Exception ex)
        {
            updateInProgress.compareAndSet(1, 0);
            AppLogger.logMessage("BuoyManager UpdateMarkers error: " +
                ex.getMessage());
        }
    }

    /**
     * Adds a buoy marker on the map.
     */
    public static void addMarker(final Buoy buoy)
    {
        final GoogleMap map = MapController.googleMap;

        // Create the map marker
        MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.title("buoy");
        markerOpts.position(new LatLng(buoy.latitude, buoy.longitude));
        markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_buoy));

        // Add the marker
        buoy.marker = map.addMarker(markerOpts);

        // Add the buoy marker to the collection
        buoyMarkers.put(buoy.marker.getId(), buoy);
    }

    public static void onMarkerClick(Marker marker)
    {
        // Retrieve the Buoy instance from the collection
        Buoy buoy = buoyMarkers.get(marker.getId());
        if (buoy == null)
            return;

        // Open the detail screen
        BuoyDetailFragment fragment = BuoyDetailFragment.newInstance(buoy);
        App.replaceFragment(fragment, R.id.fragment_container);
    }

    /**
     * Clears existing buoy markers and adds updated markers.
     */
    private static void refreshMarkers(Vector<Buoy> results)
    {
        // Clear buoy markers
        clearMarkers();

        // Add markers
        for (Buoy result : results)
            addMarker(result);
    }
}
