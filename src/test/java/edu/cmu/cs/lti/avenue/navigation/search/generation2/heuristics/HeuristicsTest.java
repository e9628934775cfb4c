/*
 * Tests the generation2 navigation heuristics on one hypothesis built by hand. Each heuristic
 * reads its data file from the h.dataFile property and scores the hypothesis's simulated nodes.
 * NullHeuristic gives a constant score and combines scores by multiplying them. A data file with
 * an unknown line inside a section must be rejected when the heuristic is built.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics;

import static org.junit.Assert.*;

import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulatedNode;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulationResult;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.Hypothesis;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeuristicsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds properties with the key prefix "h" pointing at a data file in example/navigation.
	 */
	private static Properties data(String file) {
		Properties props = new Properties();
		props.setProperty("h.dataFile", "example/navigation/" + file);
		return props;
	}

	/**
	 * Evidence times weight over the nodes a data file lists: Expression matches the name after
	 * the context prefix (tense-past always, num-pl occasionally), WALS the full name (num-pl
	 * always, tense-past occasionally).
	 */
	@Test
	public void scoresSimulatedNodes() throws Exception {
		Hypothesis hyp = new Hypothesis();
		// Three simulated nodes; the third argument is the evidence count, e.g. 2 for tense-past
		// and 1 for num-pl.
		hyp.simulationResult = new SimulationResult(new ArrayList<>(), new ArrayList<>(Arrays.asList(
				new SimulatedNode("anyXc-tense", "tense-past", 2), new SimulatedNode("anyXnp-number", "num-pl", 1),
				new SimulatedNode("anyXc-tense", "tense-present", 5))));

		assertEquals(1.0, new NullHeuristic(null, "h").scoreHypothesis(hyp), 0);
		// tense-past weighs 3 (always) and num-pl 1 (occasionally): 2*3 + 1*1 = 7; tense-present
		// adds nothing.
		assertEquals(2 * 3 + 1 * 1, new ExpressionNavigationHeuristic(data("expression-heuristic.txt"), "h").scoreHypothesis(hyp), 0);
		// With the weights swapped, num-pl 3 and tense-past 1: 2*1 + 1*3 = 5.
		assertEquals(2 * 1 + 1 * 3, new WALSImplicationalUniversalHeuristic(data("wals-heuristic.txt"), "h").scoreHypothesis(hyp), 0);
		// no expression has been triggered
		assertEquals(0, new MILESImplicationalUniversalHeuristic(data("miles-heuristic.txt"), "h").scoreHypothesis(hyp), 0);
		// 1 * 2 * 3 = 6.
		assertEquals(6, new NullHeuristic(null, "h").combineHypothesisScores(1, 2, 3), 0);
	}

	@Test(expected = HeuristicException.class)
	public void rejectsUnknownLineInSection() throws Exception {
		File file = tmp.newFile("bad.txt");
		FileWriter out = new FileWriter(file);
		// "tense past = always" is not a line the px section accepts, so the constructor must
		// throw HeuristicException.
		out.write("<px>\ntense past = always\n</px>\n");
		out.close();
		Properties props = new Properties();
		props.setProperty("h.dataFile", file.getPath());
		new ExpressionNavigationHeuristic(props, "h");
	}
}
