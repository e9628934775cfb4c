/*
 * Holds the corpus header values as public, mutable fields and the pairs in insertion order;
 * addSentence and the list returned by getSentences change the same list.
 */
package edu.cmu.cs.lti.avenue.corpus;

import java.util.ArrayList;

/**
 * The sentence pairs of one elicitation corpus file together with its header values. Alternates
 * are not in the list; they hang off their parent pair.
 */
public class Corpus {

	public String encoding;
	public String srcLang;
	public String tgtLang;

	private final ArrayList<SentencePair> sentences = new ArrayList<SentencePair>();

	/**
	 * @return the live list of (non-alternate) pairs; changes to it are saved with the corpus
	 */
	public ArrayList<SentencePair> getSentences() {
		return sentences;
	}

	public void addSentence(final SentencePair pair) {
		sentences.add(pair);
	}
}
