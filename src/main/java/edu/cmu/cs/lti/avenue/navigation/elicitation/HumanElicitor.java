package edu.cmu.cs.lti.avenue.navigation.elicitation;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;

/**
 * All three methods return null, whatever pair is passed in.
 */
public class HumanElicitor implements ElicitationInterface {

	public SentencePair confirmAlignment(SentencePair sentencePair) {
		return null;
	}

	public SentencePair elicitAlignment(SentencePair sentencePair) {
		return null;
	}

	public SentencePair elicitTranslation(SentencePair sentencePair) {
		return null;
	}

}
