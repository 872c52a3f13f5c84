package com.velnovel.nauticalnav;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for handling user preferences.
 */
final public class Prefs {
    /**
     * A value to hide or show ads in the app.
     */
    public static boolean subscribedAdFree = true;

    /**
     * The selected map layer.
     */
    public static String layer = "";

    /**
     * If the default layer has been applied.
     */
    public static boolean defaultLayerApplied;

    /**
     * The base map type. Default is Normal.
     */
    public static int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * A value indicating if the map follows the user.
     */
    public static boolean followMe;

    /**
     * The last known latitude.
     */
    public static float lastLat = 40.0f;

    /**
     * The last known longitude.
     */
    public static float lastLng = -95.0f;

    /**
     * Show legends in the app.
     */
    public static boolean showLegends = true;

    /**
     * Show zoom controls in the app.
     */
    public static boolean showZoomControls = true;

    /**
     * Indicates if the user has been prompted to turn on GPS.
     */
    public static boolean isGpsPrompted = false;

    /**
     * Indicates if the user prefers to use metric measurements.
     */
    public static boolean useMetric = false;

    /**
     * Indicates if the user prefers to auto tilt the map.
     */
    public static boolean autoTiltMap = false;

    /**
     * Indicates if the user prefers to keep map north up.
     */
    public static boolean keepMapNorthUp = false;

    /**
     * The saved tag name.
     */
    public static String tagName = "";

    /**
     * Indicates if the user prefers to show the dash.
     */
    public static boolean showDash = true;

    /**
     * The layer opacity.
     */
    public static int layerOpacity = 100;

    /**
     * Indicates if weather observations are enabled.
     */
    public static boolean wxobsEnabled = true;

    /**
     * Indicates if the agreement is to be shown.
     */
    public static boolean showAgreement = true;

    /**
     * Indicates if the user prefers to show buoys.
     */
    public static boolean showBuoys = true;

    /**
     * Indicates if the user prefers to show obstructions.
     */
    public static boolean showObstructions = true;

    /**
     * The displayed route.
     */
    public static String route = "";

    /**
     * Indicates if other boats are to be shown.
     */
    public static boolean showBoats = true;

    /**
     * Indicates if the user's location is shared.
     */
    public static boolean shareLocation = false;

    /**
     * The unique id used for the user's location.
     */
    public static String userLocUniqueId = "";

    /**
     * The row key of the user's location.
     */
    public static String userLocRowKey = "";

    /**
     * When to show app review prompt.
     */
    public static Date showRateAppAt;

    /**
     * Use encmetric by default instead of enc feet.
     */
    public static boolean useEncMetric = true;

    /**
     * Load settings from local storage.
     */
    public static void load() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.activity);
        layer = settings.getString("s_layer", layer);
        mapType = settings.getInt("s_mapType", mapType);
        followMe = settings.getBoolean("s_followMe", followMe);
        lastLat = settings.getFloat("s_lastLat", lastLat);
        lastLng = settings.getFloat("s_lastLng", lastLng);
        showLegends = settings.getBoolean("s_showLegends", showLegends);
        showZoomControls = settings.getBoolean("s_showZoomControls", showZoomControls);
        isGpsPrompted = settings.getBoolean("s_isGpsPrompted", isGpsPrompted);
        useMetric = settings.getBoolean("s_useMetric", useMetric);
        autoTiltMap = settings.getBoolean("s_autoTiltMap", autoTiltMap);
        keepMapNorthUp = settings.getBoolean("s_keepMapNorthUp", keepMapNorthUp);
        tagName = settings.getString("s_tagName", tagName);
        showDash = settings.getBoolean("s_showDash", showDash);
        layerOpacity = settings.getInt("s_layerOpacity", layerOpacity);
        wxobsEnabled = settings.getBoolean("s_wxobsEnabled", wxobsEnabled);
        showAgreement = settings.getBoolean("s_showAgreement", showAgreement);
        showBuoys = settings.getBoolean("s_showBuoys", showBuoys);
        showObstructions = settings.getBoolean("s_showObstructions", showObstructions);
        route = settings.getString("s_route", route);
        showBoats = settings.getBoolean("s_showBoats", showBoats);
        shareLocation = settings.getBoolean("s_shareLocation", shareLocation);
        userLocUniqueId = settings.getString("s_userLocUniqueId", userLocUniqueId);
        userLocRowKey = settings.getString("s_userLocRowKey", userLocRowKey);
        useEncMetric = settings.getBoolean("s_useEncMetric", useEncMetric);
        subscribedAdFree = settings.getBoolean("s_subscribedAdFree", subscribedAdFree);
        long ms = settings.getLong("s_showRateAppAtMs", 0);
        if (ms == 0) {
            // nothing stored yet: schedule the review prompt 7 days from now
            Date date = new Date();
            date.setTime(date.getTime() + TimeUnit.DAYS.toMillis(7));
            showRateAppAt = date;
        } else if (ms > 0) {
            showRateAppAt = new Date(ms);
        }

        if (settings.getBoolean("default_layer", true)) {
            defaultLayerApplied = true;
            layer = useEncMetric? "enc" : "enc_feet";
            settings.edit().putBoolean("default_layer", false).commit();
        }

        Location lastLocation = new Location("");
        lastLocation.setLatitude(Prefs.lastLat);
        lastLocation.setLongitude(Prefs.lastLng);
        MapController.lastLocation = lastLocation;
    }

    /**
     * Save all settings to local storage.
     */
    public static void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.activity).edit();
        editor.putString("s_layer", layer);
        editor.putInt("s_mapType", mapType);
        editor.putBoolean("s_followMe", followMe);
        editor.putFloat("s_lastLat", lastLat);
        editor.putFloat("s_lastLng", lastLng);
        editor.putBoolean("s_showLegends", showLegends);
        editor.putBoolean("s_showZoomControls", showZoomControls);
        editor.putBoolean("s_isGpsPrompted", isGpsPrompted);
        editor.putBoolean("s_useMetric", useMetric);
        editor.putBoolean("s_autoTiltMap", autoTiltMap);
        editor.putBoolean("s_keepMapNorthUp", keepMapNorthUp);
        editor.putString("s_tagName", tagName);
        editor.putBoolean("s_showDash", showDash);
        editor.putInt("s_layerOpacity", layerOpacity);
        editor.putBoolean("s_wxobsEnabled", wxobsEnabled);
        editor.putBoolean("s_showBuoys", showBuoys);
        editor.putBoolean("s_showObstructions", showObstructions);
        editor.putString("s_route", route);
        editor.putBoolean("s_showBoats", showBoats);
        editor.putBoolean("s_shareLocation", shareLocation);
        editor.putString("s_userLocUniqueId", userLocUniqueId);
        editor.putString("s_userLocRowKey", userLocRowKey);
        editor.putBoolean("s_useEncMetric", useEncMetric);
        editor.putBoolean("s_subscribedAdFree", subscribedAdFree);
        editor.putLong("s_showRateAppAtMs", showRateAppAt == null ? -1 : showRateAppAt.getTime());
        editor.commit();
    }
}
