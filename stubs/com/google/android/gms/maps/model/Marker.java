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

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
