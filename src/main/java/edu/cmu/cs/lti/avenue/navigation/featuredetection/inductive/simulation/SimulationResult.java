/*
 * Gathers simulated arcs and nodes from many graphs into two lists. add appends another result's
 * entries without merging, so the same arc reported twice appears twice.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation;

import java.util.ArrayList;
import java.util.List;

/**
 * The arcs and nodes that observing some sentences would create, summed over graphs with add().
 */
public class SimulationResult {

	private final ArrayList<SimulatedArc> arcs;
	private final ArrayList<SimulatedNode> nodes;

	public SimulationResult() {
		this(new ArrayList<SimulatedArc>(), new ArrayList<SimulatedNode>());
	}

	public SimulationResult(ArrayList<SimulatedArc> arcs, ArrayList<SimulatedNode> nodes) {
		this.arcs = arcs;
		this.nodes = nodes;
	}

	public void add(SimulationResult other) {
		arcs.addAll(other.arcs);
		nodes.addAll(other.nodes);
	}

	/**
	 * Returns the live list, not a copy, so later add calls show up in it.
	 */
	public List<SimulatedArc> getCreatedArcs() {
		return arcs;
	}

	public List<SimulatedNode> getCreatedNodes() {
		return nodes;
	}

	public String toString() {
		return "arcs=" + arcs + " nodes=" + nodes;
	}
}
