/*
 * Supplies weather tile URLs to a Google Maps tile overlay for the current layer and this
 * provider's product. getTileUrl returns null, which means no tile, unless isTileDisplayed lets
 * the tile through. The listed chart layers pass everywhere, and every other layer passes only
 * where the tile overlaps one of two fixed rectangles.
 */
package com.velnovel.nauticalnav;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WxTileProvider extends UrlTileProvider {

    private String productId;

    static String tileUrlFormat = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";

    public WxTileProvider(int tileSizeX, int tileSizeY, String productId){
        super(tileSizeX, tileSizeY);
        this.productId= productId;
    }

    static boolean isTileDisplayed(int x, int y, int zoom) {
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
        }

        // convert tile position to -1.0 - 1.0 mercator projection system.
        double tileSize = 1 << zoom;
        // tileSize is a double, so these divisions are floating-point. At zoom 2, tile x=1, y=1
        // spans x from -0.5 to 0 and y from 0 to 0.5, with y flipped so that row 0 is at the top.
        double lngXMin = x / tileSize * 2 - 1.0;
        double lngXMax = (x + 1) / tileSize * 2 - 1.0;
        double latYMax = 1.0 - y / tileSize * 2;
        double latYMin = 1.0 - (y + 1) / tileSize * 2;

        // see if the tile overlaps either of the allowed regions
        boolean box1Hit = !(lngXMin > box1XMax || lngXMax < box1XMin || latYMax < box1YMin || latYMin > box1YMax);
        // Two rectangles overlap unless one lies wholly to one side of the other. The zoom-2 tile
        // above meets box 1, since none of its four separating tests hold, so it is shown.
        boolean box2Hit = !(lngXMin > box2XMax || lngXMax < box2XMin || latYMax < box2YMin || latYMin > box2YMax);

        return box1Hit || box2Hit;
    }

    /**
     * Box edges are in the same -1 to 1 coordinates, and each Min must stay below its Max for the
     * overlap test to work.
     */
    static double box1XMin = -0.7090020862437524;
    static double box1XMax = -0.36954409931565574;
    static double box1YMax = 0.3252398623305723;
    static double box1YMin = 0.12326178520962115;

    static double box2XMax = -0.8488978194078203;
    static double box2XMin = -0.9011648759642635;
    static double box2YMax = 0.13981233394706666;
    static double box2YMin = 0.08683888627527452;

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        // Tiles outside the allowed area are never requested from the server.
        if(!isTileDisplayed(x, y, zoom)){
            return null;
        }

        // The arguments fill the placeholders in order: the server domain, layer, product, zoom, x
        // and y.
        String s = String.format(tileUrlFormat, Config.serverDomain, Prefs.layer, productId, zoom, x, y);
        URL url = null;
        try {
            // A malformed URL leaves url null, which the map also treats as no tile.
            url = new URL(s);
        } catch (MalformedURLException e) {
            // no tile for a malformed url
        }

        return url;
    }
}
