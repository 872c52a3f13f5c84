package app.logging;

import java.util.logging.Level;

/**
 * Extra log levels for error, debug and verbose messages
 */
class LogLevel extends Level {

    /**
     * 950 sits between WARNING (900) and SEVERE (1000), so any handler that passes WARNING also
     * passes ERROR.
     */
    public static Level error = new LogLevel("ERROR", 950);

    static {
        // Constructing a Level registers it by name
        new LogLevel("DEBUG", 850);
        new LogLevel("VERBOSE", 0);
    }

    protected LogLevel(String name, int value) {
        super(name, value);
    }
}
