/*
 * Immutable record of a predicted arc count between two values of one feature. It exposes its data
 * only through toString, for example num:num-sg-num-pl(3).
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation;

/**
 * Arcs between two feature values that would be created if a sentence were observed.
 */
public class SimulatedArc {

	private final String featureName;
	private final String valueA;
	private final String valueB;
	private final int nArcs;

	public SimulatedArc(String featureName, String valueA, String valueB, int nArcs) {
		this.featureName = featureName;
		this.valueA = valueA;
		this.valueB = valueB;
		this.nArcs = nArcs;
	}

	public String toString() {
		return featureName + ":" + valueA + "-" + valueB + "(" + nArcs + ")";
	}
}
