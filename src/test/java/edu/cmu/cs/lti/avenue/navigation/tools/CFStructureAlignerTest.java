/*
 * Tests CFStructureAligner, which pairs each f-structure record of an ordered corpus with a parse
 * from a parse file and writes the valid pairs as a corpus. Every test copies
 * example/tools/tools.properties into the temporary folder and rewrites paths, or the encoding, by
 * plain string replacement before calling main. The logs, the skipped records and the written
 * pairs are then checked.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;

public class CFStructureAlignerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pairsValidRecordsWithTheirParses() throws Exception {
		final File props = tmp.newFile("tools.properties");
		final File out = new File(tmp.getRoot(), "cf.txt");
		// The output path is swapped into a copy of the example properties, with forward slashes
		// so the properties loader keeps backslashes from being read as escapes.
		final String example = new String(Files.readAllBytes(new File("example/tools/tools.properties").toPath()), "UTF-8");
		Files.write(props.toPath(), example.replace("target/cf-untranslated.txt", out.getPath().replace('\\', '/'))
				.getBytes("UTF-8"));

		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			CFStructureAligner.main(new String[] { props.getPath() });
		} finally {
			System.setOut(stdout);
		}
		final String log = printed.toString("UTF-8");
		// A record using num-dual is rejected as having an unknown value, and a sentence without a
		// parse is reported.
		assertTrue(log, log.contains("Unknown value for feature: num-dual"));
		assertTrue(log, log.contains("No matching c-struct found for f-struct sentence: the bird sings ."));
		// Lines of parses.txt that were never used are listed with their four-digit line numbers.
		assertTrue(log, log.contains("parses.txt:0002: they ate .\nparses.txt:0003: the cat sleeps .\n"));

		// the first record keeps its newpair line, and the invalid one is left out
		final List<SentencePair> pairs = Serializer.loadSentencePairs(out, "UTF-8").getSentences();
		assertEquals(3, pairs.size());
		assertEquals("John saw the dogs.", pairs.get(0).getDisplaySourceSentence());
		// The feature source line is counted from 1, and the parse line uses four digits.
		assertEquals("ordered-corpus.txt:1", pairs.get(0).getFeatureSourceLine());
		assertEquals("parses.txt:0001", pairs.get(0).getConstituentSourceLine());
		// found through the names, with a comment line after the f-structure
		assertEquals("We do not sleep.", pairs.get(1).getDisplaySourceSentence());
		assertEquals("John went to Mary's house.", pairs.get(2).getDisplaySourceSentence());
		assertEquals("parses.txt:0005", pairs.get(2).getConstituentSourceLine());
		// The parse was found through the names in the sentence, so the tree is the one stored for
		// it even though its words are in another order.
		assertEquals("(S1 (S (NP (NNP Mary)) (VP (VBD went) (PP (TO to) (NP (NP (NNP John) (POS 's)) (NN house)))) (. .)))",
				pairs.get(2).getSourceConstituentStructure().toString());
		assertNotNull(pairs.get(2).getFeatureStructure());
	}

	@Test
	public void validatesTheLastRecordAsTheOthers() throws Exception {
		final File corpus = tmp.newFile("corpus.txt");
		// The only record is the last one in the file, with no newpair after it, and uses
		// num-dual.
		Files.write(corpus.toPath(), "newpair\nsrcsent: They ate.\n((actor ((np-number num-dual))))\n".getBytes("UTF-8"));
		final File props = tmp.newFile("tools.properties");
		final File out = new File(tmp.getRoot(), "cf.txt");
		final String example = new String(Files.readAllBytes(new File("example/tools/tools.properties").toPath()), "UTF-8");
		Files.write(props.toPath(), example.replace("target/cf-untranslated.txt", out.getPath().replace('\\', '/'))
				.replace("example/tools/ordered-corpus.txt", corpus.getPath().replace('\\', '/')).getBytes("UTF-8"));
		CFStructureAligner.main(new String[] { props.getPath() });
		// its parse exists, but num-dual is no value of the spec
		assertEquals(0, out.length());
	}

	@Test
	public void readsAndWritesInTheConfiguredEncoding() throws Exception {
		final File corpus = tmp.newFile("corpus.txt");
		// é is written as a single ISO-8859-1 byte, which is invalid as UTF-8.
		Files.write(corpus.toPath(), "newpair\nsrcsent: Jos\u00e9 ate.\n((actor ((np-function fn-actor))))\n".getBytes("ISO-8859-1"));
		final File parses = tmp.newFile("parses.txt");
		Files.write(parses.toPath(), "(S1 (S (NP (NNP Jos\u00e9)) (VP (VBD ate)) (. .)))\n".getBytes("ISO-8859-1"));
		final File props = tmp.newFile("tools.properties");
		final File out = new File(tmp.getRoot(), "cf.txt");
		final String example = new String(Files.readAllBytes(new File("example/tools/tools.properties").toPath()), "UTF-8");
		// Every UTF-8 setting in the properties becomes ISO-8859-1, so input and output both use
		// it.
		Files.write(props.toPath(), example.replace("UTF-8", "ISO-8859-1")
				.replace("target/cf-untranslated.txt", out.getPath().replace('\\', '/'))
				.replace("example/tools/parses.txt", parses.getPath().replace('\\', '/'))
				.replace("example/tools/ordered-corpus.txt", corpus.getPath().replace('\\', '/')).getBytes("UTF-8"));
		CFStructureAligner.main(new String[] { props.getPath() });
		// Reading the output back as ISO-8859-1 must give the é unchanged.
		final List<SentencePair> pairs = Serializer.loadSentencePairs(out, "ISO-8859-1").getSentences();
		assertEquals("Jos\u00e9 ate.", pairs.get(0).getDisplaySourceSentence());
	}
}
