package com.velnovel.nauticalnav;

import android.app.Activity;

/**
 * Sends log messages to the remote logger. Messages sent before initAnalytics runs are dropped.
 */
public class AppLogger{

    public static app.logging.AppLogger analytics;

    public static void initAnalytics(Activity activity){
        analytics = app.logging.AppLogger.getInstance(activity.getApplicationContext(), "YOUR_LOGGER_TOKEN", false);
    }

    public static void logMessage(String message){
        // Sent only when logging is enabled in Config.
        if(analytics != null && Config.loggingEnabled)
            analytics.error(message);
    }

    public static void logWarning(String message){
        if(analytics != null && Config.loggingEnabled)
            analytics.warning(message);
    }

    /**
     * Ignores Config.loggingEnabled, but still needs initAnalytics to have run.
     */
    public static void logMessageAlways(String message){
        if(analytics != null)
            analytics.error(message);
    }
}
