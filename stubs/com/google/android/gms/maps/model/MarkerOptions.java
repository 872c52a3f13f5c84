// Stand-in for the Google Maps SDK's MarkerOptions.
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
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** The anchor point, as fractions of the icon. */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** The rotation in degrees. */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** Whether the user may drag the marker. */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Whether the marker lies flat on the map. */
    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
