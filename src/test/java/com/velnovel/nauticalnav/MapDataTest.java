/*
 * Checks what the map shows around the test position LAT, LNG once the server's buoys, wrecks and
 * shared boats arrive. It covers which markers appear in view, that zooming out removes them, and
 * the text each detail panel fills from a tapped marker, in both unit systems. Markers are found
 * by title ("buoy", "wrk", "uloc") and told apart by latitude. One test recreates the activity to
 * check that an open panel comes back.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MapDataTest extends RunningApp {

    private MainActivity showArea() {
        MainActivity activity = startMain();
        fix(LAT, LNG, 0, 0);
        // Boats that other tests shared stay on the server, so there may be more than the file's two.
        idleUntil("buoys, wrecks and boats", () -> markers("buoy").size() == 2 && markers("wrk").size() == 2 && markers("uloc").size() >= 2);
        return activity;
    }

    /**
     * Latitudes are compared with ==, so the value passed must equal the server's number exactly;
     * if nothing matches, the AssertionError names the title and latitude.
     */
    private static Marker at(String title, double lat) {
        for (Marker marker : markers(title)) {
            if (marker.getPosition().latitude == lat) return marker;
        }
        throw new AssertionError("no " + title + " marker at " + lat);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * clickMarker must report the click as handled. idle then runs the fragment work, and the
     * fragment now in the container is returned, or null if none was shown.
     */
    private static Fragment open(MainActivity activity, Marker marker) {
        assertTrue(map().clickMarker(marker));
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settledCameraPlacesTheMarkersInViewAndClearsThemWhenZoomedOut() {
        showArea();
        // The Boston buoy and wreck lie outside the view.
        for (Marker marker : markers("buoy")) assertTrue(marker.getPosition().latitude < 42);
        for (Marker marker : markers("wrk")) assertTrue(marker.getPosition().latitude < 42);

        // Moving to zoom 5 over the same point must clear all three kinds of marker, so they are
        // shown only when zoomed in.
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(LAT, LNG), 5, 0, 0)));
        idle();
        assertTrue(markers("buoy").isEmpty());
        assertTrue(markers("wrk").isEmpty());
        assertTrue(markers("uloc").isEmpty());
    }

    @Test
    public void buoyDetailsShowTheServersValuesAndUnits() {
        MainActivity activity = showArea();
        Fragment details = open(activity, at("buoy", 41.497));
        assertEquals("Station 44020", text(details, R.id.lbl_buoy_id));
        assertTrue(text(details, R.id.buoy_name).startsWith("Nantucket Sound\nDistance: "));
        // Imperial units are the default, so temperatures come in °F. The wind line adds a gust
        // sentence only when a gust is reported.
        assertEquals("44.8°F", text(details, R.id.obs_air_temp));
        assertEquals("48.9°F", text(details, R.id.obs_water_temp));
        assertEquals("1016.2mb (-1.3mb)", text(details, R.id.obs_pressure));
        assertEquals("SW (230°) at 14.0 kn. Gusts at 19.0 kn.", text(details, R.id.obs_wind));
        assertEquals("1.2m", text(details, R.id.obs_wave_height));
        assertEquals("SSW (210°)", text(details, R.id.obs_wave_avg_dir));
        assertEquals("7.0s", text(details, R.id.obs_wave_dom_period));
        assertTrue(text(details, R.id.lbl_buoy_valid).endsWith(" UTC"));

        // The metric setting turns temperatures into °C while wind stays in knots. A missing value
        // shows "-" and an unchanged pressure shows "steady".
        Prefs.useMetric = true;
        details = open(activity, at("buoy", 41.397));
        assertEquals("Station BUZM3", text(details, R.id.lbl_buoy_id));
        assertEquals("6.5°C", text(details, R.id.obs_air_temp));
        assertEquals("-", text(details, R.id.obs_water_temp));
        assertEquals("1015.8mb (steady)", text(details, R.id.obs_pressure));
        assertEquals("WSW (250°) at 17.0 kn.", text(details, R.id.obs_wind));
    }

    @Test
    public void detailsStayWhenTheSystemRecreatesTheScreen() throws Exception {
        // Each row gives a marker title, its latitude, the view to read and the text expected
        // there after recreation.
        Object[][] shown = {{"buoy", 41.497, R.id.lbl_buoy_id, "Station 44020"},
                {"wrk", 41.522, R.id.lbl_wreck_id, "Obstruction 1204"}, {"uloc", 41.535, R.id.lbl_boat_name, "Sea Breeze"}};
        for (Object[] item : shown) {
            // From the second row on, the previous activity is paused, stopped and destroyed, and
            // stopTimers and prepareDevice run before showArea starts the next one.
            if (controller != null) {
                controller.pause().stop().destroy();
                stopTimers();
                prepareDevice();
            }
            open(showArea(), at((String) item[0], (Double) item[1]));
            controller.recreate();
            idle();
            // The fragment is looked up through controller.get() because recreate replaces the
            // activity instance that open returned.
            assertEquals(item[3], text(controller.get().getFragmentManager().findFragmentById(R.id.fragment_container), (Integer) item[2]));
        }
    }

    @Test
    public void wreckDetailsShowDepthAndYearOnlyWhenGiven() {
        MainActivity activity = showArea();
        Fragment details = open(activity, at("wrk", 41.522));
        assertEquals("Obstruction 1204", text(details, R.id.lbl_wreck_id));
        assertEquals("Wrecks - Visible", text(details, R.id.wreck_type));
        assertEquals("High (Survey)", text(details, R.id.wreck_accuracy));
        assertEquals("4.5 m", text(details, R.id.wreck_depth));
        // The first wreck reports a depth, so its depth label is shown. The second lacks depth and
        // year, so those rows are GONE, and its empty history reads "Not reported.".
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.lbl_wreck_depth).getVisibility());
        assertEquals("1898", text(details, R.id.wreck_year_sunk));

        details = open(activity, at("wrk", 41.455));
        assertEquals("Obstruction 1311", text(details, R.id.lbl_wreck_id));
        assertEquals(View.GONE, details.getView().findViewById(R.id.wreck_depth).getVisibility());
        assertEquals(View.GONE, details.getView().findViewById(R.id.lbl_wreck_year_sunk).getVisibility());
        assertEquals("Not reported.", text(details, R.id.wreck_history));
    }

    @Test
    public void boatDetailsShowNameDistanceSpeedCourseAndTime() {
        MainActivity activity = showArea();
        Fragment details = open(activity, at("uloc", 41.535));
        assertEquals("Sea Breeze", text(details, R.id.lbl_boat_name));
        assertEquals("7.0 kn", text(details, R.id.obs_boat_speed));
        assertEquals("45°", text(details, R.id.obs_boat_bearing));
        // The distance is given with two decimals in nautical miles, followed by a bearing with
        // one decimal.
        assertTrue(text(details, R.id.obs_boat_distance).matches("1\\.\\d\\d NM at \\d+\\.0°"));
        assertTrue(text(details, R.id.lbl_boat_report_valid).startsWith("Updated: "));
        // The report time must not fall in 1970, which is what a time of zero would show.
        assertTrue(!text(details, R.id.lbl_boat_report_valid).contains("1970"));

        details = open(activity, at("uloc", 41.48));
        // A boat with no name falls back to the boatname_empty_default string.
        assertEquals(activity.getString(R.string.boatname_empty_default), text(details, R.id.lbl_boat_name));
        assertEquals("180°", text(details, R.id.obs_boat_bearing));
    }
}
