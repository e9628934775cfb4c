/*
 * Elicitor that asks no one: each of its three methods returns the given pair untouched, so
 * translation and alignment stay as they were.
 */
package edu.cmu.cs.lti.avenue.navigation.elicitation;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;

import java.util.Properties;

public class NullElicitor implements ElicitationInterface {

	/**
	 * Both arguments are ignored; the signature matches HumanElicitor's constructor.
	 */
	public NullElicitor(Properties settings, String propertyNamepace) {
		// this elicitor doesn't need any parameters
	}
	
	public SentencePair confirmAlignment(SentencePair sentencePair) {
		return sentencePair;
	}

	public SentencePair elicitAlignment(SentencePair sentencePair) {
		return sentencePair;
	}

	public SentencePair elicitTranslation(SentencePair sentencePair) {
		return sentencePair;
	}

}
