/*
 * An immutable record of one sentence pair bound to a rule's sentence variable, plus the variable
 * values that binding produced. Its toString is what traces print: a variable s1 bound to pair 7
 * shows as s1=Sent#7. Equality is inherited identity, so each match object is distinct.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.smart.Variable;

/**
 * One sentence matching one sentence pattern of a rule, with the variable bindings the match
 * produced. The rule and pattern index it is made with are not kept; nothing asks for them.
 */
public class SentencePatternMatch {
	private final String sentenceVariable;
	private final SentencePair pair;
	private final Variable[] variableValues;

	public SentencePatternMatch(String sentenceVariable, Rule rule, int patternIndex,
			SentencePair pair, Variable[] variableValues) {
		this.sentenceVariable = sentenceVariable;
		this.pair = pair;
		this.variableValues = variableValues;
	}

	/**
	 * Interned (it is a rule tree value), so it may be compared with ==.
	 */
	public String getSentenceVariable() {
		return sentenceVariable;
	}

	public SentencePair getSentencePair() {
		return pair;
	}

	public Variable[] getVariableValues() {
		return variableValues;
	}

	@Override
	public String toString() {
		return sentenceVariable + "=Sent#" + pair.getId();
	}
}
