// Stand-in for the Google Maps SDK's Marker: a marker that the GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    public final MarkerOptions options;
    private final String id;
    private final GoogleMap map;
    private LatLng position;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
        this.position = options.position;
    }

    /** The marker's id. */
    public String a() {
        return id;
    }

    /** The marker's title. */
    public String c() {
        return options.title;
    }

    /** Removes the marker from the map. */
    public void d() {
        map.markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
