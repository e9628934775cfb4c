/*
 * Keeps an ordered list of hypotheses next to a sorted set of their sentence pairs, so a search
 * path can test membership without scanning the list. addHypothesis updates both together. The
 * copy constructor copies both containers and the score but shares the Hypothesis objects, letting
 * a path be extended without altering the original.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ObservableSentencePair;

import java.util.ArrayList;
import java.util.TreeSet;

public class HypothesisSequence {

  private ArrayList<Hypothesis> hypotheses;
  /**
   * Being a TreeSet without a comparator, membership uses the pairs' natural ordering rather than
   * equals.
   */
  private TreeSet<ObservableSentencePair> sentences;
  public double score;

  /**
   * nLookahead only sets the list's initial capacity; it does not cap its size.
   */
  public HypothesisSequence(int nLookahead) {
    sentences = new TreeSet<ObservableSentencePair>();
    hypotheses = new ArrayList<Hypothesis>(nLookahead);
  }

  public HypothesisSequence(HypothesisSequence other) {
    sentences = new TreeSet<ObservableSentencePair>(other.sentences);
    hypotheses = new ArrayList<Hypothesis>(other.hypotheses);

    score = other.score;
  }

  /**
   * Throws IndexOutOfBoundsException when no hypothesis has been added.
   */
  public Hypothesis getFirstHypothesis() {
    return hypotheses.get(0);
  }

  public void addHypothesis(Hypothesis hyp) {
    hypotheses.add(hyp);
    sentences.add(hyp.sent);
  }

  /**
   * Returns the internal list; adding through it bypasses the sentence set.
   */
  public ArrayList<Hypothesis> getHypotheses() {
    return hypotheses;
  }

  public boolean containsSentence(ObservableSentencePair sent) {
    return sentences.contains(sent);
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (Hypothesis hyp : hypotheses) {
      builder.append(hyp.toString() + " ++++ ");
    }
    return builder.toString();
  }
}
