/*
 * Base class for the Robolectric tests. Before each test it starts the DataServer and sends the
 * app's AsyncTasks to a single-thread executor owned by the test. It then resets the app's static
 * fields to their first recorded values, grants the required permissions and turns GPS on.
 * Subclasses launch MainActivity with startMain, drive it with fix, tap and idle, and read the map
 * through map and markers. After each test the map timers stop and the executor is drained, so no
 * request outlives its test. restart repeats the teardown and the per-test setup in that order
 * before launching again.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velnovel.nauticalnav.server.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would: permissions granted, network up, GPS on, and every https request
 * answered by the data server stand-in. The app keeps its state in statics, so each test starts
 * from the values they had before the first test touched them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * Default position for the helpers' fixes; StartApp falls back to it when no lat or lng
     * property is given.
     */
    static final double LAT = 41.52, LNG = -70.67;
    /**
     * Filled on the first restoreStatics call that finds it empty, then reused by every later test
     * of every subclass; it holds copies, so the app changing its live collections leaves the
     * record untouched.
     */
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    /**
     * A new server per test; subclasses read its boats, key and iv to check what the app sent or
     * received.
     */
    protected DataServer server;
    /**
     * Set by startMain, or directly by a test, so restart can take that same activity through
     * pause, stop and destroy.
     */
    protected ActivityController<MainActivity> controller;
    private ExecutorService background;

    @Before
    public void prepareDevice() throws Exception {
        server = DataServer.start();
        runRequestsInBackground();
        // Runs before any activity exists, so MainActivity starts from the recorded values rather
        // than whatever the previous test left behind.
        restoreStatics();
        Application app = RuntimeEnvironment.getApplication();
        // With the permissions already granted, startup goes straight to the map; StartupTest
        // denies them again to cover the request path.
        shadowOf(app).grantPermissions(App.REQUIRED_PERMISSIONS);
        gps(true);
    }

    /** The app's AsyncTasks run on an executor of this test's own, which stopTimers drains. */
    private void runRequestsInBackground() {
        // A fresh executor is needed each time because stopTimers shuts the previous one down, and
        // a shut-down executor accepts no new tasks.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Stops the app's timers and lets its requests finish, so none reaches the next test. */
    @After
    public void stopTimers() throws Exception {
        MapController.stopInitMapTimer();
        MapController.stopTimestampTimer();
        // Clears any handler the app installed during the test so it does not catch errors raised
        // in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // shutdown lets queued requests finish but takes no new ones; the 30 s wait result is not
        // checked, so a task still running after that is left running.
        background.shutdown();
        background.awaitTermination(30, TimeUnit.SECONDS);
    }

    /**
     * Only the GPS provider follows the argument; the network provider is turned on in both cases,
     * so gps(false) models a phone that locates by network only.
     */
    static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Starts MainActivity and waits until the map is initialised from the server's config. */
    MainActivity startMain() {
        // setup takes the activity through create, start, resume and visible in a single call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared here as well as in stopTimers, so a handler installed while the activity starts
        // does not stay in place while the test runs.
        Thread.setDefaultUncaughtExceptionHandler(null);
        MainActivity activity = controller.get();
        // All three must hold: the map and the user marker exist and the loading view is no longer
        // found in the layout.
        idleUntil("map initialised", () -> MapController.googleMap != null && MapController.userMarker != null
                && activity.findViewById(R.id.loading) == null);
        return activity;
    }

    /** Closes the app and starts it again as a new process would: only stored preferences remain. */
    MainActivity restart() throws Exception {
        // Server, permissions, GPS state and stored preferences carry over; stopTimers must come
        // before runRequestsInBackground, since it shuts down the executor that the new one
        // replaces.
        controller.pause().stop().destroy();
        stopTimers();
        runRequestsInBackground();
        restoreStatics();
        return startMain();
    }

    /** A GPS fix, delivered as the device would. */
    static void fix(double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Accuracy of 8 metres.
        location.setAccuracy(8);
        // Both the wall-clock time and the elapsed-realtime clock are set, so the fix looks
        // current to code that checks either one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Goes through App.activity, so a fix can only be given once the main activity has started
        // and set it.
        LocationManager lm = (LocationManager) App.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Idling runs the location callbacks posted to the main looper before fix returns.
        idle();
    }

    static void idle() {
        // Runs the tasks now due on the paused main looper; work on the background executor is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for at most 20 seconds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        // 20 seconds in nanoseconds; nanoTime is unaffected by changes to the wall clock.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle();
            // The condition is checked after each idle so results that background tasks posted
            // have been handled first.
            if (condition.getAsBoolean()) return;
            try {
                // The short sleep gives the background executor time to finish a request and post
                // its result.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to fail.
                break;
            }
        }
        fail("timed out waiting for: " + what);
    }

    static GoogleMap map() {
        return MapController.googleMap;
    }

    /**
     * Exact title match against the map's markers collection; returns an empty list when none
     * match, and needs the map to exist.
     */
    static List<Marker> markers(String title) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map().markers) {
            if (title.equals(marker.getTitle())) found.add(marker);
        }
        return found;
    }

    static void tap(View view) {
        // performClick returns false when the view has no click listener, which fails the test
        // instead of tapping nothing.
        if (!view.performClick()) fail("nothing handles a tap on " + view);
        idle();
    }

    /**
     * On the first call it records every static field of the top-level app classes and two library
     * classes; on every call it writes copies of that record back.
     */
    void restoreStatics() throws Exception {
        if (initialStatics.isEmpty()) {
            // Resolved against the working directory, so tests must run from the module root after
            // the main classes are compiled.
            String[] names = new File("target/classes/com/velnovel/nauticalnav").list();
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                // Skips nested and anonymous classes, whose names contain $, and the generated R
                // classes.
                if (name.endsWith(".class") && !name.contains("$") && !name.startsWith("R.")) {
                    classes.add(Class.forName("com.velnovel.nauticalnav." + name.replace(".class", "")));
                }
            }
            // Classes outside this package are added by name so their statics are reset too.
            classes.add(app.logging.AppLogger.class);
            classes.add(com.android.billingclient.api.BillingClient.class);
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    // Final fields are recorded as well, so their contents can be reset in place
                    // below.
                    if (Modifier.isStatic(f.getModifiers()) && !f.isEnumConstant() && !f.isSynthetic()) {
                        // Lets private fields be read and written.
                        f.setAccessible(true);
                        initialStatics.put(f, copy(f.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            Field f = e.getKey();
            // The live value matters only for final fields, whose object cannot be replaced:
            // collections are cleared and refilled, an AtomicReference gets a copy of its recorded
            // value, and any other final field, such as a final AtomicInteger, is left as it is.
            Object now = f.get(null);
            if (!Modifier.isFinal(f.getModifiers())) {
                f.set(null, copy(e.getValue()));
            } else if (now instanceof Collection) {
                ((Collection<Object>) now).clear();
                ((Collection<Object>) now).addAll((Collection<?>) e.getValue());
            } else if (now instanceof AtomicReference) {
                ((AtomicReference<Object>) now).set(copy(((AtomicReference<?>) e.getValue()).get()));
            }
        }
    }

    /**
     * Shallow copy: collections and maps are rebuilt through their class's public no-arg
     * constructor, so elements are shared and a class without such a constructor throws; atomics
     * get new instances; null, arrays and every other value come back unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) throws Exception {
        if (value instanceof AtomicInteger) return new AtomicInteger(((AtomicInteger) value).get());
        // The referenced value is copied by the same rules, so a reference to a list yields a new
        // list.
        if (value instanceof AtomicReference) return new AtomicReference<>(copy(((AtomicReference<?>) value).get()));
        if (value instanceof Collection || value instanceof Map) {
            Object fresh = value.getClass().getConstructor().newInstance();
            if (fresh instanceof Map) ((Map) fresh).putAll((Map) value);
            else ((Collection) fresh).addAll((Collection) value);
            return fresh;
        }
        return value;
    }
}
