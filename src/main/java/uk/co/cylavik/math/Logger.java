package uk.co.cylavik.math;

/**
 * Logging utility &ndash; messages are discarded until an implementation is
 * installed with {@link #setInstance(Logger)}.
 *
 */
public abstract class Logger {
	
	/**
	 * Singleton instance.
	 */
	private static Logger instance = null;
	
	/**
	 * Set the singleton instance for the logger.
	 * May be set to null to disable logging.
	 */
	public static void setInstance(Logger logger) {
		instance = logger;
	}
	
	/**
	 * Pass a message to the installed logger, if any.
	 */
	public static void log(String format, Object... args) {
		// With no instance installed, messages and their arguments are dropped and never
		// formatted.
		if (instance != null) {
			instance.write(format, args);
		}
	}
	
	/**
	 * abstract log write.
	 */
	public abstract void write(String format, Object... args);
}
