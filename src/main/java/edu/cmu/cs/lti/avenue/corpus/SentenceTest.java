/*
 * Holds one test's required ids and its two feature lists as given, plus a pair list that starts
 * empty. Every getter returns the stored object itself, so changes made through a getter change
 * the test.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;

import java.util.ArrayList;

/**
 * One test from a tests file: when the translations of the required sentences are equal, the
 * ifequal features hold, otherwise the ifnoteq features do.
 */
public class SentenceTest {

	private final int[] requiredSentences;
	private final ArrayList<Feature> ifEqualFeatures;
	private final ArrayList<Feature> ifNotEqualFeatures;
	/**
	 * This list is created empty here and can be filled only through the list that
	 * getRequiredPairs returns.
	 */
	private final ArrayList<SentencePair> requiredPairs = new ArrayList<SentencePair>();

	/**
	 * @param requiredSentences
	 *            ids of the sentences whose translations are compared
	 */
	public SentenceTest(final int[] requiredSentences, final ArrayList<Feature> ifEqualFeatures,
			final ArrayList<Feature> ifNotEqualFeatures) {
		this.requiredSentences = requiredSentences;
		this.ifEqualFeatures = ifEqualFeatures;
		this.ifNotEqualFeatures = ifNotEqualFeatures;
	}

	public int[] getRequiredSentences() {
		return requiredSentences;
	}

	/**
	 * @return the pairs with the required ids, empty until the loader joins them in
	 */
	public ArrayList<SentencePair> getRequiredPairs() {
		return requiredPairs;
	}

	public ArrayList<Feature> getIfEqualFeatures() {
		return ifEqualFeatures;
	}

	public ArrayList<Feature> getIfNotEqualFeatures() {
		return ifNotEqualFeatures;
	}
}
