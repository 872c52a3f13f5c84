package com.velnovel.nauticalnav;

import android.app.Activity;

/**
 * Sends log messages to the remote logger. Messages sent before initLogger runs are dropped.
 */
public class AppLogger{

    public static app.logging.AppLogger logger;

    public static void initLogger(Activity activity){
        logger = app.logging.AppLogger.getInstance(activity.getApplicationContext(), "YOUR_LOGGER_TOKEN", false);
    }

    public static void logMessage(String message){
        // Sent only when logging is enabled in Config.
        if(logger != null && Config.loggingEnabled)
            logger.error(message);
    }

    public static void logWarning(String message){
        if(logger != null && Config.loggingEnabled)
            logger.warning(message);
    }

    /**
     * Ignores Config.loggingEnabled, but still needs initLogger to have run.
     */
    public static void logMessageAlways(String message){
        if(logger != null)
            logger.error(message);
    }
}
