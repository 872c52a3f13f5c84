// Stand-in for the Google Maps SDK's MarkerOptions, under the member names the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;
    public String title;
    public BitmapDescriptor icon;
    public float anchorU = 0.5f, anchorV = 1f;
    public float rotation;
    public boolean flat;
    public boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The title, which the app uses as the marker's kind ("buoy", "wrk", "waypt", ...). */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    /** The anchor point, as fractions of the icon. */
    public MarkerOptions a(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** The rotation in degrees. */
    public MarkerOptions a(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** Whether the user may drag the marker. */
    public MarkerOptions a(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Whether the marker lies flat on the map. */
    public MarkerOptions b(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
