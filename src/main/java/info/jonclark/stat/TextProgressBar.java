/*
 * Redraws one progress line on every beginTask, completion and endTask. Each task gets a fresh
 * RemainingTimeEstimator, whose rate feeds both the speed figure and the ETA. draw builds the
 * whole line starting with a carriage return, so it overwrites the last one, and endTask closes it
 * with a newline.
 */
package info.jonclark.stat;

import java.io.PrintStream;

import info.jonclark.util.FormatUtils;

/**
 * Draws a progress bar on one line that is redrawn with a carriage return, e.g.
 * <code>[=====>    ] 45% 123/456 FEG, 3.1 FEG/s, ETA 0:02:10</code>. A total of 0 or less, and
 * completions past the total, are shown without dividing by zero or overflowing the bar.
 */
public class TextProgressBar implements TaskListener {

	private final PrintStream out;
	private final String unitName;
	private final int windowSize;
	private final int barWidth;

	private int total;
	private int completed;
	private RemainingTimeEstimator est;

	/**
	 * @param windowSize
	 *            how many recent events the rate and ETA are computed from
	 * @param screenWidth
	 *            the width of the bar itself in characters
	 */
	public TextProgressBar(PrintStream out, String unitName, int windowSize, int screenWidth) {
		this.out = out;
		this.unitName = unitName;
		this.windowSize = windowSize;
		this.barWidth = Math.max(screenWidth, 1);
	}

	public void beginTask(int total) {
		this.total = total;
		this.completed = 0;
		// est exists only after this call, so beginTask must come before recordEventCompletion or
		// endTask.
		this.est = new RemainingTimeEstimator(windowSize);
		draw();
	}

	public void recordEventCompletion() {
		completed++;
		est.recordEvent();
		draw();
	}

	public void endTask() {
		draw();
		out.println();
	}

	private void draw() {
		final double fraction = total <= 0 ? 1.0 : Math.min(1.0, (double) completed / total);
		// Example: 45 of 100 with a 10-wide bar gives 4 filled cells, an arrow at cell 4, then
		// blanks; a full bar has no arrow.
		final int filled = (int) (fraction * barWidth);

		final StringBuilder builder = new StringBuilder("\r[");
		for (int i = 0; i < barWidth; i++)
			builder.append(i < filled ? '=' : (i == filled ? '>' : ' '));
		builder.append("] ").append((int) (fraction * 100)).append("% ");
		builder.append(completed).append('/').append(total).append(' ').append(unitName);
		builder.append(", ").append(FormatUtils.formatDouble2(est.getEventsPerSecond()));
		builder.append(' ').append(unitName).append("/s, ETA ");

		// Past the total this count is negative, and the estimator treats it as 0.
		final double seconds = est.getRemainingSeconds(total - completed);
		if (seconds < 0) {
			builder.append("?");
		} else {
			final long s = (long) seconds;
			// Hours are not capped: 3725 s prints 1:02:05.
			builder.append(s / 3600).append(':').append(String.format("%02d:%02d", (s / 60) % 60, s % 60));
		}
		// trailing blanks wipe what a longer previous line left behind
		out.print(builder.append("     ").toString());
		out.flush();
	}
}
