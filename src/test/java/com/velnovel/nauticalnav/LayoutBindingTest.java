/*
 * Reads layout XML as plain text from src/main/res/layout and pulls each android:onClick value
 * with a regex. It then uses reflection to require a public method of that name taking one View on
 * the screen class paired with the layout. The test lists each screen with the layouts it shows,
 * so a renamed handler, or a button whose handler is missing, fails here instead of when it is
 * tapped.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every android:onClick in a layout names a public method(View) of the screen that shows it. */
public class LayoutBindingTest {

    private static void assertHandlers(Class<?> screen, String... layouts) throws Exception {
        for (String layout : layouts) {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/layout", layout + ".xml")), "UTF-8");
            // The capture group matches word characters only, so an onClick value must be a plain
            // identifier to be checked.
            Matcher m = Pattern.compile("android:onClick=\"(\\w+)\"").matcher(xml);
            while (m.find()) {
                boolean found;
                try {
                    // getMethod sees only public methods, inherited ones included, and throws
                    // NoSuchMethodException when none has this name and a single View parameter.
                    screen.getMethod(m.group(1), View.class);
                    found = true;
                } catch (NoSuchMethodException e) {
                    found = false;
                }
                assertTrue(layout + ": " + screen.getSimpleName() + " has no " + m.group(1) + "(View)", found);
            }
        }
    }

    @Test
    public void everyOnClickReachesAMethodOfItsScreen() throws Exception {
        assertHandlers(MainActivity.class, "activity_main", "fragment_rate_app", "fragment_buoy_detail",
                "fragment_obstruction_detail", "fragment_user_location_detail", "fragment_wxobs_detail");
        assertHandlers(MapOptionsActivity.class, "activity_map_options");
        assertHandlers(SettingsActivity.class, "activity_settings");
        assertHandlers(RouteDetailActivity.class, "activity_route_detail");
    }
}
