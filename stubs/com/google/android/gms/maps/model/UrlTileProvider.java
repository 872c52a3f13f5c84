// Stand-in for the Google Maps SDK's UrlTileProvider: fetches the tile at the URL that
// getTileUrl gives.
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            // This stub gives null, while the SDK's provider gives NO_TILE here, since null there
            // means "retry later".
            return null;
        }
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new Tile(width, height, out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
