/*
 * Lets the user pick map options and applies each choice to the live map at once. onCreate reads
 * the shared static Prefs fields and sets the selected layer tile, the on/off radio pairs and the
 * opacity seek bar to match them. Each view handler writes one Prefs field and then calls
 * MapController or a marker manager so the map changes without a reload. Layers are stored as
 * string keys and turned into tile view ids and back by two switch helpers. onPause saves Prefs,
 * and a child screen that returns result code 99 closes this screen too.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MapOptionsActivity extends Activity {
    /**
     * Set in onCreate and used only for the debug screen-view event.
     */
    private FirebaseAnalytics analytics;

    /**
     * Maps a stored layer key to its tile in the layers grid. Any unknown key, and both "enc" and
     * "enc_feet", falls back to the ENC tile, so onCreate finds a view for any non-empty key.
     * Example: "bsb3" gives layer_bsb_night.
     */
    private int layerIdForKey(String key) {
        switch(key)
        {
            case "windspeed": return R.id.layer_wind_speed;
            case "windgust": return R.id.layer_wind_gust;
            case "watersurfacetemp": return R.id.layer_water_temp;
            case "waveheight": return R.id.layer_wave_heights;
            case "surfacetemp": return R.id.layer_land_temps;
            case "bsb":return R.id.layer_bsb;
            case "bsb2":return R.id.layer_bsb_dusk;
            case "bsb3":return R.id.layer_bsb_night;
            case "bsb4":return R.id.layer_bsb_red;
            case "bsb5":return R.id.layer_bsb_gray;
            case "wxradar":return R.id.layer_wxradar;

            case "enc":
            case "enc_feet":
            default: return R.id.layer_enc;
        }
    }

    /**
     * Reverse of layerIdForKey, used when a tile is selected. The ENC tile gives "enc" or
     * "enc_feet" depending on Prefs.useEncMetric, and both of those map back to the same tile.
     */
    private String layerKeyForId(int layerId) {
        switch (layerId)
        {
            case R.id.layer_wind_speed: return "windspeed";
            case R.id.layer_wind_gust: return "windgust";
            case R.id.layer_water_temp: return "watersurfacetemp";
            case R.id.layer_wave_heights: return "waveheight";
            case R.id.layer_land_temps: return "surfacetemp";
            case R.id.layer_bsb: return "bsb";
            case R.id.layer_bsb_gray: return "bsb5";
            case R.id.layer_bsb_night: return "bsb3";
            case R.id.layer_bsb_red: return "bsb4";
            case R.id.layer_bsb_dusk: return "bsb2";
            case R.id.layer_wxradar: return "wxradar";

            //ENC layer key depends on the unit preference
            case R.id.layer_enc:
            default: return Prefs.useEncMetric?"enc":"enc_feet";
        }
    }

    /**
     * Picks the radio button that starts checked for the GoogleMap map-type constant held in
     * Prefs.mapType.
     */
    private int mapTypeIdForType(int mapType) {
        switch (mapType)
        {

            case GoogleMap.MAP_TYPE_SATELLITE: return R.id.map_type_satellite;
            case GoogleMap.MAP_TYPE_TERRAIN: return R.id.map_type_terrain;
            case GoogleMap.MAP_TYPE_HYBRID: return R.id.map_type_hybrid;
            // Any other value checks the normal map button.
            case GoogleMap.MAP_TYPE_NORMAL:
            default: return R.id.map_type_normal;

        }
    }


    /**
     * Click handler for a layer tile. The view must be a RelativeLayout whose first child is an
     * ImageButton, or the casts throw. A tap either makes this tile the only active layer or turns
     * all layers off.
     */
    public void mapLayerClicked(View view) {
        int viewId = view.getId();
        RelativeLayout thisLayout = (RelativeLayout)view;
        ImageButton btn = (ImageButton)thisLayout.getChildAt(0);
        // The child button's selected state is the on/off state of the whole tile.
        btn.setSelected(!btn.isSelected());

        if (btn.isSelected()) {

            view.setBackgroundResource(R.drawable.container_green);
            // The old key is kept so a move into or out of the "bsb4" layer can be detected.
            String lastLayer = Prefs.layer;
            Prefs.layer = layerKeyForId(viewId);
            // Waypoints reload when the new layer is "bsb4", or when the old one was "bsb4" and
            // the new one differs. Example: bsb4 to bsb is true, while bsb to bsb2 is false.
            if (Prefs.layer.equals("bsb4") || (lastLayer.equals("bsb4") && !Prefs.layer.equals(lastLayer))) {
                RouteManager.reloadWaypoints();
            }
            // The timestamp timer starts only when none is running, so repeated layer picks don't
            // start a second one.
            MapController.loadTileSources(Prefs.layer, true);
            if (MapController.timestampTimer == null)
                MapController.startTimestampTimer();

            if (Prefs.showLegends)
            {
                MapController.updateLegend(Prefs.layer);
            }
        }
        else
        {
            view.setBackgroundResource(R.drawable.container_blue_trans);
            // An empty key means no layer. onCreate and the opacity handlers check for it before
            // restoring or redrawing overlays.
            Prefs.layer = "";
            MapController.hideLegends();
            MapController.clearTileOverlays();
            MapController.stopTimestampTimer();
        }

        // Runs in both branches and deselects every other tile, so at most one stays selected.
        // Grid children that are not RelativeLayouts are skipped, and the clicked tile is skipped
        // by id.
        GridLayout grid = (GridLayout)findViewById(R.id.layers_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object childObj = grid.getChildAt(i);

            if (RelativeLayout.class.isInstance(childObj)) {
                RelativeLayout child = (RelativeLayout) childObj;

                ImageButton childBtn = (ImageButton) child.getChildAt(0);
                if (child.getId() != viewId && childBtn.isSelected()) {

                    childBtn.setSelected(false);
                    child.setBackgroundResource(R.drawable.container_blue_trans);

                }

            }
        }



    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. The one screen started here is settings, and its code
        // 99 closes this screen as well.
        if (resultCode == 99)
            finish();
    }

    /**
     * On sets tilt 80 and zoom 18, and off sets 0 and 14. Only MapController fields are written
     * here; this handler does not move the camera.
     */
    public void onAutoTiltMapClick(View view) {
        Prefs.autoTiltMap = (view.getId()==R.id.auto_tilt_on);
        if (Prefs.autoTiltMap)
        {
            MapController.tilt = 80;
            MapController.initialZoom = 18;
        }
        else
        {
            MapController.tilt = 0;
            MapController.initialZoom = 14;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_map_options);


        // The screen-view event is logged only when Config.isDebug is set.
        if (Config.isDebug) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MapOptionsActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        AdLoader.loadAds(this);

        // A null or empty key leaves every tile unhighlighted. An unknown key highlights the ENC
        // tile through the default case.
        if (Prefs.layer != null && !Prefs.layer.isEmpty())
        {
            int layerId = layerIdForKey(Prefs.layer);
            RelativeLayout layer = (RelativeLayout)findViewById(layerId);
            ImageButton btn = (ImageButton)layer.getChildAt(0);
            layer.setBackgroundResource(R.drawable.container_green);
            btn.setSelected(true);
        }
        // For each option, the radio button that matches the stored value is checked, so the
        // screen opens showing the saved state.
        RadioButton btn = (RadioButton) findViewById(mapTypeIdForType(Prefs.mapType));
        btn.setChecked(true);
        btn = (RadioButton)findViewById(Prefs.showLegends?R.id.show_legends_on:R.id.show_legends_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.showZoomControls?R.id.zoom_ctrl_on:R.id.zoom_ctrl_off);
        btn.setChecked(true);


        btn = (RadioButton)findViewById(Prefs.autoTiltMap?R.id.auto_tilt_on:R.id.auto_tilt_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.keepMapNorthUp?R.id.north_up_on:R.id.north_up_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.showDash?R.id.show_dash_on:R.id.show_dash_off);
        btn.setChecked(true);

        final SeekBar seekOpacity = (SeekBar)findViewById(R.id.seek_opacity);
        int opacityProgress = Prefs.layerOpacity;
        seekOpacity.setProgress(opacityProgress);
        final TextView opacityValue = (TextView)findViewById(R.id.opacity_value);
        opacityValue.setText(String.valueOf(opacityProgress) + "%");
        seekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress follows the latest bar position. minProgress is the lowest opacity that
            // gets stored.
            int progress = seekOpacity.getProgress();
            int minProgress = 25;
            @Override
            public void onProgressChanged(SeekBar seekBar, int mProgress, boolean fromUser) {
                progress = mProgress;
                opacityValue.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, values below 25 are raised to 25 and the bar snaps back. Example: a
                // drag to 10 stores 25. Overlays are redrawn only while a layer is active.
                Prefs.layerOpacity = progress<minProgress?minProgress:progress;
                seekOpacity.setProgress(Prefs.layerOpacity);
                if (Prefs.layer != null && !Prefs.layer.isEmpty())
                    MapController.addTileOverlays();
            }
        });

        btn = (RadioButton)findViewById(Prefs.wxobsEnabled ? R.id.wx_conditions_on : R.id.wx_conditions_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.showBuoys ? R.id.show_buoys_on : R.id.show_buoys_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.showObstructions?R.id.show_obstructions_on:R.id.show_obstructions_off);
        btn.setChecked(true);

        btn = (RadioButton)findViewById(Prefs.showBoats ? R.id.other_boats_on : R.id.other_boats_off);
        btn.setChecked(true);

    }

    /**
     * When turned on, boats are drawn now only if the camera zoom is at least 6. Below that,
     * nothing is drawn here. Turning off clears the markers.
     */
    public void onEnableBoatsClick(View view) {

        Prefs.showBoats = (view.getId() == R.id.other_boats_on);
        if (Prefs.showBoats)
        {
            //show it immediately if possible
            if (MapController.cameraPosition.zoom >= 6.0F)
                UserLocationManager.updateMarkers(MapController.cameraPosition.target.latitude,
                        MapController.cameraPosition.target.longitude,
                        true);
        }
        else
        {
            UserLocationManager.clearMarkers();
        }


    }

    /**
     * On shows the obs control in the main activity and asks for observations and alerts at the
     * camera target. Off hides both controls and drops the cached obs and alerts. The null checks
     * cover alert lists that were never created.
     */
    public void onEnableWxClick(View view) {
        Prefs.wxobsEnabled = (view.getId() == R.id.wx_conditions_on);
        if (Prefs.wxobsEnabled)
        {
            App.activity.findViewById(R.id.ctrl_obs).setVisibility(View.VISIBLE);
            WxObsManager.checkForObs(MapController.cameraPosition.target.latitude,
                    MapController.cameraPosition.target.longitude,
                    true);

            //do this if obs are enabled:
            WxAlertsManager.checkForAlerts(MapController.cameraPosition.target.latitude,
                    MapController.cameraPosition.target.longitude,
                    true);

        }
        else
        {
            App.activity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);

            App.activity.findViewById(R.id.ctrl_wx_alert).setVisibility(View.GONE);
            WxObsManager.currentObs = null;
            if (WxAlertsManager.alerts != null)
                WxAlertsManager.alerts.clear();
            if (WeatherAlerts.alerts != null)
                WeatherAlerts.alerts.clear();

        }
    }


    /**
     * The preference changes only when the clicked button ends up checked. setMapType is still
     * called every time with the current value.
     */
    public void onMapTypeClick(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.map_type_satellite:
                if (checked)
                    Prefs.mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case R.id.map_type_terrain:
                if (checked)
                    Prefs.mapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.map_type_hybrid:
                if (checked)
                    Prefs.mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                // Every other id, including the normal button, maps to the normal type. Only a
                // checked button changes the preference.
                if (checked)
                    Prefs.mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }

        MapController.googleMap.setMapType(Prefs.mapType);
    }

    public void onNorthUpClick(View view) {
        Prefs.keepMapNorthUp = (view.getId()==R.id.north_up_on);
    }

    /**
     * Tapping the opacity label resets opacity to 100, moves the bar to match, and redraws
     * overlays if a layer is active.
     */
    public void onOpacityValueClick(View view) {
        Prefs.layerOpacity = 100;
        final SeekBar opacity = (SeekBar)findViewById(R.id.seek_opacity);
        opacity.setProgress(Prefs.layerOpacity);
        if (Prefs.layer != null && !Prefs.layer.isEmpty())
            MapController.addTileOverlays();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves every Prefs change made by the handlers whenever this screen leaves the
        // foreground.
        Prefs.save();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For ad-free subscribers, the ad container is emptied and hidden on each resume, which
        // removes ads loaded in onCreate. The null check covers layouts without a container.
        if (Prefs.subscribedAdFree) {
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }

    }

    public void onSettingsClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Uses the same rule as boats: markers are drawn at once only at zoom 6 or more, and turning
     * off clears them.
     */
    public void onShowBuoysClick(View view) {
        Prefs.showBuoys = (view.getId() == R.id.show_buoys_on);

        if (Prefs.showBuoys)
        {
            //show it immediately if possible
            if (MapController.cameraPosition.zoom >= 6.0F)
                BuoyManager.updateMarkers(MapController.cameraPosition.target.latitude,
                        MapController.cameraPosition.target.longitude,
                        true);
        }
        else
        {
            BuoyManager.clearMarkers();
        }


    }

    /**
     * Turning on shows the legend panel and updates it for the current key, which is "" when no
     * layer is active.
     */
    public void onShowLegendsClick(View view) {

        Prefs.showLegends = (view.getId()==R.id.show_legends_on);
        if (Prefs.showLegends)
        {
            MapController.showLegends();
            MapController.updateLegend(Prefs.layer);
        }
        else
        {
            MapController.hideLegends();
        }


    }

    /**
     * Uses the same zoom-6 rule as buoys and boats.
     */
    public void onShowObstructionsClick(View view) {
        Prefs.showObstructions = (view.getId() == R.id.show_obstructions_on);
        if (Prefs.showObstructions)
        {
            //show it immediately if possible
            if (MapController.cameraPosition.zoom >= 6.0F)
                ObstructionManager.updateMarkers(MapController.cameraPosition.target.latitude,
                        MapController.cameraPosition.target.longitude,
                        true);
        }
        else
        {
            ObstructionManager.clearMarkers();
        }


    }

    /**
     * Sets the visibility of the zoom controls in the main activity, not in this screen.
     */
    public void onShowZoomControlClick(View view) {

        Prefs.showZoomControls = (view.getId()==R.id.zoom_ctrl_on);
        App.activity.findViewById(R.id.zoom_controls).setVisibility(Prefs.showZoomControls?View.VISIBLE:View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows or hides the dashboard through MapController at once.
     */
    public void onToggleDashClick(View view) {
        Prefs.showDash = (view.getId()==R.id.show_dash_on);

        if (Prefs.showDash)
        {
            MapController.showDashboard();
        }
        else
        {
            MapController.hideDashboard();
        }

    }
}
