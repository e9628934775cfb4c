/*
 * Records event times in a ring buffer and turns them into a rate. Slot 0 starts with the
 * construction time, and each event writes its time into the next slot, wrapping around. The rate
 * is the events in the window divided by the time they took.
 */
package info.jonclark.stat;

/**
 * Estimates the rate of events from the times of the most recent ones.
 */
public class RemainingTimeEstimator {

	private final long[] times;
	private int nEvents = 0;

	/**
	 * @param windowSize
	 *            how many recent events the rate is computed from
	 */
	public RemainingTimeEstimator(int windowSize) {
		this.times = new long[Math.max(windowSize, 1) + 1];
		times[0] = System.currentTimeMillis();
	}

	public void recordEvent() {
		nEvents++;
		times[nEvents % times.length] = System.currentTimeMillis();
	}

	/**
	 * @return events per second over the window, or 0 before the first event
	 */
	public double getEventsPerSecond() {
		if (nEvents == 0)
			return 0;
		final int span = Math.min(nEvents, times.length - 1);
		// Example with window 3 (4 slots) after 5 events: the newest stamp is in slot 1 and event
		// 2's stamp is in slot 2, giving 3 events over their time. Before the window fills, the
		// older index is 0, the construction time.
		final long millis = times[nEvents % times.length] - times[(nEvents - span) % times.length];
		return millis <= 0 ? 0 : span * 1000.0 / millis;
	}

	/**
	 * @return the estimated seconds until remaining more events are done, or -1 if unknown
	 */
	public double getRemainingSeconds(int remaining) {
		final double rate = getEventsPerSecond();
		// A negative remaining count is treated as 0.
		return rate <= 0 ? -1 : Math.max(remaining, 0) / rate;
	}
}
