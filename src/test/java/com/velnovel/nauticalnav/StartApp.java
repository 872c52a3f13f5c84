/*
 * Runs as a JUnit test with native graphics, so the decor view can really be drawn into a bitmap.
 * Position comes from the lat and lng system properties or the class defaults. The agreement is
 * accepted when it is shown. After the fix, the test waits for buoy or wrk markers, then idles
 * another 1.5 s before taking the screenshot and printing the screen.
 */
package com.velnovel.nauticalnav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test: `mvn test -Dtest=StartApp [-Dlat=.. -Dlng=..]` starts MainActivity
 * as a phone would, gives it one GPS fix, saves a screenshot to target/start-screen.png and prints
 * what the main screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RunningApp {

    @Test
    public void start() throws Exception {
        // parseDouble throws when the property is not a number.
        double lat = Double.parseDouble(System.getProperty("lat", String.valueOf(LAT)));
        double lng = Double.parseDouble(System.getProperty("lng", String.valueOf(LNG)));
        MainActivity activity = startMain();
        System.out.println("Map initialised; server config loaded (server host " + Config.serverDomain + ")");

        View accept = activity.findViewById(R.id.agreement_accept);
        // Null once acceptance is already stored, as StartupTest shows after a restart.
        if (accept != null) {
            tap(accept);
            System.out.println("Accepted the end user agreement");
        }

        fix(lat, lng, 4.2f, 75f);
        // Either marker kind arriving ends the wait.
        idleUntil("markers from the server", () -> !markers("buoy").isEmpty() || !markers("wrk").isEmpty());
        // Let the other requests the settled camera started come back too.
        long until = System.currentTimeMillis() + 1500;
        // A fixed 1.5 s window with no condition, running the looper every 20 ms.
        while (System.currentTimeMillis() < until) {
            idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws unless the decor view has been laid out to a nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Dashboard:");
        // Each id must be a TextView, or the cast fails.
        for (int id : new int[]{R.id.dash_current_position, R.id.dash_cog, R.id.dash_bearing, R.id.dash_heading_text, R.id.lbl_obs}) {
            System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("Weather alerts control: " + (activity.findViewById(R.id.ctrl_wx_alert).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Map markers:");
        for (Marker marker : map().markers) {
            // The title is padded to 8 characters and coordinates are printed with 5 decimals.
            System.out.printf("  %-8s %.5f, %.5f%n", marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude);
        }
        System.out.println("Tile overlays: " + map().tileOverlays.size() + " for layer " + Prefs.layer);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
