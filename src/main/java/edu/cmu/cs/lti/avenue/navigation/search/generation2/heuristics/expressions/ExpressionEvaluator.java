/*
 * Declares an evaluator type whose only member is a constructor that takes a
 * FeatureExpressionGraphManager.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.expressions;

import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;

public class ExpressionEvaluator {

	public ExpressionEvaluator(FeatureExpressionGraphManager fegMan) {
	}
}
