/*
 * Runs an accept loop on a background thread, taking a semaphore permit before each accept and
 * starting a thread per connection. That thread wraps the socket, runs the handler, closes the
 * connection and returns the permit in finally. This keeps the number served at once within
 * maxConnections.
 */
package info.jonclark.clientserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import info.jonclark.log.LogUtils;

/**
 * A line-based TCP server on every interface. Each accepted connection is handed to
 * handleClientRequest on its own thread, with at most maxConnections served at once; the
 * connection is closed when the handler returns.
 */
public abstract class SimpleServer {

	private static final Logger log = LogUtils.getLogger();

	private final int port;
	private final Semaphore connections;
	private final String encoding;

	public SimpleServer(int port, int maxConnections, String encoding) {
		this.port = port;
		this.connections = new Semaphore(maxConnections);
		this.encoding = encoding;
	}

	public abstract void handleClientRequest(SimpleClient client);

	/**
	 * Binds the port and returns; connections are accepted on a background thread.
	 */
	public void runServer() throws IOException {
		// The port is bound in the caller's thread, so a port already in use throws from runServer
		// itself.
		final ServerSocket serverSocket = new ServerSocket(port);
		new Thread("SimpleServer:" + port) {
			public void run() {
				while (true) {
					try {
						// Because a permit is taken before accept, connections beyond the limit
						// wait in the socket backlog.
						connections.acquire();
						final Socket socket = serverSocket.accept();
						new Thread("SimpleServer client") {
							public void run() {
								try {
									final SimpleClient client = new SimpleClient(socket, encoding);
									handleClientRequest(client);
									client.close();
								} catch (IOException e) {
									log.severe("Could not serve client: " + e);
								} finally {
									connections.release();
								}
							}
						}.start();
					} catch (Exception e) {
						// Any failure of acquire or accept ends the loop, after which no further
						// connections are accepted.
						log.severe("Server on port " + port + " stopped: " + e);
						return;
					}
				}
			}
		}.start();
	}
}
