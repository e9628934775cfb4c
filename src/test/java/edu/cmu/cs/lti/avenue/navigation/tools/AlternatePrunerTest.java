/*
 * Tests AlternatePruner, which replaces a pair with the single alternate that follows it and
 * refuses files holding two alternates for one pair.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;

public class AlternatePrunerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void promotesTheSingleAlternate() throws Exception {
		final File out = new File(tmp.getRoot(), "pruned.txt");
		// main takes the input corpus path and the output path.
		AlternatePruner.main(new String[] { "example/corpus/alternates.txt", out.getPath() });

		final Corpus corpus = Serializer.loadSentencePairs(out, "UTF-8");
		assertEquals(2, corpus.getSentences().size());
		final SentencePair promoted = corpus.getSentences().get(0);
		assertFalse(promoted.isAlternate());
		assertEquals("el perro está corriendo .", promoted.getDisplayTargetSentence());
		// The promoted pair records both answers in its comment, old translation ==> new one.
		assertEquals("second answer :: el perro corre . ==> el perro está corriendo .", promoted.getComment());
		assertEquals("los gatos duermen .", corpus.getSentences().get(1).getDisplayTargetSentence());
	}

	@Test
	public void twoAlternatesExitWithStatusOne() throws Exception {
		final String block = "newpair\nsrcsent: The dog runs.\ntgtsent: el perro corre .\n";
		final File in = tmp.newFile("in.txt");
		// One pair followed by two blocks each marked alternate, so the pair has two alternates.
		Files.write(in.toPath(), (block + block + "alternate\n" + block + "alternate\n").getBytes("UTF-8"));
		final File out = new File(tmp.getRoot(), "out.txt");

		// Run in its own JVM so that its exit status can be read without ending the test.
		final Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), AlternatePruner.class.getName(), in.getPath(),
				out.getPath()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		final String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(1, p.waitFor());
		assertTrue(output, output.contains("WARNING: More than one alternate found: The dog runs. / el perro corre ."));
		// No output file is written when the run fails.
		assertFalse(out.exists());
	}
}
