/*
 * Checked exception for Transducer failures, built only around a cause.
 */
package info.jonclark.util;

/**
 * Thrown by a Transducer; other checked exceptions are wrapped in it.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(Throwable cause) {
		super(cause);
	}
}
