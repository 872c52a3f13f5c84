/*
 * Builds and keeps a route of numbered waypoints on the map. Each waypoint is a draggable marker
 * with its number drawn into the icon. After any change, redrawLegs rebuilds one polyline through
 * all waypoints and one RouteLeg, with a distance and bearing label, for each consecutive pair.
 * Removing a waypoint re-adds all remaining ones, so their numbers stay consecutive. loadWaypoints
 * reads a "lng,lat|lng,lat" string from Prefs.route, and serializeWaypoints produces the same
 * format.
 */
package com.velnovel.nauticalnav;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

public class RouteManager {

    /**
     * Null until the first redrawLegs; loadWaypoints treats a non-null value as a route already
     * shown.
     */
    public static Polyline routeLine;
    /**
     * List order is route order, and the number on each icon is its index plus one.
     */
    public static Vector<Marker> waypointMarkers = new Vector<>();
    /**
     * Rebuilt by every redrawLegs; holds one leg fewer than there are waypoints, or none.
     */
    public static Vector<RouteLeg> legs = new Vector<>();

    public static void clearRoute() {
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }

        for (Marker marker : waypointMarkers) {
            marker.remove();
        }
        waypointMarkers.clear();

        for (RouteLeg leg : legs) {
            leg.label.remove();
        }
        legs.clear();
    }

    public static void addWaypoint(LatLng location) {
        Bitmap icon;
        // Layer "bsb4" gets blue pins and a blue line, any other layer red; existing icons keep
        // their colour until they are re-added.
        int baseImage = Prefs.layer.equals("bsb4") ? R.drawable.pin_waypoint_blue : R.drawable.pin_waypoint_red;
        icon = GeoUtils.drawTextOnIcon(baseImage, String.valueOf(waypointMarkers.size() + 1));

        GoogleMap map = MapController.googleMap;
        MarkerOptions markerOptions =
                new MarkerOptions()
                        .position(location)
                        .title("waypt")
                        .draggable(true)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon));

        Marker marker = map.addMarker(markerOptions);
        waypointMarkers.add(marker);

        redrawLegs();
    }

    /**
     * Icons carry fixed numbers, so removing #2 of four re-adds the rest, and the old #3 and #4
     * become #2 and #3.
     */
    public static void removeWaypoint(Marker marker) {
        waypointMarkers.remove(marker);
        marker.remove();

        if (waypointMarkers.size() == 0) {
            clearRoute();
        }
        else {
            reloadWaypoints();
        }
    }
    
    public static void redrawLegs() {
        if (routeLine != null)
            routeLine.remove();

        // Clear and destroy any existing markers and leg data.
        for (RouteLeg leg : legs) {
            leg.label.remove();
        }
        legs.clear();

        PolylineOptions polyLineOptions = new PolylineOptions();
        polyLineOptions.width(App.dpToPx(5));
        polyLineOptions.color(Prefs.layer.equals("bsb4") ? Color.BLUE : Color.RED);
        polyLineOptions.geodesic(true);

        int waypointMarkerCount = waypointMarkers.size();
        LatLng legStart, legEnd;

        // N waypoints give a polyline of N points and N-1 legs; a single waypoint gives a
        // one-point line and no legs.
        for (int i = 0; i < waypointMarkerCount; i++) {
            legStart = waypointMarkers.get(i).getPosition();
            polyLineOptions.add(legStart);

            // Draw the actual line leg if we have another point after this one.
            if (i + 1 < waypointMarkerCount) {

                legEnd = waypointMarkers.get(i + 1).getPosition();

                RouteLeg legInfo = new RouteLeg();
                legInfo.start = legStart;
                legInfo.end = legEnd;
                // There are 1852 m per nautical mile, so a 3704 m leg is stored as 2.0 and
                // labelled "2.00 NM".
                legInfo.distance = GeoUtils.distanceMeters(legStart, legEnd) / 1852.0;
                legInfo.bearing = GeoUtils.bearingBetween(legStart, legEnd);

                DecimalFormat df = new DecimalFormat("0.00");

                // The label truncates the bearing to whole degrees, while legInfo.bearing keeps
                // the fraction.
                String legLabel = String.format("%s NM at %s\u00B0", df.format(legInfo.distance), String.valueOf((int) legInfo.bearing));

                GoogleMap map = MapController.googleMap;
                legInfo.label = map.addMarker(
                        new MarkerOptions()
                        .position(GeoUtils.midpoint(legStart, legEnd))
                        .title("leginfo")
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromBitmap(GeoUtils.createTextBadge(legLabel)))
                );

                legs.add(legInfo);
            }
        }

        // Added even with fewer than two points, so routeLine is non-null after any addWaypoint.
        routeLine = MapController.googleMap.addPolyline(polyLineOptions);
        // The high z-index draws the route above overlays with lower z-index.
        routeLine.setZIndex(1000.0f);
    }

    /**
     * Sum of the leg distances in nautical miles; 0 with fewer than two waypoints.
     */
    public static double getTotalDistance() {
        double length = 0;

        for (RouteLeg leg : legs) {
            length += leg.distance;
        }

        return length;
    }

    /**
     * Each entry is "lng,lat", longitude first, matching serializeWaypoints. A malformed entry
     * throws out of this method after any earlier entries were already added.
     */
    public static void loadWaypoints() {
        if (routeLine != null)
            return;

        if (Prefs.route != null && !Prefs.route.isEmpty()) {
            String[] waypoints = Prefs.route.split("\\|");
            double lat, lng;
            for (String waypt : waypoints) {
                String[] coords = waypt.split(",");
                lat = Double.parseDouble(coords[1]);
                lng = Double.parseDouble(coords[0]);
                addWaypoint(new LatLng(lat, lng));
            }
        }
    }

    /**
     * Positions are copied first because clearRoute removes the markers; getPosition returns
     * current positions, including any drag results.
     */
    public static void reloadWaypoints() {
        // Save the existing waypoints.
        Vector<LatLng> points = new Vector<>();
        for (Marker wp: waypointMarkers) {
            points.add(wp.getPosition());
        }

        clearRoute();

        // Re-add the waypoints by calling addWaypoint, so they re-render on the map.
        for (LatLng loc: points) {
            addWaypoint( loc );
        }
    }

    public static String serializeWaypoints() {
        // Reads the polyline's points rather than the markers; two points give, for example,
        // "-70.5,41.2|-70.4,41.3". With no route the result is an empty string.
        if (routeLine != null) {
            List<LatLng> points = routeLine.getPoints();

            StringBuilder wp = new StringBuilder();

            for (LatLng loc: points) {
                if (wp.length() > 0)
                    wp.append('|');

                wp.append(loc.longitude).append(',').append(loc.latitude);
            }

            return wp.toString();
        }

        return "";
    }
}
