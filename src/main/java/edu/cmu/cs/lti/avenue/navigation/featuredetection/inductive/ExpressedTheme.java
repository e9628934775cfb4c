/*
 * A mutable score holder that pairs one observed morpheme with the evidence nodes that proposed
 * it. Both scores start at zero and change only through their setters, so callers must compute and
 * set them. getEvidence returns the stored list itself, which is the only way evidence gets added.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.NodeEvidence;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ObservedMorpheme;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A morpheme proposed as the expression of a feature value cluster, with the evidence nodes that
 * added it and its score.
 */
public class ExpressedTheme {

	private final ObservedMorpheme morpheme;
	private final ArrayList<NodeEvidence> evidence = new ArrayList<NodeEvidence>();
	private double weightedFrequency = 0;
	private double probability = 0;

	public ExpressedTheme(ObservedMorpheme morpheme) {
		this.morpheme = morpheme;
	}

	public ObservedMorpheme getMorpheme() {
		return morpheme;
	}

	public double getWeightedFrequency() {
		return weightedFrequency;
	}

	public void setWeightedFrequency(double weightedFrequency) {
		this.weightedFrequency = weightedFrequency;
	}

	public Collection<NodeEvidence> getEvidence() {
		return evidence;
	}

	public double getProbability() {
		return probability;
	}

	public void setProbability(double probability) {
		this.probability = probability;
	}
}
