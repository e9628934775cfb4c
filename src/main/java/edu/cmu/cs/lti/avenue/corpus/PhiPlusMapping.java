/*
 * Parses and prints the phi-plus text, and answers head and phi-inverse queries by turning indices
 * into nodes of the pair's source c-structure. deserialize splits the text at its last '[' into
 * the phi-inverse rows and the head list. The query methods convert between 1-based labeling
 * indices and the 0-based stored values, and getCNode looks nodes up by their position in
 * pre-order. The two arrays are stored as given and are never changed afterwards.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps the labeled f-structure nodes to source c-structure nodes (phi inverse) and each c-node to
 * its immediate head. All stored indices are 0-based c-node indices (labeling index - 1); 999
 * stands for an imperative subject with no c-node. Serialized as the phi-inverse rows followed by
 * the head of each c-node: "[[0],[3,5],[],[999]] [0,4,3,3,5,5,8,6,8,1]".
 */
public class PhiPlusMapping {

	/**
	 * Matches one bracketed list with no nested brackets; the list may be empty, as in "[]".
	 */
	private static final Pattern ROW = Pattern.compile("\\[([^\\[\\]]*)\\]");

	private final int[][] phiInverse;
	private final int[] headMapping;

	/**
	 * @param phiInverse
	 *            row r holds the 0-based c-node indices of the f-node labeled r+1
	 * @param headMapping
	 *            slot k holds the 0-based index of the head of the c-node labeled k+1; a node that
	 *            is its own head ends a head chain
	 */
	public PhiPlusMapping(final int[][] phiInverse, final int[] headMapping) {
		this.phiInverse = phiInverse;
		this.headMapping = headMapping;
	}

	public static PhiPlusMapping deserialize(final String text) throws ParseException {
		final String trimmed = text.trim();
		// The head list is the last bracketed list, so the text is split at its '['. A split of -1
		// (no '[') or 0 (the only '[' comes first) is rejected.
		final int split = trimmed.lastIndexOf('[');
		if (split <= 0 || !trimmed.startsWith("[")) {
			throw new ParseException("Bad phiplus mapping: " + text, 0);
		}
		// In the example, phiPart is "[[0],[3,5],[],[999]]".
		final String phiPart = trimmed.substring(0, split).trim();
		if (!phiPart.startsWith("[") || !phiPart.endsWith("]")) {
			throw new ParseException("Bad phi-inverse rows: " + text, 0);
		}

		final ArrayList<int[]> rows = new ArrayList<int[]>();
		// The outer brackets are removed so that ROW matches each inner row. Text between the rows
		// is not checked.
		final Matcher m = ROW.matcher(phiPart.substring(1, phiPart.length() - 1));
		while (m.find()) {
			rows.add(parseInts(m.group(1), text));
		}
		final Matcher head = ROW.matcher(trimmed.substring(split));
		// matches() requires the head part to be exactly one bracketed list with nothing after it.
		if (!head.matches()) {
			throw new ParseException("Bad head mapping: " + text, split);
		}
		return new PhiPlusMapping(rows.toArray(new int[rows.size()][]), parseInts(head.group(1), text));
	}

	private static int[] parseInts(final String list, final String text) throws ParseException {
		if (list.trim().length() == 0) {
			return new int[0];
		}
		// Each item is trimmed, so "3, 5" is read as 3 and 5. An empty item, as in "3,,5", raises
		// the bad-number ParseException.
		final String[] tokens = list.split(",");
		final int[] ints = new int[tokens.length];
		try {
			for (int i = 0; i < tokens.length; i++) {
				ints[i] = Integer.parseInt(tokens[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new ParseException("Bad number in phiplus mapping: " + text, 0);
		}
		return ints;
	}

	/**
	 * Follows the head chain from a c-node until a node is its own head. A longer cycle stops at
	 * the last node before the chain comes back to a node already visited.
	 * 
	 * @param cNodeIndex
	 *            1-based c-node labeling index
	 * @return 1-based labeling index of the ultimate head
	 */
	public int getUltimateHead(final int cNodeIndex) {
		final HashSet<Integer> visited = new HashSet<Integer>();
		// Example with the head list [0,4,3,3,5,5,8,6,8,1]: c-node 2 starts at slot 1, moves to 4,
		// then to 5; slot 5 holds 5, which was already visited, so the result is 5 + 1 = 6.
		int current = cNodeIndex - 1;
		visited.add(current);
		// Set.add returns false for a repeat, which ends the loop both for a self-headed node and
		// for a longer cycle.
		while (visited.add(headMapping[current])) {
			current = headMapping[current];
		}
		return current + 1;
	}

	/**
	 * @return the ultimate head of cNode, a node of pair's source c-structure
	 */
	public TreeNode getUltimateHead(final SentencePair pair, final TreeNode cNode) throws CorpusException {
		// -1 is the labeling index of a node that carries no label.
		if (cNode.getTreeLabelingIndex() == -1) {
			throw new CorpusException("Not a labeled c-node: " + cNode);
		}
		return getCNode(pair, getUltimateHead(cNode.getTreeLabelingIndex()) - 1);
	}

	/**
	 * @return the immediate head of cNode, a node of pair's source c-structure
	 */
	public TreeNode getImmediateHead(final SentencePair pair, final TreeNode cNode) {
		return getCNode(pair, getImmediateHead(cNode.getTreeLabelingIndex()) - 1);
	}

	/**
	 * Takes and returns 1-based c-node indices.
	 */
	public int getImmediateHead(final int cNodeIndex) {
		// E.g. with headMapping[0] == 0, c-node 1 returns 1, i.e. itself.
		return headMapping[cNodeIndex - 1] + 1;
	}

	/**
	 * @param cNodeIndex
	 *            0-based c-node index
	 * @return the 0-based indices of the other c-nodes whose immediate head it is
	 */
	public int[] getImmediateDependents(final int cNodeIndex) {
		int n = 0;
		// Matches go into a full-size buffer and only the n found are copied into an exact-size
		// result, in ascending order.
		final int[] dependents = new int[headMapping.length];
		for (int k = 0; k < headMapping.length; k++) {
			// The k != cNodeIndex test leaves out a node that is its own head. With the example
			// head list, index 3 is named by slots 2 and 3, so the result is [2].
			if (k != cNodeIndex && headMapping[k] == cNodeIndex) {
				dependents[n++] = k;
			}
		}
		final int[] result = new int[n];
		System.arraycopy(dependents, 0, result, 0, n);
		return result;
	}

	/**
	 * @param fNodeIndex
	 *            1-based labeling index of an f-node
	 * @return the 0-based c-node indices of its phi inverse (999 for an imperative subject)
	 */
	public int[] getPhiInverse(final int fNodeIndex) throws CorpusException {
		if (fNodeIndex < 1 || fNodeIndex > phiInverse.length) {
			throw new CorpusException("No phi-inverse row for f-node " + fNodeIndex + " (" + phiInverse.length
					+ " rows)");
		}
		return phiInverse[fNodeIndex - 1];
	}

	/**
	 * @return the shallowest c-node of fNode's phi inverse in pair's source c-structure (the
	 *         first one on a tie)
	 */
	public TreeNode getPhiInverseTop(final SentencePair pair, final TreeNode fNode) throws CorpusException {
		TreeNode top = null;
		int topDepth = Integer.MAX_VALUE;
		for (final int c : getPhiInverse(fNode.getTreeLabelingIndex())) {
			// Any value at or beyond the head-list length is refused, so an imperative-subject
			// entry (999) fails here whenever the head list has fewer than 1000 slots.
			if (c < 0 || c >= headMapping.length) {
				throw new CorpusException("f-node " + fNode.getTreeLabelingIndex() + " maps to no c-node (" + c + ")");
			}
			final TreeNode cNode = getCNode(pair, c);
			int depth = 0;
			// Depth is the number of parent steps to the root. The strict < below keeps the first
			// node when depths tie.
			for (TreeNode n = cNode.getParentNode(); n != null; n = n.getParentNode()) {
				depth++;
			}
			if (depth < topDepth) {
				top = cNode;
				topDepth = depth;
			}
		}
		// top stays null only when the row is empty.
		if (top == null) {
			throw new CorpusException("Empty phi inverse for f-node " + fNode.getTreeLabelingIndex());
		}
		return top;
	}

	/**
	 * In a c-structure every node is labeled in pre-order, so the node with 0-based index k is
	 * element k of getAllNodes().
	 */
	private static TreeNode getCNode(final SentencePair pair, final int index) {
		return pair.getSourceConstituentStructure().getAllNodes().get(index);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < phiInverse.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			append(builder, phiInverse[i]);
		}
		// The space separates the two parts, and the output has the form that deserialize reads
		// back.
		builder.append("] ");
		append(builder, headMapping);
		return builder.toString();
	}

	private static void append(final StringBuilder builder, final int[] ints) {
		builder.append("[");
		for (int i = 0; i < ints.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(ints[i]);
		}
		builder.append("]");
	}
}
