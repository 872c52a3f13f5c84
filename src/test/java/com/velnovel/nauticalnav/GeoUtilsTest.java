/*
 * Checks the geometry helpers against hand-picked points with exact expected values. It covers
 * compass bearings, including the wrap across the 180th meridian, great-circle distance,
 * midpoints, compass-point names and degree-minute-second text, so a change to rounding or range
 * handling fails here directly.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void bearingsFollowTheCompassAndWrapAcrossTheDateLine() {
        LatLng origin = new LatLng(0, 0);
        // One degree north, east, south and west of the origin give 0, 90, 180 and 270, so
        // bearings run clockwise from north.
        assertEquals(0, GeoUtils.bearingBetween(origin, new LatLng(1, 0)), 1e-9);
        assertEquals(90, GeoUtils.bearingBetween(origin, new LatLng(0, 1)), 1e-9);
        assertEquals(180, GeoUtils.bearingBetween(origin, new LatLng(-1, 0)), 1e-9);
        assertEquals(270, GeoUtils.bearingBetween(origin, new LatLng(0, -1)), 1e-9);
        // The short way from 179 E to 179 W is east, not 358 degrees west.
        assertEquals(90, GeoUtils.bearingBetween(new LatLng(0, 179), new LatLng(0, -179)), 1e-9);
    }

    @Test
    public void distancesAndMidpoints() {
        // 111195 m is one degree of arc on a sphere of radius 6371 km (6371000 × π / 180 ≈
        // 111195), checked to within one metre; equal points give exactly zero.
        assertEquals(111195, GeoUtils.distanceMeters(new LatLng(0, 0), new LatLng(1, 0)), 1);
        assertEquals(0, GeoUtils.distanceMeters(new LatLng(41.5, -70.6), new LatLng(41.5, -70.6)), 0);
        LatLng mid = GeoUtils.midpoint(new LatLng(0, 0), new LatLng(0, 10));
        assertEquals(0, mid.latitude, 1e-9);
        assertEquals(5, mid.longitude, 1e-9);
        // A midpoint along a meridian averages the latitudes: 40 and 50 give 45.
        assertEquals(45, GeoUtils.midpoint(new LatLng(40, 20), new LatLng(50, 20)).latitude, 1e-9);
    }

    @Test
    public void compassPointsAndDegreesMinutesSeconds() {
        assertEquals("N", GeoUtils.compassPoint(0));
        // 11.25 lies on the edge between N and NNE and lands in NNE; 360 wraps back to N; a
        // negative or NaN bearing gives "Var".
        assertEquals("NNE", GeoUtils.compassPoint(11.25));
        assertEquals("ENE", GeoUtils.compassPoint(78.5));
        assertEquals("E", GeoUtils.compassPoint(90));
        assertEquals("SW", GeoUtils.compassPoint(225));
        assertEquals("NNW", GeoUtils.compassPoint(348.7));
        assertEquals("N", GeoUtils.compassPoint(360));
        assertEquals("Var", GeoUtils.compassPoint(-1));
        assertEquals("Var", GeoUtils.compassPoint(Double.NaN));

        assertEquals("41° 30' 0\"", GeoUtils.formatDms(41.5f));
        // The sign is dropped, so -70.75 prints as 70° 45' with no hemisphere (0.75° × 60 = 45');
        // callers add N/S or E/W themselves.
        assertEquals("70° 45' 0\"", GeoUtils.formatDms(-70.75f));
        assertEquals("0° 15' 0\"", GeoUtils.formatDms(0.25f));
    }
}
