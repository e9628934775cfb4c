/*
 * Records one successful evaluation of a rule condition as a tree of results. Operands are other
 * Result objects, so pattern matches and traces are gathered by recursing into them. The condition
 * node, condition and implications are set afterwards through setters, and uniqueCopy carries them
 * over unchanged. A caller can therefore branch a partial result and add different operands to
 * each branch. Comments build up as free text and appear in the traces.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.util.ArrayList;

/**
 * One way a condition was satisfied: the results of its arguments (operands), the condition
 * node that produced it and, once the rule has evaluated it, the condition and its implications.
 */
public class ComparisonResult implements Result {

	private final ArrayList<Result> operands;
	private final ArrayList<String> comments;
	private TreeNode conditionNode;
	private Implication[] implications;
	private Condition condition;

	public ComparisonResult(int expectedOperands) {
		this.operands = new ArrayList<Result>(expectedOperands);
		this.comments = new ArrayList<String>(1);
	}

	public void addOperand(Result operand) {
		operands.add(operand);
	}

	public ArrayList<Result> getOperands() {
		return operands;
	}

	/**
	 * A copy with its own operand and comment lists, so adding to it leaves this result as it
	 * is. The operands themselves are shared.
	 */
	public ComparisonResult uniqueCopy() {
		// The capacity leaves room for one more operand without growing the list.
		ComparisonResult copy = new ComparisonResult(operands.size() + 1);
		copy.operands.addAll(operands);
		copy.comments.addAll(comments);
		copy.conditionNode = conditionNode;
		copy.implications = implications;
		copy.condition = condition;
		return copy;
	}

	public void setConditionNode(TreeNode conditionNode) {
		this.conditionNode = conditionNode;
	}

	public TreeNode getConditionNode() {
		return conditionNode;
	}

	public void setImplications(Implication[] implications) {
		this.implications = implications;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Condition getCondition() {
		return condition;
	}

	/**
	 * The pattern matches of all operands, recursively, each match once.
	 */
	public ArrayList<SentencePatternMatch> getPatternMatches() {
		ArrayList<SentencePatternMatch> matches = new ArrayList<SentencePatternMatch>();
		for (Result operand : operands) {
			for (SentencePatternMatch match : operand.getPatternMatches()) {
				// contains relies on equals, which SentencePatternMatch does not override. So a
				// match is dropped as a duplicate only when the same object is reached through two
				// operands, and the order of first appearance is kept.
				if (!matches.contains(match))
					matches.add(match);
			}
		}
		return matches;
	}

	public String getFullTrace() {
		StringBuilder builder = new StringBuilder(getShortTrace());
		for (Result operand : operands) {
			// Each operand's trace is indented by two spaces, and replacing its newlines indents
			// its nested lines too, so depth shows as indentation.
			builder.append("\n  " + operand.getFullTrace().replace("\n", "\n  "));
		}
		return builder.toString();
	}

	public String getShortTrace() {
		String node = (conditionNode == null) ? "" : " "
				+ conditionNode.toString(SmartTree.LabelDisplay.NONE);
		return "[" + getComments() + "]" + node + " " + getPatternMatches();
	}

	public void trimToSize() {
		operands.trimToSize();
		comments.trimToSize();
	}

	public void addComment(String comment) {
		comments.add(comment);
	}

	public String getComments() {
		return String.join(" ", comments);
	}
}
