/*
 * Checked exception for heuristic failures such as a malformed data line, with an optional cause.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

public class HeuristicException extends Exception {

	private static final long serialVersionUID = -3794826957559789734L;

	public HeuristicException(final String message) {
		super(message);
	}

	public HeuristicException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
