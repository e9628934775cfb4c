/*
 * Keeps the undecided tests, every elicited pair by id and the features discovered so far. Each
 * new pair re-checks all undecided tests. A test is decided and removed as soon as all its
 * required ids have pairs, so its outcome never changes, even if a pair is elicited again.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentenceTest;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Learns features from elicited translations. Once every sentence a test requires has been
 * translated, the test is decided: if all the translations are equal its ifequal features are
 * discovered, otherwise its ifnoteq features.
 */
public class SentenceAnalyzer
{
	private final ArrayList<SentenceTest> undecidedTests = new ArrayList<SentenceTest>();
	private final HashMap<Integer, SentencePair> elicitedById = new HashMap<Integer, SentencePair>();
	private final LinkedHashSet<Feature> discoveredFeatures = new LinkedHashSet<Feature>();
	
	public SentenceAnalyzer(ArrayList<FeatureGroup<SentenceTest>> tests)
	{
		for (FeatureGroup<SentenceTest> group : tests)
		{
			undecidedTests.add(group.getValue());
		}
	}
	
	/**
	 * Decides every test that this translation completes. A pair elicited again replaces the
	 * earlier translation for tests not yet decided.
	 */
	public void addElicitedSentencePair(SentencePair elicitedSentencePair)
	{
		// Stored before the scan, so that tests needing this very sentence can complete on this
		// call.
		elicitedById.put(elicitedSentencePair.getId(), elicitedSentencePair);
		
		for (Iterator<SentenceTest> it = undecidedTests.iterator(); it.hasNext();)
		{
			final SentenceTest test = it.next();
			SentencePair first = null;
			boolean complete = true;
			boolean equal = true;
			// A test with no required ids completes on the first pair, with its ifequal features.
			for (int id : test.getRequiredSentences())
			{
				final SentencePair pair = elicitedById.get(id);
				if (pair == null)
				{
					complete = false;
					break;
				}
				// Every translation is compared with the first required one. For example, required
				// ids 4, 7 and 9, with 7 translating differently from 4, make the test unequal.
				if (first == null)
				{
					first = pair;
				}
				else if (!first.hasEqualTranslation(pair))
				{
					equal = false;
				}
			}
			
			if (complete)
			{
				discoveredFeatures.addAll(equal ? test.getIfEqualFeatures() : test.getIfNotEqualFeatures());
				// Removing through the iterator keeps the loop valid while the list shrinks.
				it.remove();
			}
		}
	}
	
	/**
	 * @return every feature discovered so far, in the order discovered
	 */
	public ArrayList<Feature> getDiscoveredFeatures()
	{
		return new ArrayList<Feature>(discoveredFeatures);
	}
}
