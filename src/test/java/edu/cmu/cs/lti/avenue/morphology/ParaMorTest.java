/*
 * Induces paradigms from a small Spanish-like vocabulary and checks the paradigm list, the
 * segmentation rules, and that a saved and reloaded model answers exactly like the trained one.
 * Each test builds its own instance through induce, so evidence-corpus changes made in one test do
 * not leak into another.
 */
package edu.cmu.cs.lti.avenue.morphology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ParaMorTest {

	/**
	 * "tren" appears only bare, so "trens" is an unseen word with a known stem. The
	 * -o/-as/-a/-amos/-an verb forms supply the larger suffix paradigm.
	 */
	private static final List<String> TOKENS = Arrays.asList(("perro perros gato gatos casa casas libro libros tren "
			+ "hablo hablas habla hablamos hablan canto cantas canta cantamos cantan bailo bailas baila bailamos bailan")
			.split(" "));

	/**
	 * Empty properties leave every induction setting at its default.
	 */
	private static ParaMor induce(List<String> tokens) {
		final ParaMor paraMor = new ParaMor(new Properties());
		paraMor.induceMorphology(tokens);
		return paraMor;
	}

	@Test
	public void testSuffixFamilyFoundAndModelRoundTrip() throws Exception {
		final ParaMor trained = induce(TOKENS);
		final List<Paradigm> paradigms = trained.getAllParadigms();
		assertEquals("Paradigm 0 {Ø, s} with 7 stems: baila, canta, casa, gato, habla, libro, perro",
				paradigms.get(0).toString());
		// Paradigm 2 is the five-suffix verb family. Paradigm 1 is left unchecked here.
		assertEquals("Paradigm 2 {a, amos, an, as, o} with 3 stems: bail, cant, habl", paradigms.get(2).toString());

		final File model = File.createTempFile("paramor", ".model");
		model.deleteOnExit();
		trained.saveSegmentationModel(model);
		// thresholds in the properties must not change what the loaded model answers
		final Properties other = new Properties();
		// A loaded model must ignore this threshold and answer from the saved file alone.
		other.setProperty("morphology.paramor.minEvidence", "9");
		final ParaMor loaded = new ParaMor(other);
		loaded.loadSegmentationModel(model);
		// The equal answers for "trens" below require this empty list to fall back to the model's
		// vocabulary, just as the trained instance does.
		loaded.setEvidenceCorpus(new ArrayList<>(0));

		assertEquals(paradigms.toString(), loaded.getAllParadigms().toString());
		final List<String> words = new ArrayList<String>(TOKENS);
		// These add an unseen word with a known stem, an unseen stem with a known suffix, and a
		// word that fits nothing.
		words.addAll(Arrays.asList("trens", "cocinamos", "xyz"));
		for (String word : words) {
			assertArrayEquals(word, trained.getCombinedSegmentation(word), loaded.getCombinedSegmentation(word));
			assertEquals(word, trained.getParadigms(word).toString(), loaded.getParadigms(word).toString());
		}

		// Overwriting the model with a plain word list must make loading throw SegmenterException.
		// The empty catch is the passing path.
		try {
			Files.write(model.toPath(), "perro perros\n".getBytes("UTF-8"));
			loaded.loadSegmentationModel(model);
			fail("loaded a file that is no model");
		} catch (SegmenterException e) {
		}
	}

	@Test
	public void testSegmentationRules() throws Exception {
		final ParaMor paraMor = induce(TOKENS);

		// seen words: cut at every boundary some paradigm licenses, the null suffix is not emitted
		assertArrayEquals(new String[] { "perro", "s" }, paraMor.getCombinedSegmentation("perros"));
		assertArrayEquals(new String[] { "perro" }, paraMor.getCombinedSegmentation("perro"));
		assertArrayEquals(new String[] { "habl", "a", "mos" }, paraMor.getCombinedSegmentation("hablamos"));
		// "hablamos" is licensed by two paradigms: habl+amos and habla+mos. Combining their
		// boundaries gives habl|a|mos.
		assertEquals(2, paraMor.getParadigms("hablamos").size());

		// unseen words: the training vocabulary is the evidence until other words are given
		assertArrayEquals(new String[] { "tren", "s" }, paraMor.getCombinedSegmentation("trens"));
		// The paradigm chosen for "trens" is paradigm 0 {Ø, s}, because the bare "tren" is in the
		// training vocabulary.
		assertEquals(0, paraMor.getAllParadigms().indexOf(paraMor.getParadigms("trens").get(0)));
		// The new evidence attests cocin with o and as, which licenses cocin+amos. It no longer
		// contains "tren", so "trens" comes back whole. The empty string is skipped.
		paraMor.setEvidenceCorpus(Arrays.asList("cocino", "", "cocinas"));
		assertArrayEquals(new String[] { "cocin", "amos" }, paraMor.getCombinedSegmentation("cocinamos"));
		assertArrayEquals(new String[] { "trens" }, paraMor.getCombinedSegmentation("trens"));
		// empty tokens (from double spaces) are ignored, so this means the vocabulary again
		paraMor.setEvidenceCorpus(Arrays.asList(""));
		assertArrayEquals(new String[] { "tren", "s" }, paraMor.getCombinedSegmentation("trens"));

		// one attested form is not enough evidence for a paradigm with more suffixes
		assertArrayEquals(new String[] { "gatas" }, paraMor.getCombinedSegmentation("gatas"));
		// a word that fits no paradigm comes back whole
		assertArrayEquals(new String[] { "xyz" }, paraMor.getCombinedSegmentation("xyz"));
		// A word returned whole also reports no paradigms.
		assertEquals(0, paraMor.getParadigms("xyz").size());
	}
}
