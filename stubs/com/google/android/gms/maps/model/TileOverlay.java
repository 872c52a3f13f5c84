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

    /**
     * This only counts calls, while the SDK's overlay drops its cached tiles so that they are
     * fetched again.
     */
    public void clearTileCache() {
        cacheClears++;
    }

    public void remove() {
        map.tileOverlays.remove(this);
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
