/*
 * Drives the main screen of a running app to check how location and compass input reach the UI. A
 * fix moves the user marker and fills the dashboard, and with follow mode on it also recenters and
 * turns the camera. Sensor events set the heading text. The map buttons locate, zoom, follow, show
 * legends and close a detail panel. The fix, tap, gps and map helpers come from RunningApp, and
 * each test begins with startMain.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends RunningApp {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsFixMovesTheUserMarkerAndFillsTheDashboard() {
        MainActivity activity = startMain();
        // The expected SOG of 9.7 kn equals 5 m/s in knots (5 × 1.944 ≈ 9.72). BRG shows the fix's
        // 90.
        fix(41.5, -70.75, 5f, 90f);
        assertEquals(41.5, MapController.userMarker.getPosition().latitude, 1e-5);
        assertEquals(-70.75, MapController.userMarker.getPosition().longitude, 1e-5);
        // The position line is two formatDms values, with hemisphere letters added from the signs:
        // -70.75 becomes W.
        assertEquals("41° 30' 0\" N, 70° 45' 0\" W (8m)", text(activity, R.id.dash_current_position));
        assertEquals("SOG: 9.7 kn", text(activity, R.id.dash_cog));
        assertEquals("BRG: 90°", text(activity, R.id.dash_bearing));

        // With follow mode on, the next fix must move the camera target to the fix and turn the
        // camera to the fix's 45° bearing.
        Prefs.followMe = true;
        fix(41.6, -70.5, 5f, 45f);
        CameraPosition camera = map().getCameraPosition();
        assertEquals(41.6, camera.target.latitude, 1e-5);
        assertEquals(45f, camera.bearing, 0f);
    }

    @Test
    public void compassReadingsSetTheHeadingText() {
        // Both sensors are added to the shadow manager before startMain, so they exist when the
        // main screen asks for them.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MainActivity activity = startMain();

        SensorEvent gravity = SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.81f, 0f}).build();
        SensorEvent field = SensorEventBuilder.newBuilder(magnetometer, new float[]{20f, 0f, -40f}).build();
        shadowOf(sensors).sendSensorEventToListeners(gravity);
        shadowOf(sensors).sendSensorEventToListeners(field);
        // The assertion checks only the format, so the exact angle produced by these readings does
        // not matter.
        assertTrue(text(activity, R.id.dash_heading_text).matches("HDG: \\d+°"));
    }

    @Test
    public void mapButtonsLocateZoomFollowAndToggle() {
        MainActivity activity = startMain();
        // Clearing both flags puts the first tap on the not-yet-located path, which only shows the
        // "Locating position..." toast.
        MapController.locationStarted = false;
        MapController.initialFixDone = false;
        activity.onLocateMeClick(null);
        assertEquals("Locating position...", ShadowToast.getTextOfLatestToast());

        // Once a fix exists, locate centers the camera on it at zoom 11 or closer.
        fix(41.5, -70.6, 2f, 30f);
        activity.onLocateMeClick(null);
        assertEquals(41.5, map().getCameraPosition().target.latitude, 1e-5);
        assertTrue(map().getCameraPosition().zoom >= 11);

        float zoom = map().getCameraPosition().zoom;
        // Zoom in and zoom out each change the camera zoom by exactly one level, so the round trip
        // ends at the starting zoom.
        activity.onZoomInClick(null);
        assertEquals(zoom + 1, map().getCameraPosition().zoom, 0f);
        activity.onZoomOutClick(null);
        assertEquals(zoom, map().getCameraPosition().zoom, 0f);

        RelativeLayout follow = activity.findViewById(R.id.ctrl_follow);
        // The tap goes to the container. Following turns on, the child button shows as selected
        // and zoom jumps to MapController.initialZoom. A second tap turns following off with a
        // toast.
        tap(follow);
        assertTrue(((ImageButton) follow.getChildAt(0)).isSelected());
        assertTrue(Prefs.followMe);
        assertEquals(MapController.initialZoom, map().getCameraPosition().zoom, 0f);
        tap(follow);
        assertFalse(Prefs.followMe);
        assertEquals("Travel mode is now OFF", ShadowToast.getTextOfLatestToast());

        // With GPS off, a tap on follow leaves following off and opens the enable-GPS dialog
        // instead.
        gps(false);
        tap(follow);
        assertFalse(Prefs.followMe);
        assertEquals("Enable GPS Locating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        View legends = activity.findViewById(R.id.legends);
        int before = legends.getVisibility();
        tap(activity.findViewById(R.id.btn_legend));
        // Only a change is checked, so the legend toggle passes from either starting visibility.
        assertTrue(legends.getVisibility() != before);

        Obstruction wreck = new Obstruction();
        wreck.latitude = 41.5;
        wreck.longitude = -70.6;
        App.replaceFragment(ObstructionDetailFragment.newInstance(wreck), R.id.fragment_container);
        // idle lets the pending fragment work run, so the panel's close button exists before it is
        // tapped. Closing must leave the container empty.
        idle();
        tap(activity.findViewById(R.id.btn_close));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
