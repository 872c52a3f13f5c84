/*
 * Checks the map options screen against the main screen it controls, with both activities alive at
 * once. Choosing a weather layer swaps the tile overlay and the legend, and the opacity slider and
 * its label change which tile provider is used. Each on/off option changes the map type, controls,
 * dashboard, tilt, north-up setting, weather conditions or marker kinds. Overlays and markers
 * appear only after background work, so the tests wait with idleUntil for the visible result.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapOptionsTest extends RunningApp {
    // A tile off Cape Cod at zoom 8, inside the regions that the weather layers draw.
    static final int X = 77, Y = 94, Z = 8;

    /**
     * Legends are compared by the resource id their drawable was created from, not by pixels.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickingALayerAddsItsTilesAndLegend() {
        MainActivity main = startMain();
        // Before any choice the single overlay is the "enc" chart, supplied by WxTileProvider.
        idleUntil("the default chart layer", () -> map().tileOverlays.size() == 1);
        assertEquals("enc", Prefs.layer);
        assertTrue(map().tileOverlays.get(0).provider instanceof WxTileProvider);

        MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class).setup().get();
        // The chart overlay is held so the wait below ends only once a different overlay replaces
        // it, not merely when the list is non-empty.
        TileOverlay chart = map().tileOverlays.get(0);
        tap(options.findViewById(R.id.layer_wind_speed));
        assertEquals("windspeed", Prefs.layer);
        idleUntil("wind overlay", () -> !map().tileOverlays.isEmpty() && map().tileOverlays.get(0) != chart);
        TileOverlay wind = map().tileOverlays.get(0);
        assertTrue(wind.visible);
        Tile tile = wind.provider.getTile(X, Y, Z);
        // Tiles are PNG or JPEG bytes that decode to a 256-pixel-wide bitmap.
        assertEquals(256, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
        assertEquals(R.drawable.legend_wind, image(main.findViewById(R.id.legend_other)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.legends_container).getVisibility());

        SeekBar opacity = options.findViewById(R.id.seek_opacity);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(opacity).getOnSeekBarChangeListener();
        // setProgress alone saves nothing. The value is applied on onStopTrackingTouch, and a
        // progress of 10 comes back as 25 in both the setting and the bar. Below 100% the overlay
        // switches to LayerTileProvider.
        opacity.setProgress(10);
        listener.onStopTrackingTouch(opacity);
        assertEquals(25, Prefs.layerOpacity);
        assertEquals(25, opacity.getProgress());
        assertTrue(map().tileOverlays.get(0).provider instanceof LayerTileProvider);
        Tile redrawn = map().tileOverlays.get(0).provider.getTile(X, Y, Z);
        assertEquals(256, redrawn.width);
        assertTrue(redrawn.data.length > 0);
        // No tile server in reach: no tile now (null), which the map asks for again later.
        String host = Config.serverDomain;
        Config.serverDomain = "marine.example:1";
        assertNull(map().tileOverlays.get(0).provider.getTile(X, Y, Z));
        // The host is put back before the next step, so later tile requests reach the server
        // again.
        Config.serverDomain = host;

        // Tapping the percentage label resets opacity to 100, which brings back WxTileProvider.
        tap(options.findViewById(R.id.opacity_value));
        assertEquals(100, Prefs.layerOpacity);
        assertEquals("100%", ((TextView) options.findViewById(R.id.opacity_value)).getText().toString());
        assertTrue(map().tileOverlays.get(0).provider instanceof WxTileProvider);

        // Choosing the selected layer again clears it: the layer setting becomes "", the overlay
        // list is emptied and the legends are hidden.
        tap(options.findViewById(R.id.layer_wind_speed));
        assertEquals("", Prefs.layer);
        assertTrue(map().tileOverlays.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.legends_container).getVisibility());
    }

    @Test
    public void eachOptionTakesEffectOnTheMainScreen() {
        MainActivity main = startMain();
        fix(LAT, LNG, 0, 0);
        idleUntil("buoys", () -> !markers("buoy").isEmpty() && !markers("wrk").isEmpty() && !markers("uloc").isEmpty());
        MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class).setup().get();

        tap(options.findViewById(R.id.map_type_satellite));
        // Map type 2 is GoogleMap.MAP_TYPE_SATELLITE.
        assertEquals(2, map().mapType);
        tap(options.findViewById(R.id.zoom_ctrl_off));
        assertEquals(View.GONE, main.findViewById(R.id.zoom_controls).getVisibility());
        tap(options.findViewById(R.id.show_dash_off));
        assertEquals(View.GONE, main.findViewById(R.id.dash_container).getVisibility());
        // padding[1] is the top padding in setPadding's left, top, right, bottom order. It drops
        // to 0 once the dashboard is hidden.
        assertEquals(0, map().padding[1]);
        tap(options.findViewById(R.id.show_dash_on));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dash_container).getVisibility());
        tap(options.findViewById(R.id.show_legends_off));
        assertEquals(View.GONE, main.findViewById(R.id.legends_container).getVisibility());
        tap(options.findViewById(R.id.auto_tilt_on));
        // Turning auto tilt on sets the camera tilt to 80.
        assertEquals(80, MapController.tilt);
        tap(options.findViewById(R.id.north_up_on));
        assertTrue(Prefs.keepMapNorthUp);
        tap(options.findViewById(R.id.wx_conditions_off));
        assertEquals(View.GONE, main.findViewById(R.id.ctrl_obs).getVisibility());
        // Turning weather conditions off hides their button and drops the current observation.
        // Turning them on fetches a new one, which the test waits for below.
        assertEquals(null, WxObsManager.currentObs);

        tap(options.findViewById(R.id.show_buoys_off));
        tap(options.findViewById(R.id.show_obstructions_off));
        tap(options.findViewById(R.id.other_boats_off));
        // Turning a marker kind off clears its markers at once. Turning it back on needs a new
        // fetch, hence the idleUntil.
        assertTrue(markers("buoy").isEmpty() && markers("wrk").isEmpty() && markers("uloc").isEmpty());
        tap(options.findViewById(R.id.show_buoys_on));
        tap(options.findViewById(R.id.show_obstructions_on));
        tap(options.findViewById(R.id.other_boats_on));
        idleUntil("markers back", () -> !markers("buoy").isEmpty() && !markers("wrk").isEmpty() && !markers("uloc").isEmpty());
        tap(options.findViewById(R.id.wx_conditions_on));
        idleUntil("observation back", () -> WxObsManager.currentObs != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctrl_obs).getVisibility());
    }
}
