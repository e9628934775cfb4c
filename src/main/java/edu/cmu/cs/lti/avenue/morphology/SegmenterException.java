/*
 * A checked exception for segmenter failures that carries a message and, optionally, the
 * underlying cause.
 */
package edu.cmu.cs.lti.avenue.morphology;

/**
 * Thrown when a segmenter cannot answer, e.g. because its model file is malformed.
 */
public class SegmenterException extends Exception {

	private static final long serialVersionUID = 1L;

	public SegmenterException(String message) {
		super(message);
	}

	public SegmenterException(String message, Throwable cause) {
		super(message, cause);
	}
}
