/*
 * Scans the remaining tests and each test's required pairs in order, and remembers every pair it
 * returns in one set kept for the life of the selector.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentenceTest;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks the next sentence to elicit: the first sentence, in test order and then in the order a
 * test requires them, that has not been issued before. Each sentence is issued only once.
 */
public class SentenceSelector
{
	private final HashSet<SentencePair> issued = new HashSet<SentencePair>();
	
	/**
	 * @return the next sentence some remaining test requires, or null when none is left
	 */
	public SentencePair getNextSentencePair(ArrayList<SentenceTest> remainingTests)
	{
		for (SentenceTest test : remainingTests)
		{
			for (SentencePair pair : test.getRequiredPairs())
			{
				// add both records the pair and reports whether it was new, so a pair issued
				// before is passed over.
				if (issued.add(pair))
				{
					return pair;
				}
			}
		}
		return null;
	}
}
