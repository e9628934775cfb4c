/*
 * Tests SmartTree parsing and printing for constituent structures, feature structures and quoted
 * rule atoms. It also covers the two labeling modes, sorting with stable labels, rejection of
 * malformed input, and SmartTreeDelta equality when wildcard nodes are masked.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree.LabelDisplay;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree.LabelMode;

public class SmartTreeTest {

	private static final String CSTRUCT = "(S1 (S (NP (NNP Mary)) (VP (VBD ate) (NP (DT the) (NN apple))) (. .)))";
	private static final String FSTRUCT = "((undergoer ((np-number num-pl) (np-function fn-undergoer)))"
	    + " (actor ((np-person person-third))) (c-polarity polarity-positive))";

	/**
	 * Joins node labels in iteration order into a list string, so node order and labeling can be
	 * checked with one string comparison.
	 */
	private static String labels(Iterable<TreeNode> nodes) {
		final ArrayList<String> labels = new ArrayList<String>();
		for (TreeNode node : nodes)
			labels.add(node.getNodeLabel());
		return labels.toString();
	}

	@Test
	public void constituentStructureRoundTripsWithPreOrderLabels() throws ParseException {
		// Every node is numbered in pre-order, and words are values, not nodes: S1 n1, S n2, NP
		// n3, NNP n4, VP n5, VBD n6, NP n7, DT n8, NN n9, "." n10.
		final SmartTree tree = SmartTree.parse(CSTRUCT, "n", LabelMode.LABEL_ALL_NODES);
		assertEquals(CSTRUCT, tree.toString());
		assertEquals(CSTRUCT, SmartTree.parse(tree.toString(), "n", LabelMode.LABEL_ALL_NODES).toString());
		assertEquals("[n1, n2, n3, n4, n5, n6, n7, n8, n9, n10]", labels(tree.getAllNodes()));
		// assertSame passes only if the parsed value is the very object of the literal, so
		// category strings come back interned.
		assertSame("NP", tree.getAllNodes().get(2).getValues().get(0));

		final TreeNode vp = tree.getAllNodes().get(4);
		// Terminal indices start at 1, with Mary as 1, so the VP covers words 2 to 4.
		assertEquals(Arrays.asList(2, 3, 4), vp.getTerminalIndices());
		assertEquals("ate the apple", vp.getYield());
		assertEquals("VP -> VBD NP", vp.toCfgRule().toString());
		assertEquals("([n5] VP ([n6] VBD ate) ([n7] NP ([n8] DT the) ([n9] NN apple)))",
		    vp.toString(LabelDisplay.SQUARE_BRACKETS));
	}

	@Test
	public void featureStructureLabelsOddLevelsAndKeepsThemThroughSort() throws ParseException {
		// multi-line input with trailing text, as rule files and seed lines give it
		final SmartTree tree = SmartTree.parse("\n  " + FSTRUCT.replace(" (actor", "\n\t(actor") + "</value>", "f",
		    LabelMode.LABEL_ODD_NODES);
		assertEquals(FSTRUCT, tree.toString());
		// Counting the root as level one, only odd levels are labeled: the root is f1 and the
		// value structures under undergoer and actor are f2 and f3. The role nodes between them
		// get -1.
		assertEquals("[f1, f2, f3]", labels(tree.getLabeledNodes()));
		assertEquals("undergoer", tree.getLabeledNodes().get(1).getParentNode().getValues().get(0));
		assertEquals(-1, tree.getRootNode().getChildren().get(0).getTreeLabelingIndex());

		// The sort moves actor ahead of undergoer. Absolute indices are then 0-based pre-order
		// over the sorted tree: root 0, actor 1, its value 2, np-person 3, c-polarity 4, undergoer
		// 5, its value 6, np-function 7.
		tree.sort();
		assertEquals("actor", tree.getRootNode().getChildren().get(0).getValues().get(0));
		assertEquals("np-function", tree.getByAbsoluteTreeIndex(7).getValues().get(0));
		assertEquals(7, tree.getByAbsoluteTreeIndex(7).getAbsoluteTreeIndex());
		assertEquals("[f1, f2, f3]", labels(tree.getLabeledNodes()));
		assertEquals("undergoer", tree.getLabeledNodes().get(1).getParentNode().getValues().get(0));
		// printed in parsed order, so the labels survive saving and reloading
		assertEquals(FSTRUCT, tree.toString());
	}

	@Test
	public void quotedAtomsKeepSpacesAndParentheses() throws ParseException {
		// The quoted atom stays one value, spaces and parentheses included, at position 2 after
		// WALS and 81A. Printing puts the quotes back.
		final String rule = "(then (WALS 81A \"SOV (dominant)\"))";
		final SmartTree tree = SmartTree.parse(rule, "r", LabelMode.LABEL_ALL_NODES);
		assertEquals("SOV (dominant)", tree.getRootNode().getChildren().get(0).getValues().get(2));
		assertEquals(rule, tree.toString());
		// a lone double quote is a token of its own, as projected target words may give it
		final String quoteToken = "(S (X \") (NN said) (X \"))";
		assertEquals(quoteToken, SmartTree.parse(quoteToken, "t", LabelMode.LABEL_ALL_NODES).toString());
	}

	@Test
	public void badInputThrowsParseException() {
		// These must all throw: an unclosed parenthesis, empty input, whitespace-only input, text
		// before the opening parenthesis, and an unterminated quote.
		for (String text : new String[] { "(a (b c)", "", "  ", "rule (a)", "(a \"b)" }) {
			try {
				SmartTree.parse(text, "r", LabelMode.LABEL_ALL_NODES);
				fail("parsed: " + text);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void deltaMasksWildcardValuesOnly() throws ParseException {
		final SmartTree a = SmartTree.parse("((actor ((np-number num-sg) (np-person person-third))))", "f",
		    LabelMode.LABEL_ODD_NODES);
		final SmartTree b = SmartTree.parse("((actor ((np-person person-third) (np-number num-pl))))", "f",
		    LabelMode.LABEL_ODD_NODES);
		final SmartTree c = SmartTree.parse("((actor ((np-person person-first) (np-number num-pl))))", "f",
		    LabelMode.LABEL_ODD_NODES);
		// d's extra undergoer sorts after actor, so index 3 is still np-number in all four trees.
		final SmartTree d = SmartTree.parse("((undergoer ((np-number num-sg))) (actor ((np-person person-third) (np-number num-pl))))",
		    "f", LabelMode.LABEL_ODD_NODES);
		a.sort();
		b.sort();
		c.sort();
		d.sort();
		// Index 3 is np-number in every sorted tree here.
		final int[] wildcards = new int[] { 3 };
		assertEquals("np-number", a.getByAbsoluteTreeIndex(3).getValues().get(0));
		final SmartTreeDelta deltaA = new SmartTreeDelta(a, wildcards, true);
		// Changing the array after construction leaves deltaA unchanged, so the delta keeps its
		// own copy of the wildcard indices.
		wildcards[0] = -1;
		assertArrayEquals(new int[] { 3 }, deltaA.getWildcardNodes());

		wildcards[0] = 3;
		// b differs from a only in the masked np-number value, so they are equal. c also differs
		// in np-person, which is not masked, so they are unequal.
		assertEquals(deltaA, new SmartTreeDelta(b, wildcards, true));
		assertEquals(false, deltaA.equals(new SmartTreeDelta(c, wildcards, true)));
		// without exact pairs only the labeled node holding the wildcard is compared
		assertEquals(false, deltaA.equals(new SmartTreeDelta(d, wildcards, true)));
		assertEquals(new SmartTreeDelta(a, wildcards, false), new SmartTreeDelta(d, wildcards, false));
	}
}
