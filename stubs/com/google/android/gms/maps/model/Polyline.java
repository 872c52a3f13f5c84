// Stand-in for the Google Maps SDK's Polyline: a line that the GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final PolylineOptions options;
    public float zIndex;
    private final GoogleMap map;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.polylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }
}
