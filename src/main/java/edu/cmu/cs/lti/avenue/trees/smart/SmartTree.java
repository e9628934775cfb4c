/*
 * Parses an s-expression into TreeNodes, then walks it once in pre-order to tie every node to this
 * tree and hand out labels and leaf positions. Node lists are built lazily from the current child
 * order and cached. sort() reorders children in place, so it must drop those caches. Absolute
 * indices follow the sorted order once sort() has run, while labels and leaf positions stay as
 * parsed.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A tree read from an s-expression such as (S1 (S (NP (NNP Mary)) (VP (VBD ate)))). Inside a list,
 * bare atoms become the node's values and nested lists its children, each in order; their relative
 * order is not kept. Values are interned so that they may be compared with ==. An atom starting
 * with a double quote runs to the next double quote, which lets it hold spaces and parentheses; a
 * lone double quote is an atom of its own.
 * <p>
 * Labels (prefix plus a 1-based index, e.g. n7) are given in pre-order at parse time and are kept
 * by sort(). toString() prints the children in their parsed order, so a sorted tree that is
 * written out and read back gets the same labels again.
 */
public class SmartTree {

	/**
	 * Which nodes receive labels at parse time.
	 */
	public static enum LabelMode {
		/** Every node, as in constituent structures and rules. */
		LABEL_ALL_NODES,
		/** The root and every second level below it, as in feature structures. */
		LABEL_ODD_NODES
	}

	/**
	 * How labels are shown when printing. Only NONE output can be parsed back.
	 */
	public static enum LabelDisplay {
		NONE,
		/** "[f2]" right after the opening parenthesis of each labeled node. */
		SQUARE_BRACKETS
	}

	private final TreeNode root;
	/**
	 * TreeNode.getNodeLabel() reads this field to build a node's name.
	 */
	final String labelPrefix;

	/**
	 * Null means the list is not built yet or was dropped by clearCache(); each getter rebuilds
	 * its own list on demand.
	 */
	private Vector<TreeNode> allNodes;
	private ArrayList<TreeNode> labeledNodes;
	private ArrayList<TreeNode> unlabeledNodes;
	private ArrayList<TreeNode> terminalNodes;

	private SmartTree(TreeNode root, String labelPrefix) {
		this.root = root;
		this.labelPrefix = labelPrefix;
	}

	/**
	 * Reads the first complete expression of text; anything after it is ignored.
	 * 
	 * @throws ParseException
	 *             if the text does not start with '(' (after whitespace) or is unbalanced
	 */
	public static SmartTree parse(String text, String labelPrefix, LabelMode mode) throws ParseException {
		// A one-element array lets the recursive readNode calls advance a single shared position.
		final int[] pos = new int[] { skipWhitespace(text, 0) };
		if (pos[0] >= text.length() || text.charAt(pos[0]) != '(')
			throw new ParseException("Tree must start with '(': " + text, pos[0]);

		final SmartTree tree = new SmartTree(readNode(text, pos), labelPrefix);
		// Both counters start at 0 and are pre-incremented, so the first label and the first leaf
		// position are both 1.
		tree.label(tree.root, 0, mode, new int[] { 0, 0 });
		return tree;
	}

	private static int skipWhitespace(String text, int pos) {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos;
	}

	/**
	 * Reads the list whose '(' is at pos[0] and leaves pos[0] just after its ')'.
	 */
	private static TreeNode readNode(String text, int[] pos) throws ParseException {
		final TreeNode node = new TreeNode();
		pos[0]++;
		while (true) {
			pos[0] = skipWhitespace(text, pos[0]);
			if (pos[0] >= text.length())
				throw new ParseException("Unbalanced parentheses: " + text, pos[0]);

			final char c = text.charAt(pos[0]);
			if (c == ')') {
				pos[0]++;
				return node;
			} else if (c == '(') {
				node.addChild(readNode(text, pos));
			} else if (c == '"' && pos[0] + 1 < text.length() && text.charAt(pos[0] + 1) != ')'
			    && !Character.isWhitespace(text.charAt(pos[0] + 1))) {
				// The quoted value ends at the next double quote wherever it is, so it may span
				// spaces and parentheses; the quotes themselves are dropped.
				final int end = text.indexOf('"', pos[0] + 1);
				if (end == -1)
					throw new ParseException("Unterminated quoted value: " + text, pos[0]);
				node.getValues().add(text.substring(pos[0] + 1, end).intern());
				pos[0] = end + 1;
			} else {
				// A bare atom runs to whitespace or a parenthesis. A double quote that failed the
				// test above (followed by ')' or whitespace, or last in the text) is read here and
				// becomes a value of its own.
				final int start = pos[0];
				while (pos[0] < text.length() && !Character.isWhitespace(text.charAt(pos[0]))
				    && text.charAt(pos[0]) != '(' && text.charAt(pos[0]) != ')')
					pos[0]++;
				node.getValues().add(text.substring(start, pos[0]).intern());
			}
		}
	}

	/**
	 * Pre-order walk giving labels (counters[0]) and 1-based sentence positions to the leaves
	 * (counters[1]).
	 */
	private void label(TreeNode node, int depth, LabelMode mode, int[] counters) {
		node.tree = this;
		// Depth 0 is the root, so LABEL_ODD_NODES labels the root, its grandchildren and so on.
		// For (S (NP (NNP Mary))) that gives S=1 and NNP=2, while LABEL_ALL_NODES gives S=1, NP=2,
		// NNP=3.
		if (mode == LabelMode.LABEL_ALL_NODES || depth % 2 == 0)
			node.labelIndex = ++counters[0];
		// Labelling runs right after parsing, so leaves are met left to right in reading order and
		// positions count words from 1.
		if (node.getChildren().isEmpty())
			node.terminalIndex = ++counters[1];
		for (TreeNode child : node.getChildren())
			label(child, depth + 1, mode, counters);
	}

	public TreeNode getRootNode() {
		return root;
	}

	/**
	 * All nodes in pre-order over the current child order. A node's position here is its
	 * absolute tree index.
	 */
	public Vector<TreeNode> getAllNodes() {
		if (allNodes == null) {
			final Vector<TreeNode> nodes = new Vector<TreeNode>();
			root.collect(nodes);
			for (int i = 0; i < nodes.size(); i++)
				nodes.get(i).absoluteIndex = i;
			allNodes = nodes;
		}
		return allNodes;
	}

	/**
	 * The labeled nodes in label order, so element i has label i+1.
	 */
	public ArrayList<TreeNode> getLabeledNodes() {
		if (labeledNodes == null) {
			labeledNodes = root.getLabeledNodes();
			// After sort() the pre-order walk may meet labels out of numeric order; sorting by
			// labelIndex restores label order.
			Collections.sort(labeledNodes, new Comparator<TreeNode>() {
				public int compare(TreeNode a, TreeNode b) {
					return Integer.compare(a.labelIndex, b.labelIndex);
				}
			});
		}
		return labeledNodes;
	}

	public ArrayList<TreeNode> getUnlabeledNodes() {
		if (unlabeledNodes == null) {
			unlabeledNodes = new ArrayList<TreeNode>();
			// The list is built from getAllNodes(), so it follows the current child order.
			for (TreeNode node : getAllNodes())
				if (node.labelIndex == -1)
					unlabeledNodes.add(node);
		}
		return unlabeledNodes;
	}

	/**
	 * The leaves, left to right.
	 */
	public ArrayList<TreeNode> getTerminalNodes() {
		// The walk is pre-order over the current children, so after sort() the order follows the
		// sorted children rather than sentence position.
		if (terminalNodes == null)
			terminalNodes = root.getTerminalNodes();
		return terminalNodes;
	}

	public TreeNode getByAbsoluteTreeIndex(int index) {
		return getAllNodes().get(index);
	}

	/**
	 * Recursively orders every node's children by their canonical text, so that trees holding
	 * the same multisets of children become identical. Labels are kept; the cached node lists
	 * are dropped.
	 */
	public void sort() {
		// With reorder set, each node's children are sorted before the node builds its own text,
		// so parents sort on already-sorted child text. The returned text is not needed here.
		root.canonical(null, true);
		// This call is required after reordering, because the cached lists and absolute indices
		// were built over the old child order.
		clearCache();
	}

	/**
	 * Drops the cached node lists; they are rebuilt on the next call.
	 */
	public void clearCache() {
		allNodes = null;
		labeledNodes = null;
		unlabeledNodes = null;
		terminalNodes = null;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	public String toString(LabelDisplay display) {
		return root.toString(display);
	}
}
