/*
 * Scores hypotheses against a table of (feature, value) frequency levels read from the file named
 * by the "<namespace>.dataFile" property. Only lines within "<px>" sections count. Each "(*
 * (feature value)) = word" line maps its pair to 3, 2 or 1 for "always", "frequently" or
 * "occasionally". A hypothesis earns, for each node its simulation created, that node's evidence
 * count times the level of its exact feature name and value. No state is kept between calls, and
 * combined scores are plain sums.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulatedNode;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.Hypothesis;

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
import java.util.HashMap;
import java.util.Properties;

public class WALSImplicationalUniversalHeuristic implements NavigationHeuristic {

  /**
   * Maps (feature, value) to level 3, 2 or 1; a repeated pair keeps the last level read.
   */
  private final HashMap<Pair<String, String>, Integer> heuristicData;

  /**
   * Property and file errors propagate; a malformed line inside a section throws
   * HeuristicException, and an unknown frequency word throws ParseException.
   */
  public WALSImplicationalUniversalHeuristic(final Properties props, String propertiesNamespace) throws FileNotFoundException, IOException, PropertiesException, HeuristicException, ParseException {

    this.heuristicData = new HashMap<Pair<String, String>, Integer>();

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
          continue;
        } else if (line.startsWith("<")) {
          // Only "<px>" opens a section; any other tag line closes it, and blank lines change
          // nothing.
          if (line.equals("<px>")) {
            inExpressions = true;
          } else {
            inExpressions = false;
          }
        } else {
          if (inExpressions) {
            if (line.startsWith("(*")) {

              // For "(* (number pl)) = frequently", the pair text "number pl" splits at its first
              // space into feature "number" and value "pl", with level 2.
              final String fv = StringUtils.substringBetween(line, "(* (", "))");
              final String feature = StringUtils.substringBefore(fv, " ");
              final String value = StringUtils.substringAfter(fv, " ");

              final String strFreq = StringUtils.substringAfter(line, " = ");

              final int freq = parseFrequency(strFreq);

              this.heuristicData.put(new Pair<String, String>(feature, value), freq);

            } else {
              // Inside a section, every non-blank line must start with "(*", or loading aborts.
              throw new HeuristicException("Unknown line format: " + line);
            }
          }
        }
      }
    } finally {
      // Closes the reader on every exit path, including exceptions.
      in.close();
    }
  }

  /**
   * Exact, case-sensitive match; any other word throws with offset 0.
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
   * Plain sum of the given scores; 0.0 when none are given.
   */
  public double combineHypothesisScores(final double... hyps) {
    double sum = 0.0;
    for (final double hyp : hyps) {
      sum += hyp;
    }
    return sum;
  }

  public void updateCurrentState(FeatureExpressionGraphManager fegMan) throws SegmenterException {
    // no state update
  }

  /**
   * For example, a created node whose pair is listed as "frequently" and which has evidence count
   * 3 adds 3 × 2 = 6; unlisted pairs add 0.
   */
  public double scoreHypothesis(final Hypothesis hyp) throws HeuristicException {
    double score = 0.0;

    for (final SimulatedNode simulatedNode : hyp.simulationResult.getCreatedNodes()) {
      final String name = simulatedNode.getFeatureName();
      final String value = simulatedNode.getFeatureValue();
      final int evidenceCount = simulatedNode.getEvidenceCount();

      // The node's feature name is used unchanged, so the data file must name features exactly as
      // the nodes report them.
      final Pair<String, String> key = new Pair<String, String>(name, value);

      final Integer freq = this.heuristicData.get(key);

      // freq may be null if the value is not in the data
      if (freq == null) {
        score += 0.0;
      } else {
        score += evidenceCount * freq;
      }
    }

    return score;
  }

}
