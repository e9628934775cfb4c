/*
 * Expands a list of feature specs into every combination of their values, building one
 * FeatureValueInteraction and its name per combination. The number of combinations is the product
 * of the value counts. Index n is decoded as a mixed-radix number whose digits are the value
 * indices.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureSpec;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;

import info.jonclark.util.StringUtils;

/**
 * A set of features graphed together in one context. Its values are the cross product of the
 * features' values, named by joining value names with "X" in feature order.
 */
public class FeatureInteraction {

	public final FeatureContext featureContext;
	public final String[] featureNames;
	/** Parallel to featureValueInteractions. */
	public final String[] crossedValues;
	public final FeatureValueInteraction[] featureValueInteractions;

	public FeatureInteraction(FeatureSpec[] specs, FeatureContext context) {
		this.featureContext = context;
		this.featureNames = new String[specs.length];
		int nCrossed = 1;
		for (int i = 0; i < specs.length; i++) {
			featureNames[i] = specs[i].name;
			// A feature with zero values makes this product, and so the whole cross product,
			// empty.
			nCrossed *= specs[i].values.length;
		}

		// the last feature varies fastest
		this.featureValueInteractions = new FeatureValueInteraction[nCrossed];
		this.crossedValues = new String[nCrossed];
		for (int n = 0; n < nCrossed; n++) {
			final FeatureValueSpec[] values = new FeatureValueSpec[specs.length];
			int rest = n;
			// Example: with two features of 2 and 3 values, n = 4 gives index 4 % 3 = 1 for the
			// second feature. Then rest is 4 / 3 = 1, and 1 % 2 = 1 for the first feature, so
			// combination 4 pairs value 1 with value 1.
			for (int i = specs.length - 1; i >= 0; i--) {
				values[i] = specs[i].values[rest % specs[i].values.length];
				rest /= specs[i].values.length;
			}
			featureValueInteractions[n] = new FeatureValueInteraction(values);
			crossedValues[n] = featureValueInteractions[n].getName();
		}
	}

	/**
	 * @return the context name and the feature names joined by "X", e.g. "anyXnp-number"
	 */
	public static String makeName(String contextName, String... featureNames) {
		return contextName + "X" + StringUtils.untokenize(featureNames, "X");
	}

	public String getName() {
		return makeName(featureContext.name, featureNames);
	}

	public String toString() {
		return getName();
	}
}
