/*
 * Collects the arc clusters that lead to one set of added words and morphemes from a sentence, and
 * weights the node as the sum of their weighted frequencies. Arcs are only ever appended, so the
 * weight is recomputed from all clusters on each call.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The words (and their morphemes) that one side of some difference arcs added, with those arcs.
 */
public class NodeEvidence {

	private final TreeSet<String> addedWords;
	private final TreeSet<ObservedMorpheme> addedMorphemes;
	private final SentencePair pair;
	/**
	 * Returned directly by getArcEvidenceClusters, so changes made to that list outside also
	 * change the weight.
	 */
	private final ArrayList<ArcEvidenceCluster<FeatureMarking>> arcs = new ArrayList<ArcEvidenceCluster<FeatureMarking>>();

	public NodeEvidence(TreeSet<String> addedWords, TreeSet<ObservedMorpheme> addedMorphemes, SentencePair pair) {
		this.addedWords = addedWords;
		this.addedMorphemes = addedMorphemes;
		this.pair = pair;
	}

	public void addFeatureMarking(ArcEvidenceCluster<FeatureMarking> arc) {
		arcs.add(arc);
	}

	public Collection<ObservedMorpheme> getAddedMorphemes() {
		return addedMorphemes;
	}

	/**
	 * @return the summed weighted frequencies of the arc clusters
	 */
	public double getWeightedFrequency() {
		// With no clusters the weight is 0.
		double sum = 0;
		for (ArcEvidenceCluster<FeatureMarking> arc : arcs) {
			sum += arc.getWeightedFrequency();
		}
		return sum;
	}

	public List<ArcEvidenceCluster<FeatureMarking>> getArcEvidenceClusters() {
		return arcs;
	}

	public String toString() {
		return addedWords + " " + addedMorphemes + " (sent " + pair.getId() + ")";
	}
}
