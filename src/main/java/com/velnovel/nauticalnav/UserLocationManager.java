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
 * This class fetches user locations from the API and renders them
 * on the map. It also submits the current user's position and heading to the
 * API.
 */
public class UserLocationManager
{
    // Prevent simultaneous get/submit requests
    static AtomicInteger updateInProgress = new AtomicInteger(0);
    static AtomicInteger submitInProgress = new AtomicInteger(0);

    // Dictionaries to keep track of user markers
    static HashMap<String, UserLocation> userMarkers = new HashMap<String, UserLocation>();

    // Minimize user location updates
    static Date lastSubmitTime;
    static Location lastSubmittedLocation;
    static Date lastUpdateTime;
    static Location lastLocation;

    // Keep a reference to the last submitted user location
    static UserLocation lastUserLocation = null;

    public static void clearMarkers()
    {
        if (userMarkers.size() > 0)
        {
            // Clear markers
            for (String key : userMarkers.keySet())
            {
                userMarkers.get(key).marker.remove();
            }

            // Clear collection
            userMarkers = new HashMap<String, UserLocation>();
        }
    }

    /**
     * Updates and renders user locations.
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
                // Don't update if requested location is too close to the previous update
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

            // Request user location data for the visible area
            LatLngBounds bounds = MapController.visibleBounds;
            if (bounds != null)
            {
                double north = bounds.northeast.latitude;
                double west = bounds.southwest.longitude;
                double south = bounds.southwest.latitude;
                double east = bounds.northeast.longitude;

                MarineApiClient client = new MarineApiClient<Vector<UserLocation>>(
                    new ResultCallback<Vector<UserLocation>>()
                    {
                        @Override
                        public void onResult(Vector<UserLocation> result)
                        {
                            if (result != null)
                                refreshMarkers(result);

                            updateInProgress.compareAndSet(1, 0);
                        }
                    });

                client.fetchUserLocations(north, west, south, east);
            }
            else
                updateInProgress.compareAndSet(1, 0);
        }
        catch (Exception ex)
        {
            updateInProgress.compareAndSet(1, 0);
            AppLogger.logMessage("UserLocationManager UpdateMarkers error: " + ex.getMessage());
        }
    }

    /**
     * Adds a user location marker on the map.
     */
    public static void addMarker(final UserLocation userLoc)
    {
        final GoogleMap map = MapController.googleMap;

        // Create the map marker
        MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.title("uloc");
        markerOpts.position(new LatLng(userLoc.latitude, userLoc.longitude));
        markerOpts.anchor(.5f, .5f);
        markerOpts.rotation((float) userLoc.bearing);
        markerOpts.flat(true);
        markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_loc_blue));

        // Add the marker
        userLoc.marker = map.addMarker(markerOpts);

        // Add the user location marker to the collection
        userMarkers.put(userLoc.marker.getId(), userLoc);
    }

    public static void onMarkerClick(Marker marker)
    {
        // Retrieve the user location instance from the collection
        UserLocation userLoc = userMarkers.get(marker.getId());
        if (userLoc == null)
            return;

        // Open the detail screen
        UserLocationDetailFragment fragment = UserLocationDetailFragment.newInstance(userLoc);
        App.replaceFragment(fragment, R.id.fragment_container);
    }

    public static void removeMarker(String uniqueId)
    {
        // Return if the uloc dictionary does not contain any elements
        if (userMarkers.size() <= 0)
            return;

        // Retrieve the marker ID of entry with the specified unique ID
        String key = "";
        for (String id : userMarkers.keySet())
        {
            if (userMarkers.get(id).uniqueId.equals(uniqueId))
            {
                key = id;
                break;
            }
        }

        // Remove the marker
        if (!key.isEmpty())
        {
            userMarkers.get(key).marker.remove();
            userMarkers.remove(key);
        }
    }

    /**
     * Clears existing user markers and adds updated markers.
     */
    private static void refreshMarkers(Vector<UserLocation> results)
    {
        // Clear user markers
        clearMarkers();

        // Add markers
        for (UserLocation userLoc : results)
        {
            // Skip the marker of the last submitted user location
            if (lastUserLocation == null || !lastUserLocation.uniqueId.equals(userLoc.uniqueId))
            {
                addMarker(userLoc);
            }
        }
    }

    /**
     * Submit user's current location and heading to the server.
     */
    static void submitUserLocation(final boolean force)
    {
        // Prevent multiple calls
        if (!submitInProgress.compareAndSet(0, 1))
            return;

        try
        {
            // Create a Location object from submitted values
            Location loc = new Location("");
            loc.setLatitude(MapController.lastLocation.getLatitude());
            loc.setLongitude(MapController.lastLocation.getLongitude());

            if (lastSubmitTime != null && lastSubmittedLocation != null)
            {
                // Don't submit if the request is made too soon
                Date newDate = new Date();
                newDate.setTime(newDate.getTime() - Config.submitIntervalSeconds * 1000);
                float distance = lastSubmittedLocation.distanceTo(loc);

                if (!force && newDate.before(lastSubmitTime) &&
                    distance < Config.minMoveMeters)
                {
                    submitInProgress.compareAndSet(1, 0);
                    return;
                }
            }

            // Keep a reference of the last submit time and location
            lastSubmitTime = new Date();
            lastSubmittedLocation = loc;

            // Configure the user location object
            final UserLocation userLocation = new UserLocation();
            userLocation.uniqueId = Prefs.userLocUniqueId;
            userLocation.latitude = MapController.lastLocation.getLatitude();
            userLocation.longitude = MapController.lastLocation.getLongitude();
            userLocation.speed = MapController.lastLocation.getSpeed();
            userLocation.altitude = MapController.lastLocation.getAltitude();
            userLocation.bearing = MapController.lastLocation.getBearing();
            userLocation.timestamp = MapController.lastLocation.getTime() == 0 ?
                System.currentTimeMillis() : MapController.lastLocation.getTime();

            // Update location instance
            lastUserLocation = userLocation;

            // Create a callback that will set the uniqueId and rowKey of the last user location
            MarineApiClient client = new MarineApiClient<String[]>(
                new ResultCallback<String[]>()
                {
                    @Override
                    public void onResult(String[] result)
                    {
                        // A failed submit answers with no id: the last id and key stay
                        if (result[0] != null)
                        {
                            Prefs.userLocUniqueId = result[0];
                            Prefs.userLocRowKey = result[1];
                        }

                        // Update location instance if it is not null
                        if (lastUserLocation != null)
                        {
                            lastUserLocation.uniqueId = Prefs.userLocUniqueId;
                            lastUserLocation.rowKey = Prefs.userLocRowKey;
                        }

                        // Release the lock
                        submitInProgress.compareAndSet(1, 0);
                    }
                });

            client.submitUserLocation(userLocation);
        }
        catch (Exception ex)
        {
            submitInProgress.compareAndSet(1, 0);
            AppLogger.logMessage("UserLocationManager submitUserLocation error: " +
                ex.getMessage());
        }
    }
}
