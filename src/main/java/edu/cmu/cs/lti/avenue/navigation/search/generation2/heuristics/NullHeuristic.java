/*
 * Gives every hypothesis the same score of 1.0 and ignores its configuration, so no hypothesis is
 * preferred over another. Scores combine by plain summation, and no state is kept.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.Hypothesis;

import java.util.Properties;

public class NullHeuristic implements NavigationHeuristic {

  /**
   * Both arguments are ignored.
   */
  public NullHeuristic(Properties props, String namespace) {

  }

  /**
   * Returns the sum, or 0.0 when no scores are given.
   */
  public double combineHypothesisScores(double... hyps) {
    double sum = 0.0;
    for (double hyp : hyps) {
      sum += hyp;
    }
    return sum;
  }

  public void updateCurrentState(FeatureExpressionGraphManager fegMan) throws SegmenterException {
    // no state update
  }

  public double scoreHypothesis(Hypothesis hyp) {
    return 1.0;
  }

}
