/*
 * Creates a logger named after the calling class by reading the current stack trace.
 */
package info.jonclark.log;

import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * @return the logger named after the class that calls this method
	 */
	public static Logger getLogger() {
		// Element 0 is getStackTrace, element 1 is this method and element 2 is its caller.
		return Logger.getLogger(Thread.currentThread().getStackTrace()[2].getClassName());
	}
}
