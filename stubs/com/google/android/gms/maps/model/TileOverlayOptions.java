// Stand-in for the Google Maps SDK's TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    public TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
