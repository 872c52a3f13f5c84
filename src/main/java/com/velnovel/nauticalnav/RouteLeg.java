/*
 * One route segment: endpoints, distance in NM, bearing, map label.
 */
package com.velnovel.nauticalnav;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class RouteLeg {
    public LatLng start, end;
    public double distance, bearing;
    public Marker label;
}
