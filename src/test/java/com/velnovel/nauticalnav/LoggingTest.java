/*
 * Checks that AppLogger writes under a single tag. Messages go out at ERROR and warnings at WARN,
 * each prefixed with a millisecond timestamp and a level word. With Config.loggingEnabled false
 * both are silenced, but logMessageAlways still gets through.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class LoggingTest extends RunningApp {

    @Test
    public void messagesReachTheLogUnlessLoggingIsOff() {
        startMain();
        // Clearing after startMain drops the start-up lines, so the count covers only these five
        // calls, three of which should reach the log.
        ShadowLog.clear();
        AppLogger.logMessage("first");
        AppLogger.logWarning("second");
        Config.loggingEnabled = false;
        AppLogger.logMessage("silenced");
        AppLogger.logWarning("silenced");
        AppLogger.logMessageAlways("always");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YOUR_LOGGER_TOKEN");
        assertEquals(3, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        // The prefix is a date, a time with three-digit milliseconds, then the level word and the
        // text.
        assertTrue(logs.get(0).msg.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ERROR: first"));
        assertEquals(Log.WARN, logs.get(1).type);
        assertTrue(logs.get(1).msg.endsWith(" WARNING: second"));
        assertTrue(logs.get(2).msg.endsWith(" ERROR: always"));
    }
}
