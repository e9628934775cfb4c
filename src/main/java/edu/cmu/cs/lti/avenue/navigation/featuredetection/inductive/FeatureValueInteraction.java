/*
 * Keeps one value per feature of an interaction and builds the display name once, in the
 * constructor, so getName and toString return the stored string without rebuilding it.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;

/**
 * One value of each feature of a FeatureInteraction, e.g. num-plXtense-past. Instances are made
 * once per interaction and compared by identity.
 */
public class FeatureValueInteraction {

	private final FeatureValueSpec[] featureValues;
	private final String name;

	public FeatureValueInteraction(FeatureValueSpec[] featureValues) {
		this.featureValues = featureValues;
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < featureValues.length; i++) {
			// X goes before every name but the first, so the values num-pl and tense-past give
			// num-plXtense-past.
			builder.append(i > 0 ? "X" : "").append(featureValues[i].getName());
		}
		this.name = builder.toString();
	}

	/**
	 * @return the value names joined by "X", in the order of the interaction's features
	 */
	public String getName() {
		return name;
	}

	public FeatureValueSpec[] getFeatureValues() {
		return featureValues;
	}

	public String toString() {
		return name;
	}
}
