/*
 * Runs the main screen under Robolectric, gives it a location fix and moves the map camera, then
 * checks the observation button and the alerts control against what the app loads for each
 * position. Far out at sea (30, -60) there is neither an observation nor an alert, which exercises
 * the empty states: a none icon with a toast, and a hidden alert control.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeatherTest extends RunningApp {

    /**
     * The camera goes to zoom 9. idle() then runs work posted to the main looper, such as the
     * map's camera-idle callback, so the app can react to the new position.
     */
    private static void moveCamera(double lat, double lng) {
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), 9, 0, 0)));
        idle();
    }

    /**
     * Compares the drawable resource id that the background was made from.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void observationButtonShowsIconAndTemperatureAndOpensDetails() {
        MainActivity activity = startMain();
        fix(LAT, LNG, 0, 0);
        // The observation arrives asynchronously, so the test waits for it before reading the
        // button.
        idleUntil("observation", () -> WxObsManager.currentObs != null);
        assertEquals("45°F", ((TextView) activity.findViewById(R.id.lbl_obs)).getText().toString());
        assertEquals(R.drawable.wx_rain, background(activity.findViewById(R.id.btn_obs)));

        tap(activity.findViewById(R.id.btn_obs));
        Fragment details = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        View view = details.getView();
        assertEquals("Light Rain Showers", ((TextView) view.findViewById(R.id.obs_weather_text)).getText().toString());
        // Feels-like shows 40 °F, while the button shows the 45 °F temperature.
        assertEquals("40°F", ((TextView) view.findViewById(R.id.obs_feels_like)).getText().toString());
        // A direction of 240° is written as the compass point WSW plus the degrees, with speed in
        // knots.
        assertEquals("WSW (240°) at 10 kn", ((TextView) view.findViewById(R.id.obs_wind)).getText().toString());
        assertEquals("17 kn", ((TextView) view.findViewById(R.id.obs_wind_gust)).getText().toString());
        // Only the station id is checked, inside the reported-by text.
        assertTrue(((TextView) view.findViewById(R.id.lbl_reportedBy)).getText().toString().contains(" by KFMH\n"));
        tap(view.findViewById(R.id.btn_close));

        moveCamera(30, -60);
        // Also waits for obsLock to return to 0, so the button is checked only after loading has
        // settled.
        idleUntil("no observation far out at sea", () -> WxObsManager.currentObs == null && WxObsManager.obsLock.get() == 0);
        assertEquals(R.drawable.wx_none, background(activity.findViewById(R.id.btn_obs)));
        // With no observation, a tap shows this toast instead of the details.
        tap(activity.findViewById(R.id.btn_obs));
        assertEquals("Weather Station data is currently unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertsShowAndOpenTheirDetails() {
        MainActivity activity = startMain();
        fix(LAT, LNG, 0, 0);
        View alertControl = activity.findViewById(R.id.ctrl_wx_alert);
        // Two alerts cover the start position.
        idleUntil("two alerts", () -> WxAlertsManager.alerts != null && WxAlertsManager.alerts.size() == 2);
        assertEquals(View.VISIBLE, alertControl.getVisibility());

        tap(alertControl);
        // The control starts the alert list by intent. Robolectric does not launch it, so the test
        // builds that activity from the intent.
        Intent list = shadowOf(activity).getNextStartedActivity();
        WxAlertActivity alertList = Robolectric.buildActivity(WxAlertActivity.class, list).setup().get();
        ListView rows = alertList.findViewById(R.id.alert_list);
        // Makes the ListView create its rows, so getChildAt returns them.
        shadowOf(rows).populateItems();
        View warning = rows.getChildAt(0), advisory = rows.getChildAt(1);
        assertEquals("Gale Warning", ((TextView) warning.findViewById(R.id.alert_type)).getText().toString());
        // The header colour marks severity: red for the warning, blue for the advisory and yellow
        // for the watch below.
        assertEquals(R.drawable.container_red, background(warning));
        assertEquals(R.drawable.container_blue, background(advisory));

        shadowOf(rows).performItemClick(0);
        Intent detail = shadowOf(alertList).getNextStartedActivity();
        WxAlertDetailActivity warningDetail = Robolectric.buildActivity(WxAlertDetailActivity.class, detail).setup().get();
        assertEquals("Gale Warning issued for coastal waters", ((TextView) warningDetail.findViewById(R.id.alert_title)).getText().toString());
        // The bulletin keeps its paragraph break.
        assertEquals("Winds 25 to 35 kt.\n\n* WHAT...West winds with gusts to 40 kt.", ((TextView) warningDetail.findViewById(R.id.alert_bulletin)).getText().toString());
        assertEquals(R.drawable.container_red, background(warningDetail.findViewById(R.id.alert_header)));

        moveCamera(42.35, -70.6);
        idleUntil("one alert", () -> WxAlertsManager.alerts != null && WxAlertsManager.alerts.size() == 1);
        // With a single alert the control opens its detail directly and skips the list.
        tap(alertControl);
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(WxAlertDetailActivity.class.getName(), single.getComponent().getClassName());
        WxAlertDetailActivity watch = Robolectric.buildActivity(WxAlertDetailActivity.class, single).setup().get();
        assertEquals("Storm Watch", ((TextView) watch.findViewById(R.id.alert_type)).getText().toString());
        assertEquals(R.drawable.container_yellow, background(watch.findViewById(R.id.alert_header)));

        moveCamera(30, -60);
        // Waits for an empty list rather than null, so a finished load is seen; the control is
        // then hidden.
        idleUntil("no alerts", () -> WxAlertsManager.alerts != null && WxAlertsManager.alerts.isEmpty());
        assertEquals(View.GONE, alertControl.getVisibility());
    }
}
