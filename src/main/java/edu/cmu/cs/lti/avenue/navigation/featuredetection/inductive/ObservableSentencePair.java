/*
 * Bundles a sentence pair with its precomputed mappings and passes ordering and printing on to the
 * pair, so a sorted collection of these sorts exactly as the pairs would.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;

import java.util.ArrayList;

/**
 * A sentence pair together with its minimal pair mappings, computed once so that it can be
 * observed (or observed in simulation) many times. Ordered like its sentence pair.
 */
public class ObservableSentencePair implements Comparable<ObservableSentencePair> {

	private final SentencePair pair;
	private final ArrayList<MinimalPairMapping> mappings;

	public ObservableSentencePair(SentencePair pair, ArrayList<MinimalPairMapping> mappings) {
		this.pair = pair;
		this.mappings = mappings;
	}

	public SentencePair getSentencePair() {
		return pair;
	}

	/**
	 * Returns the stored list itself, so changes made through it are seen by every holder of this
	 * object.
	 */
	public ArrayList<MinimalPairMapping> getMinPairMappings() {
		return mappings;
	}

	public int compareTo(ObservableSentencePair o) {
		return pair.compareTo(o.pair);
	}

	public String toString() {
		return pair.toString();
	}
}
