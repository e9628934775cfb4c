/*
 * A node of a parsed tree, with two child lists: children, which sorting may reorder, and
 * parsedChildren, which stays in reading order and is used for printing. The label, leaf position
 * and absolute index are fields that SmartTree fills in. Subtree queries collect nodes in
 * pre-order over the current children. canonical() builds text without labels or child order, used
 * both for sorting and for minimal-pair keys.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import edu.cmu.cs.lti.avenue.trees.cfg.CfgRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * One list of a SmartTree: its values (the atoms) and its children (the nested lists). Equality is
 * identity, so two equal-looking subtrees stay distinct as map keys.
 */
public class TreeNode {

	/** Stands in for the value of a wildcard feature node in canonical text. */
	static final String WILDCARD = "*";

	private final ArrayList<String> values = new ArrayList<String>();
	private final ArrayList<TreeNode> children = new ArrayList<TreeNode>();
	// children in the order they were read; sort() reorders only children
	private final ArrayList<TreeNode> parsedChildren = new ArrayList<TreeNode>();
	private TreeNode parent;

	SmartTree tree;
	/**
	 * -1 marks "not assigned" for this field, terminalIndex and absoluteIndex alike.
	 */
	int labelIndex = -1;
	int terminalIndex = -1;
	int absoluteIndex = -1;

	/**
	 * A node outside any tree, such as a target word built from an alignment. The values are
	 * interned.
	 */
	public TreeNode(String... values) {
		for (String value : values)
			this.values.add(value.intern());
	}

	void addChild(TreeNode child) {
		// Both lists get the child, so sorting one of them leaves the reading order in the other.
		child.parent = this;
		children.add(child);
		parsedChildren.add(child);
	}

	/**
	 * Sets the 1-based sentence position returned by getTerminalIndices() for this leaf.
	 */
	public void setTerminalIndex(int terminalIndex) {
		this.terminalIndex = terminalIndex;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	public ArrayList<TreeNode> getChildren() {
		return children;
	}

	/**
	 * @return null for the root
	 */
	public TreeNode getParentNode() {
		return parent;
	}

	public SmartTree getParentTree() {
		return tree;
	}

	/**
	 * @return the 1-based label index, or -1 if this node is unlabeled
	 */
	public int getTreeLabelingIndex() {
		return labelIndex;
	}

	/**
	 * @return the label prefix followed by the label index, e.g. "f3"
	 */
	public String getNodeLabel() {
		// This needs the node to belong to a SmartTree, since tree stays null for nodes built with
		// the public constructor.
		return tree.labelPrefix + labelIndex;
	}

	/**
	 * @return the 0-based position of this node in getAllNodes() of its tree, in the tree's
	 *         current child order
	 */
	public int getAbsoluteTreeIndex() {
		// Building the list assigns absoluteIndex to every node, and rebuilds it after
		// clearCache(), so the value read next is current.
		tree.getAllNodes();
		return absoluteIndex;
	}

	void collect(List<TreeNode> nodes) {
		nodes.add(this);
		for (TreeNode child : children)
			child.collect(nodes);
	}

	/**
	 * The labeled nodes of this subtree, this node included, in pre-order.
	 */
	public ArrayList<TreeNode> getLabeledNodes() {
		final ArrayList<TreeNode> all = new ArrayList<TreeNode>();
		collect(all);
		final ArrayList<TreeNode> labeled = new ArrayList<TreeNode>();
		for (TreeNode node : all)
			if (node.labelIndex != -1)
				labeled.add(node);
		return labeled;
	}

	/**
	 * The leaves of this subtree, left to right; just this node if it is a leaf.
	 */
	public ArrayList<TreeNode> getTerminalNodes() {
		final ArrayList<TreeNode> all = new ArrayList<TreeNode>();
		collect(all);
		final ArrayList<TreeNode> terminals = new ArrayList<TreeNode>();
		for (TreeNode node : all)
			if (node.children.isEmpty())
				terminals.add(node);
		return terminals;
	}

	/**
	 * The pre-terminals under this node, which carry [POS, word] in a constituent structure.
	 */
	public ArrayList<TreeNode> getLexicalTerminals() {
		// In a constituent structure the leaves are pre-terminal lists such as (NN dog), so the
		// leaf list is returned as is.
		return getTerminalNodes();
	}

	/**
	 * @return the 1-based sentence positions of the leaves under this node, ascending
	 */
	public ArrayList<Integer> getTerminalIndices() {
		final ArrayList<Integer> indices = new ArrayList<Integer>();
		for (TreeNode terminal : getTerminalNodes())
			indices.add(terminal.terminalIndex);
		// Sorting gives ascending positions even after sort() has reordered the children.
		Collections.sort(indices);
		return indices;
	}

	/**
	 * @return the words (second values) of the leaves under this node, joined by single spaces
	 */
	public String getYield() {
		final StringBuilder builder = new StringBuilder();
		for (TreeNode terminal : getTerminalNodes()) {
			// A leaf with fewer than two values has no word and adds nothing.
			if (terminal.values.size() < 2)
				continue;
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(terminal.values.get(1));
		}
		return builder.toString();
	}

	/**
	 * The local rule at this node: the first value, rewritten as the first values of the
	 * children, or, for a pre-terminal, as its word (NN -> dog).
	 */
	public CfgRule toCfgRule() {
		final String[] rhs;
		if (children.isEmpty()) {
			// For the leaf (NN dog) the right side is the values after the first, giving NN ->
			// dog. A leaf with one value gets an empty right side.
			rhs = values.subList(1, values.size()).toArray(new String[values.size() - 1]);
		} else {
			rhs = new String[children.size()];
			for (int i = 0; i < rhs.length; i++)
				rhs[i] = children.get(i).values.get(0);
		}
		return new CfgRule(values.get(0), rhs);
	}

	/**
	 * Text of this subtree with its children sorted by their own canonical text, without
	 * labels. Nodes in masked (may be null) show WILDCARD for their second value.
	 * 
	 * @param reorder
	 *            also put the children of every node in that order
	 */
	String canonical(Set<TreeNode> masked, boolean reorder) {
		// All keys are computed before any sort, and with reorder set each recursive call has
		// already sorted that child's own children.
		final IdentityHashMap<TreeNode, String> keys = new IdentityHashMap<TreeNode, String>();
		for (TreeNode child : children)
			keys.put(child, child.canonical(masked, reorder));
		if (reorder) {
			// Collections.sort is stable, so children with equal text keep their relative order.
			Collections.sort(children, new Comparator<TreeNode>() {
				public int compare(TreeNode a, TreeNode b) {
					return keys.get(a).compareTo(keys.get(b));
				}
			});
		}
		// The keys are put in the same order as the sorted children, so the text does not depend
		// on reorder.
		final ArrayList<String> sortedKeys = new ArrayList<String>(keys.values());
		Collections.sort(sortedKeys);

		final ArrayList<String> items = new ArrayList<String>();
		for (String value : values)
			items.add(quote(value));
		if (masked != null && masked.contains(this))
			items.set(1, WILDCARD);
		items.addAll(sortedKeys);
		// For example, (S (b) (a x)) gives "(S (a x) (b))", because "(a" sorts before "(b".
		return "(" + String.join(" ", items) + ")";
	}

	private static String quote(String value) {
		// A value is printed bare only when it reads back as the same atom. That means it is the
		// lone double quote, or it does not start with a quote and holds no whitespace or
		// parentheses. Any other value is wrapped in quotes.
		boolean plain = value.equals("\"") || value.length() > 0 && value.charAt(0) != '"';
		for (int i = 0; plain && i < value.length(); i++) {
			final char c = value.charAt(i);
			plain = !Character.isWhitespace(c) && c != '(' && c != ')';
		}
		return plain ? value : "\"" + value + "\"";
	}

	private void append(StringBuilder builder, SmartTree.LabelDisplay display) {
		builder.append('(');
		boolean first = true;
		if (display == SmartTree.LabelDisplay.SQUARE_BRACKETS && labelIndex != -1) {
			builder.append('[').append(getNodeLabel()).append(']');
			first = false;
		}
		for (String value : values) {
			if (!first)
				builder.append(' ');
			builder.append(quote(value));
			first = false;
		}
		// Printing walks parsedChildren, so output keeps reading order after sort(), and the
		// labels, which were given in that order, match when the text is parsed again.
		for (TreeNode child : parsedChildren) {
			if (!first)
				builder.append(' ');
			child.append(builder, display);
			first = false;
		}
		builder.append(')');
	}

	/**
	 * One line of parseable text, children in parsed order.
	 */
	@Override
	public String toString() {
		return toString(SmartTree.LabelDisplay.NONE);
	}

	public String toString(SmartTree.LabelDisplay display) {
		final StringBuilder builder = new StringBuilder();
		append(builder, display);
		return builder.toString();
	}
}
