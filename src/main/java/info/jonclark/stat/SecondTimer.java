/*
 * Sums wall-clock milliseconds over running periods. go stamps a start time, pause folds the time
 * since that stamp into elapsed, and reading adds any open period on top without stopping the
 * timer.
 */
package info.jonclark.stat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Measures elapsed wall-clock time in seconds, summed over the periods it was running.
 */
public class SecondTimer {

	private final boolean useMillis;
	private long startTime;
	private long elapsed = 0;
	private boolean running = false;

	/**
	 * @param useMillis
	 *            whether getSecondsFormatted shows hundredths of a second
	 * @param startNow
	 *            whether the timer starts running right away
	 */
	public SecondTimer(boolean useMillis, boolean startNow) {
		this.useMillis = useMillis;
		if (startNow)
			go();
	}

	/**
	 * Starts or resumes the timer.
	 */
	private void go() {
		// Without this guard a second start would reset startTime and drop the open period.
		if (!running) {
			startTime = System.currentTimeMillis();
			running = true;
		}
	}

	/**
	 * Stops the timer; the time so far is kept.
	 */
	public void pause() {
		if (running) {
			elapsed += System.currentTimeMillis() - startTime;
			running = false;
		}
	}

	private long getMillis() {
		return running ? elapsed + System.currentTimeMillis() - startTime : elapsed;
	}

	/**
	 * @return the elapsed seconds as a bare number, e.g. "12.34", including the current running
	 *         period
	 */
	public String getSecondsFormatted() {
		final double seconds = getMillis() / 1000.0;
		// Locale.US fixes '.' as the decimal point; 12600 ms shows as "13", or as "12.60" with
		// hundredths.
		return new DecimalFormat(useMillis ? "0.00" : "0", new DecimalFormatSymbols(Locale.US)).format(seconds);
	}
}
