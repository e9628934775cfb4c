/*
 * Wraps an IOException from a client socket in a message naming the remote address, while staying
 * an IOException for callers.
 */
package info.jonclark.clientserver;

import java.io.IOException;

/**
 * Thrown when a client's socket breaks while a message is sent or read.
 */
public class ConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
