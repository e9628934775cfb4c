/*
 * Immutable record of one feature value and the number of new arcs it would gain, readable through
 * getters and printed as feature:value(count).
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation;

/**
 * A feature value that would receive new evidence if a sentence were observed.
 */
public class SimulatedNode {

	private final String featureName;
	private final String featureValue;
	private final int evidenceCount;

	/**
	 * @param featureName
	 *            the name of the feature interaction
	 * @param evidenceCount
	 *            the number of arcs the value would gain
	 */
	public SimulatedNode(String featureName, String featureValue, int evidenceCount) {
		this.featureName = featureName;
		this.featureValue = featureValue;
		this.evidenceCount = evidenceCount;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getFeatureValue() {
		return featureValue;
	}

	public int getEvidenceCount() {
		return evidenceCount;
	}

	public String toString() {
		// For example, feature numXtense, value num-plXtense-past and count 2 print as
		// numXtense:num-plXtense-past(2).
		return featureName + ":" + featureValue + "(" + evidenceCount + ")";
	}
}
