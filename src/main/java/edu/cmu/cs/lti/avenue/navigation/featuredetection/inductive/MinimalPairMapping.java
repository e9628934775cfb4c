/*
 * Record of one minimal pair reading of a sentence. Its fields are public and final, but the
 * arrays and the delta are stored as given, without copies, so callers must not change them after
 * construction.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTreeDelta;

/**
 * One way of reading a sentence as a member of a minimal pair: the features whose values were
 * turned into wildcards, the values this sentence holds for them and the masked feature structure
 * that all members of the pair share. Sentences whose masked structures are equal share the id.
 */
public class MinimalPairMapping {

	/**
	 * The id is taken as given; nothing here checks that it matches the wildcard structure.
	 */
	public final int id;
	public final String[] featureNames;
	public final String[] featureValues;
	public final SmartTreeDelta wildcardFeatureStructure;
	public final FeatureContext featureContext;

	/**
	 * @param featureValues
	 *            parallel to featureNames
	 */
	public MinimalPairMapping(int id, String[] featureNames, String[] featureValues,
			SmartTreeDelta wildcardFeatureStructure, FeatureContext featureContext) {
		this.id = id;
		this.featureNames = featureNames;
		this.featureValues = featureValues;
		this.wildcardFeatureStructure = wildcardFeatureStructure;
		this.featureContext = featureContext;
	}
}
