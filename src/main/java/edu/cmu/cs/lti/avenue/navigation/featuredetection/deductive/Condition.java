/*
 * An immutable holder for one weighted rule clause: its weight, the condition's tree node, and the
 * implications that apply when it holds. Instances are only built and read, never changed.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

/**
 * One (if weight condition (then ...)) clause of a rule. Equality is identity, so each clause
 * counts separately when the results are tallied.
 */
public class Condition {
	private final float weight;
	private final TreeNode conditionNode;
	private final Implication[] implications;

	public Condition(float weight, TreeNode conditionNode, Implication[] implications) {
		this.weight = weight;
		this.conditionNode = conditionNode;
		this.implications = implications;
	}

	public float getWeight() {
		return weight;
	}

	public TreeNode getConditionNode() {
		return conditionNode;
	}

	public Implication[] getImplications() {
		return implications;
	}
}
