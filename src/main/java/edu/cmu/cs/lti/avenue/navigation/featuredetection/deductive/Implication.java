/*
 * An immutable triple of feature set, feature name and feature value. The getters expose only the
 * name and value, and toString renders all three in parentheses, separated by spaces.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

/**
 * A feature value that a condition implies, e.g. (WALS 81A SOV).
 */
public class Implication {
	private final String featureSet;
	private final String featureName;
	private final String featureValue;

	public Implication(String featureSet, String featureName, String featureValue) {
		this.featureSet = featureSet;
		this.featureName = featureName;
		this.featureValue = featureValue;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getFeatureValue() {
		return featureValue;
	}

	@Override
	public String toString() {
		return "(" + featureSet + " " + featureName + " " + featureValue + ")";
	}
}
