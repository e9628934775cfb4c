/*
 * Measures used heap as total minus free memory and reports the change since the last reading,
 * which each call replaces.
 */
package info.jonclark.util;

/**
 * Reports how much the used heap has changed between calls.
 */
public class MemoryMonitor {

	private long lastUsed;

	public MemoryMonitor() {
		lastUsed = getUsed();
	}

	private static long getUsed() {
		final Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/**
	 * @return the change in used heap since the previous call (or since construction), with a
	 *         unit, e.g. "+12.5 MB"
	 */
	public String getUsageDelta() {
		final long used = getUsed();
		final long delta = used - lastUsed;
		lastUsed = used;
		return (delta >= 0 ? "+" : "") + FormatUtils.formatDouble2(delta / (1024.0 * 1024.0)) + " MB";
	}
}
