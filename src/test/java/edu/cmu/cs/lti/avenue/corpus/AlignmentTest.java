/*
 * Tests Alignment parsing, canonical printing, lookups in both directions, transposition,
 * rejection of bad input, and building target nodes from an aligned source tree.
 */
package edu.cmu.cs.lti.avenue.corpus;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.ArrayList;

import org.junit.Test;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

public class AlignmentTest {

	@Test
	public void parsesPrintsAndTransposes() throws Exception {
		// The input has stray spaces, links out of order and an unsorted index list, and toString
		// must print it sorted and compact.
		final Alignment a = new Alignment(" ( (5,5 6), (1,1),(4 3 ,2) ,(2,3)) ", 5, 6);
		assertEquals("((1,1),(2,3),(3 4,2),(5,5 6))", a.toString());
		assertArrayEquals(new int[] { 5, 6 }, a.getTargetIndices(5));
		assertArrayEquals(new int[] { 3, 4 }, a.getSourceIndices(2));
		assertEquals(0, a.getSourceIndices(4).length);

		// Transposing swaps the sides and re-sorts, so (3 4,2) becomes (2,3 4).
		final Alignment t = a.transpose();
		assertEquals("((1,1),(2,3 4),(3,2),(5 6,5))", t.toString());
		assertArrayEquals(new int[] { 3, 4 }, t.getTargetIndices(2));
		assertEquals(a.toString(), t.transpose().toString());

		assertEquals("()", new Alignment("", 2, 2).toString());
		assertEquals(0, new Alignment("()", 2, 2).getRawAlignments().length);
	}

	@Test
	public void rejectsMalformedText() throws Exception {
		// Each input either lacks the outer brackets, lacks a target index, uses index 0, or ends
		// with junk.
		for (String bad : new String[] { "(1,1)", "((1,))", "((0,1))", "((1,1) x)" }) {
			try {
				new Alignment(bad, 3, 3);
				fail(bad);
			} catch (ParseException e) {
			}
		}
		try {
			new Alignment("((1,1))", 3, 3).getTargetIndices(4);
			fail();
		} catch (CorpusException e) {
		}
	}

	@Test
	public void targetNodesCarryAlignedWordsAndPositions() throws Exception {
		final TreeNode np = SmartTree.parse("(NP (DT the) (NN apple))", "n", SmartTree.LabelMode.LABEL_ALL_NODES)
				.getRootNode();
		final Alignment a = new Alignment("((1,3),(2,1 2))", 2, 3);
		// new String keeps "elma" from being the literal instance, so the assertSame below passes
		// only if node values are interned.
		final ArrayList<TreeNode> nodes = new ArrayList<TreeNode>(a.getTargetNodes(
				new String[] { new String("elma"), "yı", "bir" }, np));
		assertEquals(3, nodes.size());
		assertSame("bir", nodes.get(0).getValues().get(1));
		assertEquals(2, nodes.get(0).getValues().size());
		assertSame("elma", nodes.get(1).getValues().get(1));
		// Nodes come in source order, so target 3, linked to source 1, comes first.
		assertEquals("[3]", nodes.get(0).getTerminalIndices().toString());
		assertEquals("[2]", nodes.get(2).getTerminalIndices().toString());
	}
}
