/*
 * Tests the generation0 elicitation navigator end to end on the example data in
 * example/elicitation. One test runs it as a socket server in a child JVM and plays the
 * translator's side of its line protocol. The other runs it in-process with --console, feeding
 * answers through System.in and reading the prompts from System.err. Both tests build their
 * configuration through writeProperties, which writes into the per-test temporary folder.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElicitationNavigatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Properties for the example data with the given port. */
	private String writeProperties(int port) throws IOException {
		// Writes a navigator.properties into the temporary folder and returns its path; the three
		// data files are pointed at absolute paths so the navigator finds them from any working
		// directory.
		File props = tmp.newFile("navigator.properties");
		FileWriter out = new FileWriter(props);
		for (String key : new String[] { "elicitationCorpusFile=corpus.txt", "universalsFile=universals.tsv", "testsFile=tests.txt" }) {
			String[] kv = key.split("=");
			// Backslashes become forward slashes so that a Windows path is not read as escape
			// sequences when the file is loaded as Java properties.
			out.write(kv[0] + "=" + new File("example/elicitation", kv[1]).getAbsolutePath().replace('\\', '/') + "\n");
		}
		// maxConnections=1 lets the server take the single client this test opens.
		out.write("minProb=0.5\nport=" + port + "\nmaxConnections=1\nserverEncoding=UTF-8\n");
		out.close();
		return props.getPath();
	}

	/** One whole session: the universals spare sentences 5 and 6, then endcorpus ends the server. */
	@Test
	public void serverSession() throws Exception {
		// Binding port 0 makes the OS pick a free port; it is released at once so the server can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The server runs in its own JVM with the test's classpath and Java binary, with stdout
		// and stderr merged into server.log in the temporary folder.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ElicitationNavigator.class.getName(), writeProperties(port))
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
		try {
			Socket socket = null;
			// Retries every 100 ms until the server accepts; the assertion fails once 100 attempts
			// have been refused, about ten seconds.
			for (int i = 0; socket == null; i++) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (IOException e) {
					assertTrue("server did not start", i < 100);
					Thread.sleep(100);
				}
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// Autoflush is on, so each println reaches the server immediately instead of waiting
			// in the buffer.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			String[][] session = { { "the dog sleeps", "gou shui" }, { "the dogs sleep", "gou shui" },
					{ "the tall man sleeps", "gao nanren shui" }, { "the tall woman sleeps", "gao nüren shui" } };
			// Each round the server sends "newpair" and "srcsent: ..." plus further record lines
			// up to a blank line, then one more blank; the client answers with a record of its own
			// ended by two blank lines.
			for (String[] pair : session) {
				assertEquals("newpair", in.readLine());
				assertEquals("srcsent: " + pair[0], in.readLine());
				// Skips the rest of the server's record up to its first blank line; the second
				// blank is asserted just below.
				while (!in.readLine().equals("")) {
				}
				assertEquals("", in.readLine());
				out.println("newpair");
				out.println("tgtsent: " + pair[1]);
				out.println("aligned: ((1,1))");
				out.println("");
				out.println("");
			}
			// an empty record: nothing more to return
			out.println("");
			out.println("");
			assertEquals("endcorpus", in.readLine());
			// The server must exit with status 0 within ten seconds of sending endcorpus; the
			// finally block kills it if any assertion failed first.
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		} finally {
			server.destroy();
		}
	}

	/** --console asks every needed sentence on the console; unequal translations keep all tests alive. */
	@Test
	public void consoleSession() throws Exception {
		// System.in and System.err are swapped for the run and restored in the finally block even
		// if main throws.
		InputStream oldIn = System.in;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Six distinct answers, one per prompt; since no two translations are equal, no test is
		// settled early and all six sentences are asked.
		System.setIn(new ByteArrayInputStream("a\nb\nc\nd\ne\nf\n".getBytes("UTF-8")));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			ElicitationNavigator.main(new String[] { writeProperties(7171), "--console" });
		} finally {
			System.setIn(oldIn);
			System.setErr(oldErr);
		}
		String text = err.toString("UTF-8");
		// Splitting on the prompt yields one more piece than occurrences, so six prompts give
		// seven pieces.
		assertEquals(text, 6, text.split("Please translate: ").length - 1);
		assertTrue(text, text.contains("Please translate: the three dogs sleep"));
	}
}
