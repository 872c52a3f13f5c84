/*
 * Covers MainActivity's start: the config read from the server, the permission request path, the
 * end-user agreement, the no-network and GPS dialogs and the rate-app prompt. Tests that check
 * something lasts across starts call restart, which keeps only stored preferences, so whatever is
 * written there is what makes the second start differ.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StartupTest extends RunningApp {

    @Test
    public void startLoadsServerConfigAndPlacesTheUserMarker() {
        MainActivity activity = startMain();
        // These values come from the server's config, loaded during startMain.
        assertEquals("marine.example", Config.serverDomain);
        assertArrayEquals(server.key, Config.aesKey);
        assertArrayEquals(server.iv, Config.aesIv);
        assertEquals(5000, Config.alertMinMoveMeters);
        assertEquals(100, Config.submitMinDistanceMeters);
        assertNull(activity.findViewById(R.id.loading));
        assertTrue(map().markers.contains(MapController.userMarker));
        assertEquals("loc", MapController.userMarker.getTitle());
    }

    @Test
    public void askedPermissionsLetTheMapInitialiseOnceGranted() {
        // Undoes the grant from prepareDevice, so the activity has to ask for the permissions
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(App.REQUIRED_PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // App.activity is not set while the permissions are missing.
        assertNull(App.activity);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(App.REQUIRED_PERMISSIONS, asked);

        // The system's answer: denied with "never ask again" picked, then denied while it may still ask.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result intent takes the form the platform uses for a permission request, with the
        // names and the results as extras.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied);
        Object request = shadowOf(activity).getLastRequestedPermission();
        // Without rationale, which is the "never ask again" case, the app asks nothing more, so
        // the last request is still the same object.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // Once a rationale may be shown, the same denial makes the app ask again, so a new request
        // appears.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // A granted result lets the map initialise without restarting the activity.
        activity.onRequestPermissionsResult(1, asked, granted);
        idleUntil("map initialised", () -> MapController.googleMap != null && activity.findViewById(R.id.loading) == null);
    }

    @Test
    public void agreementIsShownUntilAccepted() throws Exception {
        MainActivity activity = startMain();
        View accept = activity.findViewById(R.id.agreement_accept);
        assertNotNull(accept);
        tap(accept);
        // Accepting removes the agreement view from the layout.
        assertNull(activity.findViewById(R.id.agreement_accept));

        activity = restart();
        // Acceptance is kept in stored preferences, so after a restart the agreement is not shown.
        assertNull(activity.findViewById(R.id.agreement_accept));
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network Connection", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void gpsPromptIsShownOnce() throws Exception {
        gps(false);
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable GPS Locating", shadowOf(dialog).getTitle().toString());
        // The prompt is recorded as shown, and that record survives the restart.
        assertTrue(Prefs.isGpsPrompted);

        // Reset so that any dialog shown after the restart would be found.
        ShadowAlertDialog.reset();
        restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateAppPromptFollowsEachChoice() throws Exception {
        // A due time one second in the past makes the prompt show at start; commit writes it
        // before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("s_showRateAppAtMs", new Date().getTime() - 1000).commit();
        MainActivity activity = startMain();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RateAppFragment);

        // OK opens the store page and clears the due time.
        tap(activity.findViewById(R.id.btn_rate_app_ok));
        assertNull(Prefs.showRateAppAt);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.velnovel.nauticalnav", market.getDataString());

        // Taken before the taps; the later checks allow 60 s of drift.
        long weekFromNow = new Date().getTime() + TimeUnit.DAYS.toMillis(7);
        // Puts the prompt back before each choice; idle lets the fragment transaction run.
        App.replaceFragment(new RateAppFragment(), R.id.fragment_container);
        idle();
        // Never also clears the due time.
        tap(activity.findViewById(R.id.btn_rate_app_never));
        assertNull(Prefs.showRateAppAt);

        Prefs.showRateAppAt = new Date();
        App.replaceFragment(new RateAppFragment(), R.id.fragment_container);
        idle();
        // Later moves the due time a week ahead.
        tap(activity.findViewById(R.id.btn_rate_app_later));
        assertTrue(Math.abs(Prefs.showRateAppAt.getTime() - weekFromNow) < 60000);

        Prefs.showRateAppAt = new Date();
        App.replaceFragment(new RateAppFragment(), R.id.fragment_container);
        idle();
        View close = activity.findViewById(R.id.btn_rate_app_close);
        // Closing acts like later and removes the prompt.
        tap(close);
        assertTrue(Math.abs(Prefs.showRateAppAt.getTime() - weekFromNow) < 60000);
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RateAppFragment);
    }
}
