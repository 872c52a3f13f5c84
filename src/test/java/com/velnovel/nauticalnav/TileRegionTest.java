/*
 * Checks which map tiles each weather layer draws. The answer depends on the static Prefs.layer:
 * under windspeed only tiles in two regions show, while bsb3 and watersurfacetemp also fill tiles
 * outside them.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileRegionTest extends RunningApp {
    private static void assertShown(boolean shown, int x, int y, int zoom) {
        assertEquals(shown, LayerTileProvider.isTileInRegion(x, y, zoom));
        assertEquals(shown, WxTileProvider.isTileDisplayed(x, y, zoom));
    }

    @Test
    public void weatherLayersDrawOnlyOverTheirTwoRegions() {
        Prefs.layer = "windspeed";
        assertShown(true, 77, 94, 8);   // off Cape Cod
        assertShown(true, 15, 28, 6);   // Hawaii
        assertShown(false, 32, 21, 6);  // Europe
        assertShown(false, 20, 40, 6);  // the South Pacific

        Prefs.layer = "bsb3";
        assertShown(true, 32, 21, 6);
        Prefs.layer = "watersurfacetemp";
        assertShown(true, 20, 40, 6);
    }

    @Test
    public void tilesOutsideTheRegionsAreEmptyOrHaveNoUrl() {
        Prefs.layer = "wxradar";
        // Outside the regions the URL provider returns null and the tile provider returns the
        // shared EMPTY_TILE.
        assertNull(new WxTileProvider(256, 256, "202612011200").getTileUrl(32, 21, 6));
        assertEquals(LayerTileProvider.EMPTY_TILE, new LayerTileProvider("202612011200", 50).getTile(32, 21, 6));
        // The URL is built from Config.serverDomain, then the layer, the time string, zoom, x and
        // y in that order.
        Config.serverDomain = "marine.example";
        assertEquals("https://tiles.marine.example/api/layers/wxradar/202612011200/8/77/94",
                new WxTileProvider(256, 256, "202612011200").getTileUrl(77, 94, 8).toString());
        // At zoom 1, tile (0,0) is the north-west quarter of the world and (1,0) the north-east
        // quarter; at zoom 0 the single tile is the whole world.
        assertTrue(LayerTileProvider.isTileInRegion(0, 0, 1));
        assertFalse(LayerTileProvider.isTileInRegion(1, 0, 1));
        assertTrue(LayerTileProvider.isTileInRegion(0, 0, 0));
    }
}
