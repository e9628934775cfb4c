/*
 * Tests the generation0 filtering stages on the example elicitation data. SentenceAnalyzer decides
 * features from elicited translations, ImplicationFinder adds features implied by universals above
 * a probability cutoff, TestFilter drops tests whose features are known, and SentenceSelector
 * hands out the sentences of the remaining tests. Each stage is driven separately with inputs
 * traced by hand.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering;

import static org.junit.Assert.*;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentenceTest;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureFactory;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The rules of the example data: tests on sentences 1-2 (number), 3-4 (gender), 5-6 (dual). */
public class FilteringTest {

	/**
	 * JUnit builds a new instance per test method, so each test gets freshly loaded pairs and the
	 * target sentences set by one test do not carry into another.
	 */
	private final ArrayList<SentencePair> pairs;
	private final ArrayList<FeatureGroup<SentenceTest>> tests;

	public FilteringTest() throws Exception {
		pairs = Serializer.loadSentencePairs(new File("example/elicitation/corpus.txt"), "UTF-8").getSentences();
		// Tests are resolved against the loaded pairs, so tests.get(i) refers to the same
		// SentencePair objects held in pairs.
		tests = Serializer.loadSentenceTests(new File("example/elicitation/tests.txt"), new HashSet<SentencePair>(pairs));
	}

	/**
	 * Looks up each named feature in FeatureFactory and returns them in the given order.
	 */
	private static List<Feature> features(String... names) {
		ArrayList<Feature> features = new ArrayList<Feature>();
		for (String name : names) {
			features.add(FeatureFactory.getInstance(name));
		}
		return features;
	}

	/** A test is decided only once all its sentences are in: equal translations give ifequal, unequal ifnoteq. */
	@Test
	public void equalAndUnequalTranslations() throws Exception {
		SentenceAnalyzer analyzer = new SentenceAnalyzer(tests);
		// Sentences 1 and 2 get the same translation, so number comes out not marked; sentences 3
		// and 4 differ, so gender comes out marked.
		String[] translations = { "gou shui", "gou shui", "nanren shui", "nüren shui" };
		for (int i = 0; i < 4; i++) {
			pairs.get(i).setDisplayTargetSentence(translations[i]);
			analyzer.addElicitedSentencePair(pairs.get(i));
			// After only the first sentence of the number test, nothing is decided yet.
			if (i == 0) {
				assertTrue(analyzer.getDiscoveredFeatures().isEmpty());
			}
		}
		assertEquals(features("number: not-marked", "gender: marked"), analyzer.getDiscoveredFeatures());
	}

	/** Only universals above minProb fire: the row at 0.5 (gender: marked => number: marked) is not loaded. */
	@Test
	public void implicationsAboveMinProb() throws Exception {
		ImplicationFinder finder = new ImplicationFinder(Serializer.loadImplicationalUniversals(new File("example/elicitation/universals.tsv"), 0.5));
		// gender: marked on its own implies nothing, because its only universal sits at 0.5 and
		// the loader keeps rows above 0.5.
		finder.addDiscoveredFeatures(new ArrayList<Feature>(features("gender: marked")));
		assertTrue(finder.getImplications().isEmpty());
		finder.addDiscoveredFeatures(new ArrayList<Feature>(features("number: not-marked")));
		assertEquals(features("dual: not-marked"), finder.getImplications());
	}

	/** A test is dropped once any of its features is known, whether discovered or implied. */
	@Test
	public void settledTestsDropped() {
		// Knowing number and dual leaves only the gender test; the complement of the known group
		// is what the filter receives.
		FeatureGroup<Void> known = new FeatureGroup<Void>(features("number: not-marked", "dual: not-marked"), null);
		ArrayList<SentenceTest> remaining = new TestFilter(tests).getRemainingTests(known.complement());
		assertEquals(Arrays.asList(tests.get(1).getValue()), remaining);
	}

	/** Sentences come in test order, each once, then null. */
	@Test
	public void selectorOrderAndEnd() {
		SentenceSelector selector = new SentenceSelector();
		// The dual test (sentences 5 and 6) is listed before the number test (sentences 1 and 2),
		// so the expected order is 5, 6, 1, 2.
		ArrayList<SentenceTest> remaining = new ArrayList<SentenceTest>(Arrays.asList(tests.get(2).getValue(), tests.get(0).getValue()));
		for (int id : new int[] { 5, 6, 1, 2 }) {
			assertEquals(id, selector.getNextSentencePair(remaining).getId());
		}
		// Once every sentence has been handed out, the selector returns null.
		assertNull(selector.getNextSentencePair(remaining));
	}
}
