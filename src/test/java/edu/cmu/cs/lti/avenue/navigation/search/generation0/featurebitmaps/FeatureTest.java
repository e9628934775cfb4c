/*
 * Tests the feature bitmap classes. Feature.main's printed demo is captured from System.out.
 * Feature groups whose bits fall in different longs of the mask array are checked for subset
 * lookup, and complements are checked when the number of handed-out features fills whole longs.
 * FeatureFactory is shared, so every test uses its own feature names.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class FeatureTest {

	@Test
	public void mainPrintsGroupsAndSubsets() throws Exception {
		// System.out is redirected to a buffer for the call and restored in the finally block.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Feature.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("false\n"));
		assertTrue(text, text.contains("{ hi }\n") && text.contains("{ hello }\n") && text.contains("{ hi, hello }\n"));
		// The demo output must end with the dashed separator line.
		assertTrue(text, text.endsWith("-------------------\n"));
	}

	/** Groups spanning several longs: a subset stored before a longer superset is still found. */
	@Test
	public void subsetsAcrossLongs() {
		Feature a = FeatureFactory.getInstance("subsetA");
		Feature b = null;
		// Creates features until b lands in a different mask long from a, so gAB spans two longs
		// while gA covers only a's long.
		for (int i = 0; b == null || b.maskArrayIndex == a.maskArrayIndex; i++) {
			b = FeatureFactory.getInstance("subsetB" + i);
		}
		FeatureGroup<String> gA = new FeatureGroup<String>(a, "A");
		FeatureGroup<String> gAB = new FeatureGroup<String>(Arrays.asList(a, b), "AB");
		FeatureGroupSet<String> set = new FeatureGroupSet<String>();
		set.add(gA);
		set.add(gAB);
		ArrayList<FeatureGroup<String>> subsets = set.getSubsetsOf(gAB);
		assertEquals(2, subsets.size());
		assertTrue(subsets.contains(gA) && subsets.contains(gAB));
		// The smaller group has only itself as a subset; the two-long superset is not reported for
		// it.
		assertEquals(Arrays.asList(gA), set.getSubsetsOf(gA));
	}

	/** The complement holds every handed-out feature but this group's, also when the count fills whole longs. */
	@Test
	public void complementCoversUsedBitsOnly() {
		Feature a = FeatureFactory.getInstance("complementA");
		// Adds features until at least 130 bits are handed out and the count is a multiple of 64,
		// e.g. 192, so the last long is completely full.
		for (int i = 0; FeatureFactory.getCurrentBitCount() < 130 || FeatureFactory.getCurrentBitCount() % 64 != 0; i++) {
			FeatureFactory.getInstance("complement" + i);
		}
		ArrayList<Feature> rest = new FeatureGroup<String>(a, null).complement().getFeatures();
		// The complement of a one-feature group holds every other handed-out feature: count minus
		// one.
		assertEquals(FeatureFactory.getCurrentBitCount() - 1, rest.size());
		assertFalse(rest.contains(a));
		// No null entry may appear for bits that were never assigned.
		assertFalse(rest.contains(null));
	}
}
