// Stand-in for the Google Maps SDK's Projection: gives the region that the map view shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(VisibleRegion region) {
        this.region = region;
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
