/*
 * Accumulates the node lists produced as a constituent function is applied to one sentence match.
 * addResult appends each step's nodes together with a printable trace line, and the last list
 * added is what callers read. getCurrentResult indexes the last step, so at least one addResult
 * must come before it, toString or getShortTrace. Unlike ComparisonResult, it reports exactly one
 * pattern match, the one it came from.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.util.ArrayList;

/**
 * The nodes a constituent function reaches for one sentence match, step by step (f-node, c-node,
 * head, words, target words). Each step appends a new node list; the latest one is the current
 * result.
 */
public class LexicalResult implements Result {

	private SentencePatternMatch patternMatch;
	private final ArrayList<ArrayList<TreeNode>> steps = new ArrayList<ArrayList<TreeNode>>(5);
	private final ArrayList<String> stepTraces = new ArrayList<String>(5);
	private final ArrayList<String> comments = new ArrayList<String>(1);

	public void setPatternMatch(SentencePatternMatch patternMatch) {
		this.patternMatch = patternMatch;
	}

	public SentencePatternMatch getPatternMatch() {
		return patternMatch;
	}

	public void addResult(ArrayList<TreeNode> nodes, TreeNode functionNode, String stepName) {
		steps.add(nodes);
		stepTraces.add(stepName + " " + functionNode.toString(SmartTree.LabelDisplay.NONE)
				+ ": " + nodes);
	}

	public ArrayList<TreeNode> getCurrentResult() {
		return steps.get(steps.size() - 1);
	}

	/**
	 * The words (second value) of the current nodes.
	 */
	public String[] getCurrentResultLexicons() throws CorpusException {
		ArrayList<TreeNode> nodes = getCurrentResult();
		String[] words = new String[nodes.size()];
		for (int i = 0; i < words.length; i++) {
			// Each node must hold exactly two values, the POS tag and then the word. Any other
			// count aborts the whole conversion with a CorpusException rather than skipping the
			// node.
			if (nodes.get(i).getValues().size() != 2)
				throw new CorpusException("Expected 2 values: POS tag and lexical entry");
			words[i] = nodes.get(i).getValues().get(1);
		}
		return words;
	}

	public ArrayList<SentencePatternMatch> getPatternMatches() {
		return Rule.toArrayList(patternMatch);
	}

	public String getFullTrace() {
		// The full trace puts the match and comments first, then each step on its own line.
		return patternMatch + " [" + getComments() + "]\n" + String.join("\n", stepTraces);
	}

	public String getShortTrace() {
		return patternMatch + " " + stepTraces.get(stepTraces.size() - 1);
	}

	public void trimToSize() {
		steps.trimToSize();
		stepTraces.trimToSize();
		comments.trimToSize();
	}

	public void addComment(String comment) {
		comments.add(comment);
	}

	public String getComments() {
		return String.join(" ", comments);
	}

	@Override
	public String toString() {
		return getCurrentResult().toString();
	}
}
