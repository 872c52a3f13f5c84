// Stand-in for the Google Maps SDK's TileOverlay: an overlay that the GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    public final TileProvider provider;
    public boolean fadeIn = true;
    public boolean visible = true;
    public int cacheClears;
    private final GoogleMap map;

    public TileOverlay(GoogleMap map, TileProvider provider) {
        this.map = map;
        this.provider = provider;
    }

    /** Clears the tile cache. */
    public void a() {
        cacheClears++;
    }

    /** Removes the overlay from the map. */
    public void b() {
        map.tileOverlays.remove(this);
    }

    /** Sets whether tiles fade in. */
    public void a(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** Sets whether the overlay shows. */
    public void b(boolean visible) {
        this.visible = visible;
    }
}
