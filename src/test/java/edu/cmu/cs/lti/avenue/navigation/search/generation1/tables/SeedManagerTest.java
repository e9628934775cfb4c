/*
 * Tests SeedManager on example/seeds.txt and on a malformed seed file. main prints the first actor
 * seed, the counts of participant seeds are checked, and a parse failure must raise
 * ConfigurationException naming the file and line.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1.tables;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeedManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsFirstActorSeed() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// main takes the seed file path as its argument; its output is captured from
			// System.out.
			SeedManager.main("example/seeds.txt");
		} finally {
			System.setOut(old);
		}
		assertEquals("(actor ((np-function fn-actor) (np-person person-third) (np-number num-sg)))",
				out.toString("UTF-8").trim());
		SeedManager man = new SeedManager(new File("example/seeds.txt"));
		assertEquals(3, man.getNumParticipantSeeds());
		// Three participant seeds are loaded, but at most two appear in any one seed.
		assertEquals(2, man.getMaximumParticipantSeeds());
	}

	@Test
	public void unparsableValueNamesFileAndLine() throws Exception {
		File bad = tmp.newFile("bad.txt");
		// The value line is missing a closing parenthesis, so it cannot be parsed.
		Files.write(bad.toPath(), "<seed>\n<value>(actor ((np-number num-sg))\n</seed>\n".getBytes("UTF-8"));
		try {
			new SeedManager(bad);
			fail();
		} catch (ConfigurationException e) {
			// The message names the file's short name and the 1-based line of the bad value,
			// followed by the start of that line.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Parse error at bad.txt:2 :: <value>(actor"));
		}
	}
}
