/*
 * Scores a hypothesis by summing the contributions of heuristic expressions whose left-hand side
 * has been triggered. The constructor reads the file named by the "<namespace>.dataFile" property.
 * It parses "(* (feature value)) = frequency" lines inside "<pxgy>" sections into a map from
 * (feature, value) to level 3, 2 or 1. updateCurrentState moves each expression whose left side
 * the graph manager now triggers from the untriggered list to the triggered list. scoreHypothesis
 * asks every triggered expression to score the hypothesis's feature structure and created nodes.
 * Because scoring reads only the triggered list, state must be updated before scores can reflect
 * new triggers.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.Hypothesis;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.expressions.HeuristicExpression;

import info.jonclark.lang.Pair;
import info.jonclark.properties.PropertiesException;
import info.jonclark.properties.SmartProperties;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class MILESImplicationalUniversalHeuristic implements NavigationHeuristic {

  /**
   * Maps (feature, value) to level 3, 2 or 1; a repeated pair keeps the last level read.
   */
  private final HashMap<Pair<String, String>, Integer> heuristicData;
  /**
   * Expressions only move from the untriggered list to the triggered list; nothing moves them
   * back.
   */
  private final List<HeuristicExpression> untriggeredExpressions;
  private final List<HeuristicExpression> triggeredExpressions;

  /**
   * Property and file errors propagate; a malformed line inside a section throws
   * HeuristicException, and an unknown frequency word throws ParseException.
   */
  public MILESImplicationalUniversalHeuristic(final Properties props, String propertiesNamespace) throws FileNotFoundException, IOException, PropertiesException, HeuristicException, ParseException {

    this.heuristicData = new HashMap<Pair<String, String>, Integer>();
    this.untriggeredExpressions = new ArrayList<HeuristicExpression>();
    this.triggeredExpressions = new ArrayList<HeuristicExpression>();

    final SmartProperties smartProps = new SmartProperties(props);

    propertiesNamespace = StringUtils.forceSuffix(propertiesNamespace, ".");

    final File heuristicDataFile = smartProps.getPropertyFile(propertiesNamespace + "dataFile");

    BufferedReader in = new BufferedReader(new FileReader(heuristicDataFile));

    String line = null;
    boolean inExpressions = false;

    try {
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.equals("")) {
          // Blank lines leave the current section state unchanged.
          continue;
        } else if (line.startsWith("<")) {
          // Only "<pxgy>" opens a section; any other tag line, including its closing tag, ends it.
          if (line.equals("<pxgy>")) {
            inExpressions = true;
          } else {
            inExpressions = false;
          }
        } else {
          if (inExpressions) {
            if (line.startsWith("(*")) {

              // For "(* (case nom)) = often", the pair text is "case nom", split at the first
              // space; "often" is not a known word, so parsing throws.
              final String fv = StringUtils.substringBetween(line, "(* (", "))");
              final String feature = StringUtils.substringBefore(fv, " ");
              final String value = StringUtils.substringAfter(fv, " ");

              final String strFreq = StringUtils.substringAfter(line, " = ");

              final int freq = parseFrequency(strFreq);

              this.heuristicData.put(new Pair<String, String>(feature, value), freq);

            } else {
              // Any non-blank line inside a section must start with "(*", or loading stops here.
              throw new HeuristicException("Unknown line format: " + line);
            }
          }
        }
      }
    } finally {
      // Closes the reader even when parsing throws.
      in.close();
    }
  }

  /**
   * Exact, case-sensitive match: "always" gives 3, "frequently" gives 2, "occasionally" gives 1,
   * and anything else throws.
   */
  private static int parseFrequency(final String frequency) throws ParseException {
    if (frequency.equals("always")) {
      return 3;
    } else if (frequency.equals("frequently")) {
      return 2;
    } else if (frequency.equals("occasionally")) {
      return 1;
    } else {
      throw new ParseException("Unknown frequency: " + frequency, 0);
    }
  }

  /**
   * Plain sum of the given scores; 0.0 when called with none.
   */
  public double combineHypothesisScores(final double... hyps) {
    double sum = 0.0;
    for (final double hyp : hyps) {
      sum += hyp;
    }
    return sum;
  }

  /**
   * If isLhsTriggered throws, expressions already moved stay in the triggered list.
   */
  public void updateCurrentState(FeatureExpressionGraphManager fegMan) throws SegmenterException, CorpusException {
    // update which triggered expressions we are currently using

    for (int i = 0; i < untriggeredExpressions.size(); i++) {
      final HeuristicExpression expression = untriggeredExpressions.get(i);
      if (expression.isLhsTriggered(fegMan)) {
        triggeredExpressions.add(expression);
        // Removing at i shifts later elements left, so the decrement makes the loop re-examine
        // index i: with [A, B] and A triggered, B moves to index 0 and is still checked.
        untriggeredExpressions.remove(i);
        i--;
      }
    }

  }

  /**
   * Sums scoreUsingRhs over the triggered expressions, giving 0.0 when none are triggered; both
   * hyp.sent and hyp.simulationResult must be set.
   */
  public double scoreHypothesis(final Hypothesis hyp) throws HeuristicException {
    double score = 0.0;

    for (final HeuristicExpression expression : triggeredExpressions) {
      double expressionScore = expression.scoreUsingRhs(hyp.sent.getSentencePair().getFeatureStructure(),
          hyp.simulationResult.getCreatedNodes());
      score += expressionScore;
    }

    return score;
  }

}
