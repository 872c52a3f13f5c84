/*
 * Checks route editing on the main map and on the route detail screen. Tapping the map adds
 * waypoints, drawn as one polyline with a leg-label marker for each consecutive pair. Dragging a
 * waypoint moves its polyline point and the label, tapping a waypoint removes it, and the route
 * comes back after a restart. The detail screen lists the legs with their summed distance, and its
 * clear button empties the route and its saved string.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.List;

public class RouteTest extends RunningApp {
    static final LatLng A = new LatLng(41.5, -70.7), B = new LatLng(41.55, -70.6), C = new LatLng(41.6, -70.5);

    private void planRoute() {
        map().clickMap(A);
        map().clickMap(B);
        map().clickMap(C);
        idle();
    }

    @Test
    public void tapsDragsAndRemovalsEditTheRouteWhichComesBackAtTheNextStart() throws Exception {
        startMain();
        planRoute();
        assertEquals("Waypoint Added", ShadowToast.getTextOfLatestToast());
        List<Marker> waypoints = markers("waypt");
        assertEquals(3, waypoints.size());
        // Three waypoints make two legs, so two label markers and one polyline through all three
        // points.
        assertEquals(2, markers("leginfo").size());
        assertEquals(1, map().polylines.size());
        assertEquals(3, map().polylines.get(0).getPoints().size());

        Marker middle = waypoints.get(1);
        LatLng moved = new LatLng(41.45, -70.55);
        double labelBefore = markers("leginfo").get(0).getPosition().latitude;
        map().dragMarker(middle, moved);
        assertEquals(moved, map().polylines.get(0).getPoints().get(1));
        // The first leg's label sits at the leg's midpoint, so its latitude becomes the average of
        // A and the moved point, (41.5 + 41.45) / 2 = 41.475. The shift of more than 0.01 shows
        // that the label really moved.
        assertEquals((A.latitude + moved.latitude) / 2, markers("leginfo").get(0).getPosition().latitude, 1e-3);
        assertTrue(Math.abs(labelBefore - markers("leginfo").get(0).getPosition().latitude) > 0.01);

        // Tapping the first waypoint removes it, which leaves the moved point and C as the one
        // remaining leg.
        assertTrue(map().clickMarker(waypoints.get(0)));
        assertEquals("Waypoint Removed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, markers("waypt").size());
        assertEquals(1, RouteManager.legs.size());
        assertEquals(moved, map().polylines.get(0).getPoints().get(0));

        restart();
        assertEquals(2, markers("waypt").size());
        assertEquals(moved.latitude, map().polylines.get(0).getPoints().get(0).latitude, 1e-9);
        assertEquals(C.longitude, map().polylines.get(0).getPoints().get(1).longitude, 1e-9);
        // After restart the camera target is the first remaining waypoint.
        assertEquals(moved.latitude, MapController.cameraPosition.target.latitude, 1e-9);
    }

    @Test
    public void routeDetailsListTheLegsAndClearEmptiesTheRoute() {
        startMain();
        planRoute();
        RouteDetailActivity details = Robolectric.buildActivity(RouteDetailActivity.class).setup().get();
        ListView legs = details.findViewById(R.id.lv_route_legs);
        assertEquals(2, legs.getAdapter().getCount());
        assertEquals(View.GONE, details.findViewById(R.id.sv_no_route).getVisibility());
        // The total is the sum of both legs' distances, formatted to two decimals.
        String total = new DecimalFormat("0.00").format(RouteManager.legs.get(0).distance + RouteManager.legs.get(1).distance);
        assertEquals("Total Distance: " + total + " NM", ((TextView) details.findViewById(R.id.lbl_route_distance)).getText().toString());
        View row = legs.getAdapter().getView(0, null, legs);
        assertTrue(((TextView) row.findViewById(R.id.leg_title)).getText().toString().startsWith("Leg 1: "));

        // Clear empties the legs, the waypoint markers and Prefs.route, then swaps the details
        // view for the no-route view.
        tap(details.findViewById(R.id.btn_clear_route));
        assertTrue(RouteManager.legs.isEmpty());
        assertTrue(markers("waypt").isEmpty());
        assertEquals("", Prefs.route);
        assertEquals(View.VISIBLE, details.findViewById(R.id.sv_no_route).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.rl_route_details).getVisibility());
    }
}
