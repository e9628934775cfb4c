/*
 * An unchecked exception for a missing or malformed property, with or without the underlying
 * cause.
 */
package info.jonclark.properties;

/**
 * Thrown when a property is missing or its value cannot be read as the requested type. It is
 * unchecked, so the getters can be called from code that declares no exceptions.
 */
public class PropertiesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PropertiesException(String message) {
		super(message);
	}

	public PropertiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
