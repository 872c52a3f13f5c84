/*
 * Each test calls a manager's static update method directly and compares Date references:
 * assertSame means the call was skipped, assertNotSame means it set a new time and so ran. The
 * in-progress counters must be back at zero after every run, including runs that fail and runs
 * made before the map exists.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Date;

/** A refresh is skipped while the last one is recent and near, unless it is forced. */
public class ThrottleTest extends RunningApp {

    @Test
    public void markerManagersSkipRecentNearbyRefreshes() {
        startMain();
        fix(LAT, LNG, 0, 0);
        // The first refresh after the fix sets the time used as the baseline.
        idleUntil("first refresh", () -> BuoyManager.lastUpdateTime != null && BuoyManager.updateInProgress.get() == 0);
        Date first = BuoyManager.lastUpdateTime;

        // 0.001 degrees of latitude is about 111 m, and right after a refresh that is skipped.
        BuoyManager.updateMarkers(LAT + 0.001, LNG, false);
        assertSame(first, BuoyManager.lastUpdateTime);

        // 0.01 degrees, about 1.1 km, is far enough to refresh.
        BuoyManager.updateMarkers(LAT + 0.01, LNG, false);
        assertNotSame(first, BuoyManager.lastUpdateTime);
        idleUntil("second refresh", () -> BuoyManager.updateInProgress.get() == 0);

        Date second = BuoyManager.lastUpdateTime;
        // A forced call runs even at the same place straight after a refresh.
        BuoyManager.updateMarkers(LAT + 0.01, LNG, true);
        assertNotSame(second, BuoyManager.lastUpdateTime);
    }

    @Test
    public void refreshesBeforeTheMapHasBoundsLeaveNoLockBehind() {
        // There is no startMain here, so no map exists; forced calls must still leave the counters
        // at zero.
        BuoyManager.updateMarkers(LAT, LNG, true);
        UserLocationManager.updateMarkers(LAT, LNG, true);
        assertEquals(0, BuoyManager.updateInProgress.get());
        assertEquals(0, UserLocationManager.updateInProgress.get());
    }

    @Test
    public void aFetchThatFailsLeavesNoLockBehind() {
        startMain();
        fix(LAT, LNG, 0, 0);
        idleUntil("boats shown", () -> noneInFlight() && !markers("uloc").isEmpty());
        int boats = markers("uloc").size();
        String host = Config.serverDomain;
        // Points every fetch at a port where it fails; the host is restored before the assertion.
        Config.serverDomain = "marine.example:1";
        BuoyManager.updateMarkers(LAT, LNG, true);
        UserLocationManager.updateMarkers(LAT, LNG, true);
        ObstructionManager.updateMarkers(LAT, LNG, true);
        WxAlertsManager.checkForAlerts(LAT, LNG, true);
        WxObsManager.checkForObs(LAT, LNG, true);
        idleUntil("failed fetches end", ThrottleTest::noneInFlight);
        Config.serverDomain = host;
        // Failed fetches keep the boats already shown.
        assertEquals(boats, markers("uloc").size());
    }

    /**
     * Each manager keeps its own counter under its own name; all must be zero.
     */
    private static boolean noneInFlight() {
        return BuoyManager.updateInProgress.get() == 0 && UserLocationManager.updateInProgress.get() == 0
                && ObstructionManager.updateGuard.get() == 0 && WxAlertsManager.checkRunning.get() == 0
                && WxObsManager.obsLock.get() == 0;
    }

    @Test
    public void weatherChecksUseTheirOwnWindows() {
        startMain();
        fix(LAT, LNG, 0, 0);
        idleUntil("weather checked", () -> WxAlertsManager.lastCheckTime != null && WxAlertsManager.checkRunning.get() == 0
                && WxObsManager.lastObsTime != null && WxObsManager.obsLock.get() == 0);
        Date alerts = WxAlertsManager.lastCheckTime, obs = WxObsManager.lastObsTime;

        // 2 km is past the observations' 500 m but inside the alerts' 5000 m from the server's config.
        WxAlertsManager.checkForAlerts(LAT + 0.018, LNG, false);
        WxObsManager.checkForObs(LAT + 0.018, LNG, false);
        assertSame(alerts, WxAlertsManager.lastCheckTime);
        assertNotSame(obs, WxObsManager.lastObsTime);

        // Set one second past the refresh window, so age alone triggers a check at the same place.
        WxAlertsManager.lastCheckTime = new Date(new Date().getTime() - (Config.alertRefreshSeconds + 1) * 1000L);
        alerts = WxAlertsManager.lastCheckTime;
        WxAlertsManager.checkForAlerts(LAT, LNG, false);
        assertNotSame(alerts, WxAlertsManager.lastCheckTime);
    }

    @Test
    public void sharedPositionIsSubmittedAtMostOncePerIntervalNearby() {
        startMain();
        fix(LAT, LNG, 0, 0);
        // The first submit is forced; the row key is set once the server has answered.
        UserLocationManager.submitUserLocation(true);
        idleUntil("submitted", () -> UserLocationManager.submitInProgress.get() == 0 && !Prefs.userLocRowKey.isEmpty());
        Date first = UserLocationManager.lastSubmitTime;

        // Unforced, at the same place, right after a submit, so it is skipped.
        UserLocationManager.submitUserLocation(false);
        assertSame(first, UserLocationManager.lastSubmitTime);
        // Forcing it submits anyway.
        UserLocationManager.submitUserLocation(true);
        assertNotSame(first, UserLocationManager.lastSubmitTime);
    }
}
