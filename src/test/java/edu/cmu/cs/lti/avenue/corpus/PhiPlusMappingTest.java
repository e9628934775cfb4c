/*
 * Tests PhiPlusMapping. Its two-part bracketed text must round-trip exactly, and lookups must
 * return the expected entries or empty arrays. Following heads must end even on a cycle, and node
 * lookups must resolve against the first pair of the example corpus.
 */
package edu.cmu.cs.lti.avenue.corpus;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class PhiPlusMappingTest {

	@Test
	public void roundTripsAndFollowsHeads() throws Exception {
		final String text = "[[0],[3,5],[],[999]] [1,4,3,3,5,5,8,6,8,1]";
		final PhiPlusMapping m = PhiPlusMapping.deserialize(text);
		assertEquals(text, m.toString());
		assertEquals("[] []", PhiPlusMapping.deserialize("[] []").toString());
		// Position 4 holds [999] and position 3 the empty list, so these lookups count from 1.
		assertArrayEquals(new int[] { 999 }, m.getPhiInverse(4));
		assertEquals(0, m.getPhiInverse(3).length);

		assertEquals(6, m.getUltimateHead(1));
		assertEquals(5, m.getImmediateHead(2));
		assertArrayEquals(new int[] { 2 }, m.getImmediateDependents(3));
		// a 3-cycle ends instead of looping
		assertEquals(3, PhiPlusMapping.deserialize("[] [1,2,0]").getUltimateHead(1));
	}

	@Test
	public void resolvesNodesOfTheSourceTree() throws Exception {
		// The path is resolved against the working directory.
		final SentencePair pair = Serializer.loadSentencePairs(new File("example/corpus/corpus.txt"), "UTF-8")
				.getSentences().get(0);
		final PhiPlusMapping m = pair.getPhiPlusMapping();
		assertEquals("(VBD ate)",
				m.getUltimateHead(pair, pair.getSourceConstituentStructure().getRootNode()).toString());
		// the undergoer (f3) maps to the object NP
		assertEquals("(NP (DT the) (NN apple))",
				m.getPhiInverseTop(pair, pair.getFeatureStructure().getLabeledNodes().get(2)).toString());
		// A mapping without its second bracketed part is rejected.
		try {
			PhiPlusMapping.deserialize("[[0]]");
			fail();
		} catch (java.text.ParseException e) {
		}
	}
}
