/*
 * Checks Prefs.load and Prefs.save against the default shared preferences of a bare Activity set
 * as App.activity. A first load picks the default layer from the stored unit choice, schedules the
 * rating prompt a week ahead and seeds the last location. A second test saves fields, runs
 * restoreStatics and a fresh activity, and expects each field back as saved.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PrefsTest extends RunningApp {

    @Test
    public void firstLoadAppliesTheDefaultLayerAndSchedulesTheRatingPrompt() {
        App.activity = Robolectric.buildActivity(Activity.class).create().get();
        // With s_useEncMetric false, the first load picks the feet chart "enc_feet".
        PreferenceManager.getDefaultSharedPreferences(App.activity).edit().putBoolean("s_useEncMetric", false).commit();
        Prefs.load();
        assertEquals("enc_feet", Prefs.layer);
        assertTrue(Prefs.defaultLayerApplied);
        long week = new Date().getTime() + TimeUnit.DAYS.toMillis(7);
        // The prompt date must be within one minute of now plus seven days.
        assertTrue(Math.abs(Prefs.showRateAppAt.getTime() - week) < 60000);
        assertEquals(Prefs.lastLat, MapController.lastLocation.getLatitude(), 0);
    }

    @Test
    public void savedSettingsComeBackAfterARestart() throws Exception {
        App.activity = Robolectric.buildActivity(Activity.class).create().get();
        Prefs.load();
        Prefs.layer = "wxradar";
        Prefs.layerOpacity = 40;
        Prefs.tagName = "Osprey";
        Prefs.lastLat = 41.25f;
        Prefs.followMe = true;
        // A null prompt date must stay null after reload rather than be scheduled again.
        Prefs.showRateAppAt = null;
        Prefs.route = "-70.5,41.2|-70.4,41.3";
        Prefs.save();

        restoreStatics();
        App.activity = Robolectric.buildActivity(Activity.class).create().get();
        Prefs.load();
        assertEquals("wxradar", Prefs.layer);
        // The saved layer is kept, so the default layer is not applied on this load.
        assertFalse(Prefs.defaultLayerApplied);
        assertEquals(40, Prefs.layerOpacity);
        assertEquals("Osprey", Prefs.tagName);
        // The saved latitude comes back through MapController.lastLocation as well as the field.
        assertEquals(41.25, MapController.lastLocation.getLatitude(), 0);
        assertTrue(Prefs.followMe);
        assertNull(Prefs.showRateAppAt);
        assertEquals("-70.5,41.2|-70.4,41.3", Prefs.route);
    }
}
