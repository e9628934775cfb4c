/*
 * Checked exception for a failed elicitation step, with an optional underlying cause.
 */
package edu.cmu.cs.lti.avenue.navigation.elicitation;

public class ElicitationException extends Exception {
	private static final long serialVersionUID = 8204756713901222631L;

	public ElicitationException(String message) {
		super(message);
	}
	
	public ElicitationException(String message, Throwable cause) {
		super(message, cause);
	}
}
