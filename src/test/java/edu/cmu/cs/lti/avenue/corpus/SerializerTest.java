/*
 * Tests Serializer and SentencePair on the example corpus. It loads the four pairs and checks
 * tokens, morpheme boundaries, alignments, mapping and trees. It also saves and reloads without
 * change, flips source and target, replaces a display sentence, and skips blank lines between test
 * entries. Files go to a JUnit temporary folder, which is removed after each test.
 */
package edu.cmu.cs.lti.avenue.corpus;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved against the working directory.
	 */
	private static final File CORPUS = new File("example/corpus/corpus.txt");

	private static String serializeAll(Corpus corpus) {
		// Corpora are compared as text: the header fields, then every pair's serialized form, one
		// per line.
		final StringBuilder builder = new StringBuilder(corpus.encoding + corpus.srcLang + corpus.tgtLang);
		for (SentencePair pair : corpus.getSentences()) {
			builder.append(pair.serialize()).append('\n');
		}
		return builder.toString();
	}

	@Test
	public void savedCorpusLoadsBackTheSame() throws Exception {
		final Corpus corpus = Serializer.loadSentencePairs(CORPUS, "UTF-8");
		final ArrayList<SentencePair> pairs = corpus.getSentences();
		assertEquals(4, pairs.size());
		assertEquals("Turkish", corpus.tgtLang);

		final SentencePair first = pairs.get(0);
		assertEquals(1, first.getId());
		assertArrayEquals(new String[] { "Mary", "elma", "yı", "ye", "di", "." }, first.getDisplayTargetTokens());
		// The target "Mary elma+yı ye+di ." is also split at '+', and the flags mark the tokens
		// that followed a '+': yı and di.
		assertTrue(Arrays.equals(new boolean[] { false, false, true, false, true, false },
				first.getTargetMorphemeBoundaries()));
		assertEquals("((1,1),(2,4 5),(3 4,2 3))", first.getDisplayAlignment().toString());
		// "apple." is split, and its link stays on "apple" only
		assertEquals("((1,1),(2,4 5),(3 4,2 3))", first.getNormalizedAlignment().toString());
		// "Mary ate the apple." normalizes to five tokens, with the final period split off.
		assertEquals(5, first.getNormalizedSourceTokens().length);
		assertEquals("parses.txt:1", first.getConstituentSourceLine());
		assertEquals("[[1],[2],[6]] [1,4,3,3,5,5,8,6,8,1]", first.getPhiPlusMapping().toString());
		assertNotNull(first.getTargetConstituentStructure());

		// a bare "(" line is the f-structure
		assertNotNull(pairs.get(1).getFeatureStructure());
		assertEquals(1, pairs.get(2).getAlternates().size());
		assertTrue(pairs.get(2).getAlternates().get(0).isAlternate());
		// no tgtsent: an empty target
		assertEquals(0, pairs.get(3).getDisplayTargetTokens().length);

		final File saved = tmp.newFile("saved.txt");
		Serializer.saveSentencePairs(corpus, saved);
		final Corpus reloaded = Serializer.loadSentencePairs(saved, "UTF-8");
		// Saving and then loading must reproduce every pair exactly.
		assertEquals(serializeAll(corpus), serializeAll(reloaded));
		// The '+' joins are written back in the saved target line.
		assertTrue(serializeAll(reloaded).contains("tgtsent: köpek+ler uyu+ma+dı ."));
	}

	@Test
	public void flipSwapsLanguagesWithTheirAlignment() throws Exception {
		final Corpus corpus = Serializer.loadSentencePairs(CORPUS, "UTF-8");
		final SentencePair pair = corpus.getSentences().get(0);
		final String original = pair.serialize();

		pair.flip();
		assertEquals("Mary elma+yı ye+di .", pair.getDisplaySourceSentence());
		assertEquals("Mary ate the apple.", pair.getDisplayTargetSentence());
		// The display alignment is transposed: (3 4,2 3) becomes (2 3,3 4) and (2,4 5) becomes (4
		// 5,2).
		assertEquals("((1,1),(2 3,3 4),(4 5,2))", pair.getDisplayAlignment().toString());
		// The new source tree has one terminal per token of the former target: Mary, elma, yı, ye,
		// di and the period.
		assertEquals(6, pair.getSourceConstituentStructure().getTerminalNodes().size());

		// the flipped pair is saved and loads back
		final File saved = tmp.newFile("flipped.txt");
		Serializer.saveSentencePairs(corpus, saved);
		final SentencePair reloaded = Serializer.loadSentencePairs(saved, "UTF-8").getSentences().get(0);
		assertEquals(pair.serialize(), reloaded.serialize());

		reloaded.flip();
		// Flipping back must restore the original serialization.
		assertEquals(original, reloaded.serialize());
	}

	@Test
	public void newSentenceKeepsTheDisplayAlignmentOnTheNewLengths() throws Exception {
		final SentencePair pair = Serializer.loadSentencePairs(CORPUS, "UTF-8").getSentences().get(1);
		// "didn't" is split in the normalized tokens, so the normalized alignment is shifted
		pair.setDisplaySourceSentence("The dogs didn't sleep.");
		assertEquals("((1 2,1 2),(3,4 5),(4,3))", pair.getDisplayAlignment().toString());

		pair.setDisplayTargetSentence("köpek+ler uyu+ma+dı . ki");
		assertEquals("((1 2,1 2),(3,4 5),(4,3))", pair.getDisplayAlignment().toString());
		// The added token "ki" is target 7 and stays unlinked.
		assertEquals(0, pair.getDisplayAlignment().getSourceIndices(7).length);
	}

	@Test
	public void blankLinesBetweenTestsAreSkipped() throws Exception {
		final File tests = tmp.newFile("tests.txt");
		final FileWriter out = new FileWriter(tests);
		// Two entries separated by two blank lines, with a trailing blank line after the second.
		out.write("newtest\nifequal: a\nifnoteq: b\nrequire: 1\n\n\nnewtest\nifequal: c\nifnoteq: d\nrequire: 2\n\n");
		out.close();
		assertEquals(2, Serializer.loadSentenceTests(tests, new HashSet<SentencePair>()).size());
	}
}
