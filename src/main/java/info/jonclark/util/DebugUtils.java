/*
 * Reports whether assertions are enabled.
 */
package info.jonclark.util;

/**
 * Debugging helpers.
 */
public final class DebugUtils {

	private DebugUtils() {
	}

	/**
	 * @return true if assertions are enabled (java -ea)
	 */
	public static boolean isAssertEnabled() {
		boolean enabled = false;
		// The assignment inside assert runs only when assertions are enabled, so otherwise enabled
		// stays false.
		assert enabled = true;
		return enabled;
	}
}
