/*
 * Tests Beam, a fixed-size list of scored items kept best first.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import static org.junit.Assert.*;

import info.jonclark.lang.Pair;

import java.util.ArrayList;

import org.junit.Test;

public class BeamTest {

	@Test
	public void keepsBestByScoreWithTies() {
		Beam<String> beam = new Beam<String>(3);
		// An empty beam has no best item and returns null.
		assertNull(beam.getBest());
		beam.add(1.0, "a");
		beam.add(1.0, "b");
		// The worst score stays negative infinity while the beam has room.
		assertEquals(Double.NEGATIVE_INFINITY, beam.getWorstScore(), 0);
		beam.add(-2.0, "c");
		assertEquals(-2.0, beam.getWorstScore(), 0);
		beam.add(5.0, "d"); // evicts c
		// e ties the worst score of 1.0 in a full beam and is turned away.
		beam.add(1.0, "e"); // a tie with the worst does not enter a full beam
		assertEquals(3, beam.currentSize());
		assertEquals(3, beam.maxSize());
		assertEquals("d", beam.getBest());

		ArrayList<String> all = new ArrayList<String>();
		for (Pair<Double, String> p : beam.getAll()) {
			all.add(p.first + p.second);
		}
		// getAll returns pairs best first, and equal scores keep insertion order: a before b.
		assertEquals("[5.0d, 1.0a, 1.0b]", all.toString());
		ArrayList<String> items = new ArrayList<String>();
		// Iteration yields the items alone, in the same order.
		for (String s : beam) {
			items.add(s);
		}
		assertEquals("[d, a, b]", items.toString());
	}
}
