/*
 * Exposes one static method that passes every argument to the SentencePair constructor, filling in
 * only missing boundary arrays.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import java.io.IOException;
import java.text.ParseException;

/**
 * Builds sentence pairs for code outside this package, since the SentencePair constructor is
 * protected.
 */
public class SentencePairFactory {

	/**
	 * A null morpheme-boundary array (e.g. for a block without tgtsent) is replaced by one with no
	 * boundaries, as long as its token array.
	 */
	public static SentencePair getInstance(final int id, final String[] eSentence, final String[] fSentence,
			final boolean[] sourceMorphemeBoundaries, final boolean[] targetMorphemeBoundaries,
			final String alignments, final String context, final String comment,
			final SmartTree featureStructure, final SmartTree sourceConstituentStructure,
			final SmartTree targetConstituentStructure, final PhiPlusMapping phiPlusMapping,
			final String fstLine, final String cstLine, final String myLine)
			throws ParseException, CorpusException, IOException {

		// The default arrays are sized from the token arrays, so a null eSentence or fSentence
		// together with a null boundary array throws NullPointerException. Exceptions from the
		// constructor pass through unchanged.
		return new SentencePair(id, eSentence, fSentence,
				sourceMorphemeBoundaries != null ? sourceMorphemeBoundaries : new boolean[eSentence.length],
				targetMorphemeBoundaries != null ? targetMorphemeBoundaries : new boolean[fSentence.length],
				alignments, context, comment, featureStructure, sourceConstituentStructure,
				targetConstituentStructure, phiPlusMapping, fstLine, cstLine, myLine);
	}
}
