/*
 * Wraps each test in a feature group and, on each call, keeps the tests whose whole group is still
 * unknown, in the order of the list given at construction.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering;

import edu.cmu.cs.lti.avenue.corpus.SentenceTest;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;

import java.util.ArrayList;

/**
 * Keeps the tests that can still teach something. A test's group holds both its ifequal and
 * ifnoteq features; as soon as any of them is known the test is settled and dropped.
 */
public class TestFilter
{
	private final ArrayList<FeatureGroup<SentenceTest>> tests;
	
	public TestFilter(ArrayList<FeatureGroup<SentenceTest>> tests)
	{
		// The list is stored as given, so changes the caller makes to it later are seen by the
		// next call.
		this.tests = tests;
	}
	
	/**
	 * @return the tests, in file order, whose features all lie within unknownFeatures
	 */
	public ArrayList<SentenceTest> getRemainingTests(FeatureGroup<Void> unknownFeatures)
	{
		final ArrayList<SentenceTest> remaining = new ArrayList<SentenceTest>();
		for (FeatureGroup<SentenceTest> test : tests)
		{
			if (test.isSubsetOf(unknownFeatures))
			{
				remaining.add(test.getValue());
			}
		}
		return remaining;
	}
}
