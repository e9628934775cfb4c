/*
 * Holds one candidate sentence pair with its score, simulation result and a disjointness flag, all
 * public and set by callers. toString joins the score, sentence and simulation result with
 * slashes, so both objects must be non-null when it is called.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ObservableSentencePair;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulationResult;

public class Hypothesis {

	public ObservableSentencePair sent;
	public double score;
	public SimulationResult simulationResult;

	public boolean isDisjoint;

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(score + " / ");
		builder.append(sent.toString() + " / " + "SIMULATION_RESULT: ");
		builder.append(simulationResult.toString());
		return builder.toString();
	}
}
