/*
 * Checks SettingsActivity while MainActivity runs beside it. The first test goes through units,
 * boat name, GPS, the web links and the About screen, then checks that result code 99 makes About,
 * Settings and MapOptionsActivity each finish. The second turns location sharing on and checks the
 * record the server stores and the user marker. It then checks that a submit which fails keeps the
 * stored id and row key. Last, a forced refresh leaves the own boat out of the other boats.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsTest extends RunningApp {

    /**
     * Built beside the running MainActivity, so changes made in settings can be checked on the
     * main screen's views.
     */
    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Tapping focuses the field first; the Enter key-down is what commits the name, as the
     * assertions after each call show.
     */
    private static void enterName(SettingsActivity settings, String name) {
        EditText field = settings.findViewById(R.id.et_tagName);
        tap(field);
        field.setText(name);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Pops the next started intent and returns the short class name for an explicit intent,
     * otherwise its data string.
     */
    private static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void settingsChangeUnitsNameGpsLinksAndReturn() {
        MainActivity main = startMain();
        // One chart layer must be present before units change, so the reload can be observed.
        idleUntil("chart layer", () -> map().tileOverlays.size() == 1);
        SettingsActivity settings = openSettings();

        // Depths in feet switch the chart layer to enc_feet and update the legend on the main
        // activity.
        tap(settings.findViewById(R.id.enc_metric_units_off));
        assertEquals("enc_feet", Prefs.layer);
        assertEquals("Depths in feet", ((TextView) main.findViewById(R.id.legend_text)).getText().toString());
        // The reload is done once there is again a single overlay and tileSourceNames has been
        // set.
        idleUntil("chart reloaded", () -> map().tileOverlays.size() == 1 && MapController.tileSourceNames != null);
        tap(settings.findViewById(R.id.metric_units_on));
        assertTrue(Prefs.useMetric);

        // The name is trimmed and inner runs of spaces are collapsed: "  Sea   Dog " is stored as
        // "Sea Dog".
        enterName(settings, "  Sea   Dog ");
        assertEquals("Sea Dog", Prefs.tagName);
        assertEquals("Boat name updated to: Sea Dog", ShadowToast.getTextOfLatestToast());
        // After a commit the clear button is hidden.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.btn_clear_tag_name).getVisibility());
        // A name of spaces only removes the name: it is stored as the empty string, with a
        // different toast.
        enterName(settings, "   ");
        assertEquals("", Prefs.tagName);
        assertEquals("Boat name removed.", ShadowToast.getTextOfLatestToast());
        EditText field = settings.findViewById(R.id.et_tagName);
        tap(field);
        field.setText("Draft");
        // The clear button empties the text of the draft; only the field is checked here, not the
        // stored name.
        tap(settings.findViewById(R.id.btn_clear_tag_name));
        assertEquals("", field.getText().toString());

        // Choosing GPS off opens the location-settings dialog; its negative button leaves the on
        // button checked.
        tap(settings.findViewById(R.id.gps_location_off));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Settings", shadowOf(dialog).getTitle().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(((RadioButton) settings.findViewById(R.id.gps_location_on)).isChecked());

        // Each link handler is called with a null view and starts an intent that carries a web
        // page as its data.
        settings.onContactClick(null);
        assertEquals("https://marinecharts.example/contact", started(settings));
        settings.onPrivacyClick(null);
        assertEquals("https://marinecharts.example/appprivacy", started(settings));
        settings.onTermsClick(null);
        assertEquals("https://marinecharts.example/appterms", started(settings));
        settings.onAboutClick(null);
        // Kept both to build AboutActivity and as the request that receiveResult answers.
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_copyright)).getText().toString()
                .endsWith(new SimpleDateFormat("yyyy").format(new Date())));
        tap(about.findViewById(R.id.settings_button));
        assertTrue(about.isFinishing());
        // About's settings button finishes it with result code 99.
        assertEquals(99, shadowOf(about).getResultCode());
        // Receiving 99 makes Settings finish with 99 as well, so the code passes back through each
        // screen that opened the next.
        shadowOf(settings).receiveResult(aboutIntent, 99, null);
        assertTrue(settings.isFinishing());
        assertEquals(99, shadowOf(settings).getResultCode());
        MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class).setup().get();
        tap(options.findViewById(R.id.btn_map_settings));
        // MapOptionsActivity likewise finishes when the screen it started returns 99.
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivity(), 99, null);
        assertTrue(options.isFinishing());
    }

    @Test
    public void sharingSendsTheEncryptedPositionAndLeavesTheOwnBoatOut() throws Exception {
        startMain();
        // A fix at the default position, moving at 3 m/s on bearing 120.
        fix(LAT, LNG, 3f, 120f);
        // Needs at least two other boats on the map before sharing, so the later refresh has a
        // count to compare against.
        idleUntil("other boats", () -> markers("uloc").size() >= 2);
        int others = markers("uloc").size();
        Prefs.tagName = "Blue Heron";
        SettingsActivity settings = openSettings();
        int boatsBefore = server.boats.size();

        tap(settings.findViewById(R.id.share_location_on));
        // The row key stays empty until the server has answered the submit.
        idleUntil("position stored by the server", () -> !Prefs.userLocRowKey.isEmpty());
        JSONObject stored = server.boats.get(Prefs.userLocRowKey);
        // Sharing adds exactly one record to the server.
        assertEquals(boatsBefore + 1, server.boats.size());
        assertEquals(LAT, stored.getDouble("lat"), 1e-5);
        assertEquals(LNG, stored.getDouble("lng"), 1e-5);
        assertEquals("Blue Heron", stored.getString("tagname"));
        // The stored timestamp must be within two minutes of now.
        assertTrue(Math.abs(stored.getLong("ts") - new Date().getTime()) < 120000);
        assertEquals(Prefs.userLocUniqueId, stored.getString("unique_id"));
        // Sharing retitles the user marker from "loc" to "myloc" and gives it the green pin.
        assertEquals("myloc", MapController.userMarker.getTitle());
        assertEquals(R.drawable.pin_user_loc_green, MapController.userMarker.options.icon.resourceId);

        // A submit that can't reach the server keeps the id and key.
        String id = Prefs.userLocUniqueId, key = Prefs.userLocRowKey, host = Config.serverDomain;
        // Points requests at a port where they fail; the host is restored before the assertions.
        Config.serverDomain = "marine.example:1";
        UserLocationManager.submitUserLocation(true);
        // The counter is back at zero once the attempt has ended, whether it succeeded or failed.
        idleUntil("submit failed", () -> UserLocationManager.submitInProgress.get() == 0);
        Config.serverDomain = host;
        assertEquals(id, Prefs.userLocUniqueId);
        assertEquals(key, Prefs.userLocRowKey);

        UserLocationManager.updateMarkers(LAT, LNG, true);
        idleUntil("boats refreshed", () -> UserLocationManager.updateInProgress.get() == 0);
        assertEquals(others, markers("uloc").size());
        // Each boat still shown lies more than 1e-4 degrees, latitude and longitude summed, from
        // the user, so the own shared record does not come back as another boat.
        for (Marker boat : markers("uloc")) {
            assertTrue(Math.abs(boat.getPosition().latitude - LAT) + Math.abs(boat.getPosition().longitude - LNG) > 1e-4);
        }
    }
}
