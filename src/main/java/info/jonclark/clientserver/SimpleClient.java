/*
 * Wraps an accepted socket in a buffered line reader and writer using the server's encoding. Each
 * message is one line, sent with '\n' and flushed at once. I/O failures come back as
 * ConnectionException.
 */
package info.jonclark.clientserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * One end of a connection that exchanges text lines in a fixed encoding: the server hands each
 * accepted connection to its handler as a SimpleClient.
 */
public class SimpleClient {

	private final Socket socket;
	private final BufferedReader in;
	private final BufferedWriter out;

	/**
	 * The constructor is package-private, so clients are made within this package, by
	 * SimpleServer.
	 */
	SimpleClient(Socket socket, String encoding) throws IOException {
		this.socket = socket;
		this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
		this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));
	}

	/**
	 * @return the address of the other end
	 */
	public String getHost() {
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Sends one line and flushes it, since the other end usually waits for it before answering.
	 */
	public void sendMessage(String line) throws ConnectionException {
		try {
			out.write(line);
			// The terminator is always '\n', whatever the platform.
			out.write('\n');
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException("Could not send to " + getHost(), e);
		}
	}

	/**
	 * @return the next line without its terminator, or null once the other end has closed
	 */
	public String getMessage() throws ConnectionException {
		try {
			// readLine accepts '\n', '\r' or "\r\n" as the terminator.
			return in.readLine();
		} catch (IOException e) {
			throw new ConnectionException("Could not read from " + getHost(), e);
		}
	}

	public void close() throws IOException {
		// Closing the socket also closes its streams; no text is left unsent, because sendMessage
		// flushes every line.
		socket.close();
	}
}
