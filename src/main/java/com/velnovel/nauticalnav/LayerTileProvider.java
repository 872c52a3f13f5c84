/*
 * Supplies map overlay tiles for one named sub-layer of the layer chosen in Prefs.layer. For each
 * requested tile it first checks that the tile lies in an area that layer covers. It then builds
 * the tile URL, downloads the image and redraws it onto a 256-pixel bitmap through a paint whose
 * alpha carries the opacity, returning the result as PNG bytes. Out-of-area tiles, unbuildable
 * URLs and too-short responses give EMPTY_TILE; network or decode errors give null.
 */
package com.velnovel.nauticalnav;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LayerTileProvider implements TileProvider {

    /**
     * Filled in order with the server domain, Prefs.layer, layerName, zoom, x and y.
     */
    static String TILE_URL_FORMAT = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";

    private String layerName;
    /**
     * Its alpha, set from the opacity, is applied whenever a downloaded tile is redrawn in
     * copyToTile; changing it later affects only tiles fetched afterwards.
     */
    private Paint paint = new Paint();

    // tile limits
    static double WEST1 = -0.7090020862437524;
    static double EAST1 = -0.36954409931565574;
    static double NORTH1 = 0.3252398623305723;
    static double SOUTH1 = 0.12326178520962115;

    static double WEST2 = -0.9011648759642635;
    static double EAST2 = -0.8488978194078203;
    static double NORTH2 = 0.13981233394706666;
    static double SOUTH2 = 0.08683888627527452;

    /**
     * Opacity is a percentage and is applied at once through setOpacity.
     */
    public LayerTileProvider(String layerName, int opacity) {
        this.layerName = layerName;
        setOpacity(opacity);
    }

    static boolean isTileInRegion(int x, int y, int zoom) {
        // Layers in this list are drawn everywhere; any other layer is fetched only inside the two
        // boxes above.
        switch (Prefs.layer) {
            case "enc":
            case "enc_feet":
            case "bsb":
            case "bsb4":
            case "bsb3":
            case "bsb2":
            case "bsb5":
            case "watersurfacetemp":
                return true;
            default:
                break;
        }

        // Maps the tile's edges to -1..1, with x running west to east and y flipped so north is
        // positive. At zoom 1, tile x=1, y=0 spans west 0 to east 1 and south 0 to north 1.
        double tileWest = (double) x / (1 << zoom) * 2 - 1;
        double tileEast = (double) (x + 1) / (1 << zoom) * 2 - 1;
        double tileNorth = 1 - (double) y / (1 << zoom) * 2;
        double tileSouth = 1 - (double) (y + 1) / (1 << zoom) * 2;

        // a tile counts when it overlaps one of the regions
        boolean inRegion1 = !(tileWest > EAST1 || tileEast < WEST1 || tileNorth < SOUTH1 || tileSouth > NORTH1);
        // Edges that only touch still count, because the tests are strict comparisons.
        boolean inRegion2 = !(tileWest > EAST2 || tileEast < WEST2 || tileNorth < SOUTH2 || tileSouth > NORTH2);

        return inRegion1 || inRegion2;
    }

    private Bitmap copyToTile(Bitmap bitmap) {
        // Uses a fixed 256x256 ARGB canvas. The source is drawn at the top-left corner without
        // scaling, so larger images are cropped and smaller ones leave transparent space.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);

        canvas.drawBitmap(bitmap, 0, 0, paint);

        return tile;
    }

    /**
     * One shared instance is returned whenever there is nothing to draw.
     */
    static Tile EMPTY_TILE = new Tile(-1, -1, new byte[]{});

    private URL buildUrl(int x, int y, int zoom) {
        URL url = null;

        try {
            // Prefs.layer is read on each request, so a layer switch takes effect on the next tile
            // fetched.
            String str = String.format(TILE_URL_FORMAT, Config.serverDomain, Prefs.layer, layerName, zoom, x, y);
            url = new URL(str);
        } catch (Exception e) {
            AppLogger.logWarning(e.toString());
        }
        // Null signals a malformed address; getTile turns it into EMPTY_TILE.
        return url;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Skips the network for tiles outside the covered area.
        if (!isTileInRegion(x, y, zoom)) {
            return EMPTY_TILE;
        }
        URL url = buildUrl(x, y, zoom);
        if (url == null) {
            return EMPTY_TILE;
        }

        HttpURLConnection httpConn = null;
        ByteArrayOutputStream outputStream = null;

        // Stays EMPTY_TILE unless a large enough image is received.
        Tile tile = EMPTY_TILE;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
            // Throws when the server can't be reached, which getContentLength would hide as -1
            httpConn.connect();

            // Only bodies longer than 120 bytes are decoded; shorter ones and an unknown length
            // (-1) leave EMPTY_TILE.
            if (httpConn.getContentLength() > 120) {
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(httpConn.getInputStream()));
                bitmap = copyToTile(bitmap);
                outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream); // convert Bitmap to ByteArrayOutputStream
                byte[] data = outputStream.toByteArray();
                tile = new Tile(256, 256, data);
            }

        } catch (Exception e) {
            // No tile now: null has the map ask again later
            AppLogger.logWarning("LayerTileProvider getTile: " + e);
            tile = null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {

                }
            }
            // The disconnect runs on every path, success or failure.
            if (null != httpConn) {
                httpConn.disconnect();
            }
        }
        return tile;
    }

    /**
     * Rounds to the nearest step on a 0-255 scale: 50 percent gives 127.5, rounded to 128, and 100
     * percent gives 255.
     */
    public void setOpacity(int percent) {
        // convert to 255 basis
        paint.setAlpha((int) Math.round(percent * 2.55));
    }
}
