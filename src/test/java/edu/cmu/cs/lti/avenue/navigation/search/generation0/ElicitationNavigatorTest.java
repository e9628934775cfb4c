package edu.cmu.cs.lti.avenue.navigation.search.generation0;

import static org.junit.Assert.*;

import info.jonclark.clientserver.SimpleClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElicitationNavigatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Properties for the example data with the given port. */
	private String writeProperties(int port) throws IOException {
		File props = tmp.newFile("navigator.properties");
		FileWriter out = new FileWriter(props);
		for (String key : new String[] { "elicitationCorpusFile=corpus.txt", "universalsFile=universals.tsv", "testsFile=tests.txt" }) {
			String[] kv = key.split("=");
			out.write(kv[0] + "=" + new File("example/elicitation", kv[1]).getAbsolutePath().replace('\\', '/') + "\n");
		}
		out.write("minProb=0.5\nport=" + port + "\nmaxConnections=1\nserverEncoding=UTF-8\n");
		out.close();
		return props.getPath();
	}

	/** One whole session: the universals spare sentences 5 and 6, then endcorpus ends the server. */
	@Test
	public void serverSession() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ElicitationNavigator.class.getName(), writeProperties(port))
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
		try {
			SimpleClient client = null;
			for (int i = 0; client == null; i++) {
				try {
					client = new SimpleClient("127.0.0.1", port, "UTF-8");
				} catch (IOException e) {
					assertTrue("server did not start", i < 100);
					Thread.sleep(100);
				}
			}
			String[][] session = { { "the dog sleeps", "gou shui" }, { "the dogs sleep", "gou shui" },
					{ "the tall man sleeps", "gao nanren shui" }, { "the tall woman sleeps", "gao nüren shui" } };
			for (String[] pair : session) {
				assertEquals("newpair", client.getMessage());
				assertEquals("srcsent: " + pair[0], client.getMessage());
				while (!client.getMessage().equals("")) {
				}
				assertEquals("", client.getMessage());
				client.sendMessage("newpair");
				client.sendMessage("tgtsent: " + pair[1]);
				client.sendMessage("aligned: ((1,1))");
				client.sendMessage("");
				client.sendMessage("");
			}
			// an empty record: nothing more to return
			client.sendMessage("");
			client.sendMessage("");
			assertEquals("endcorpus", client.getMessage());
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		} finally {
			server.destroy();
		}
	}

	/** --console asks every needed sentence on the console; unequal translations keep all tests alive. */
	@Test
	public void consoleSession() throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("a\nb\nc\nd\ne\nf\n".getBytes("UTF-8")));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			ElicitationNavigator.main(new String[] { writeProperties(7171), "--console" });
		} finally {
			System.setIn(oldIn);
			System.setErr(oldErr);
		}
		String text = err.toString("UTF-8");
		assertEquals(text, 6, text.split("Please translate: ").length - 1);
		assertTrue(text, text.contains("Please translate: the three dogs sleep"));
	}
}
