/*
 * Callback for a counted task: beginTask once, recordEventCompletion for each finished event, then
 * endTask.
 */
package info.jonclark.stat;

/**
 * Receives the progress of a task made of a known number of events.
 */
public interface TaskListener {

	/**
	 * @param total
	 *            the expected number of events; may be 0 or less
	 */
	public void beginTask(int total);

	public void recordEventCompletion();

	/**
	 * Ends the task, whether or not all events were completed.
	 */
	public void endTask();
}
