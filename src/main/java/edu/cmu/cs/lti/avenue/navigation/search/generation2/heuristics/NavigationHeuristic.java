/*
 * Defines a pluggable scoring strategy for hypotheses: score a single one, combine several scores
 * into one, and refresh internal state from the current feature-expression graph manager.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.Hypothesis;

public interface NavigationHeuristic {

  public double scoreHypothesis(Hypothesis hyp) throws HeuristicException;

  public double combineHypothesisScores(double... hyps);

  public void updateCurrentState(FeatureExpressionGraphManager fegMan) throws SegmenterException, CorpusException;

}
