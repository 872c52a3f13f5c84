package app.logging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {

	
	private LogHandler handler = null;
	private Logger logger = null;
	private static AppLogger instance = null;
	private boolean publishImmediately = true;
	protected List<String> buffer = null;
	private String ipAddress = null;
	private boolean includeIp = false;
	
	/**
	 * Access the singleton instance, creating it on first use
	 */
	public static synchronized AppLogger getInstance(Context context, String appName, boolean includeIp) {
		// Only the first call's context, appName and includeIp take effect; later calls return
		// that same instance.
		if (instance == null) {
			instance = new AppLogger(context, appName, includeIp);
		}
		return instance;
	}
	
	protected AppLogger(Context context, String appName, boolean includeIp) {
		// Create the Logger and set it on the desired logger name
		logger = Logger.getLogger("root");
		handler = new LogHandler(appName, true);
		logger.addHandler(handler);
		this.includeIp = includeIp;
		
		// Get the IP address
		if (this.includeIp) {
			// The address is read once here, and every later message reuses it.
			this.ipAddress = getIpAddress();
		}
		
		// Create the buffer of log entries
		buffer = new ArrayList<String>();
	}
	
	/**
	 * Always throws, so getInstance stays the only way to obtain an AppLogger.
	 */
	@Override
	public Logger clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}

	public static String getIpAddress() {
		return "";
	}
	
	public void warning(String message) {
		this.log(message, Level.WARNING);
	}
	
	public void error(String message) {
		this.log(message, LogLevel.error);
	}

	protected void log(String message, Level level) {
		// Do we want to include the IP address in the log message?
		if (this.includeIp) {
			message = "ip:"+ipAddress+", "+message;
		}
		// Should we publish this log message now, or append it to the buffer
		if (this.publishImmediately)  {
			handler.publish(new LogRecord(level, message));
		} else {
			// The timestamp is fixed when the message is logged, not when the buffer is later
			// written out.
			Date date = new Date();
			String formattedMessage = handler.format(date, message, level);
			buffer.add(formattedMessage);
		}
	}
	
	
}
