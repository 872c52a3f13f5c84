package app.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes log records to the Android log under the app name.
 */
public class LogHandler extends Handler {

	private final String appName;
	// When set, each line written carries the record's time as well as its level and message.
	private final boolean includeTime;

	public LogHandler(String appName, boolean includeTime) {
		this.appName = appName;
		this.includeTime = includeTime;
	}

	/**
	 * One line with the time, the level and the message.
	 */
	public String format(Date date, String message, Level level) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
		return time + " " + level.getName() + ": " + message;
	}

	@Override
	public void publish(LogRecord record) {
		Level level = record.getLevel();
		String line = includeTime ? format(new Date(record.getMillis()), record.getMessage(), level)
				: level.getName() + ": " + record.getMessage();
		int priority = level.intValue() >= LogLevel.error.intValue() ? Log.ERROR
				: level.intValue() >= Level.WARNING.intValue() ? Log.WARN : Log.INFO;
		Log.println(priority, appName, line);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
