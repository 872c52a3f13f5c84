// Stand-in for the Google Maps SDK's TileProvider.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
