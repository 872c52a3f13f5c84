// Stand-in for the Google Maps SDK's PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public float width = 10f;
    public int color;
    public boolean geodesic;

    /** The line width in pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** Whether the line follows great circles. */
    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
