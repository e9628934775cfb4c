/*
 * A checked exception that carries only a message, so every caller has to declare or catch it.
 */
package edu.cmu.cs.lti.avenue.corpus;

/**
 * Thrown when a sentence pair or one of its structures is inconsistent with the rest of the
 * corpus data, e.g. a constituent structure whose terminals do not match the source tokens.
 */
public class CorpusException extends Exception {

	private static final long serialVersionUID = 1L;

	public CorpusException(final String message) {
		super(message);
	}
}
