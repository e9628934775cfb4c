/*
 * Contract for an informant: each method takes a sentence pair and returns one with its
 * translation or alignment supplied.
 */
package edu.cmu.cs.lti.avenue.navigation.elicitation;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;

public interface ElicitationInterface {

	public SentencePair elicitTranslation(SentencePair sentecePair);

	public SentencePair elicitAlignment(SentencePair sentecePair);

	public SentencePair confirmAlignment(SentencePair sentecePair);

}
