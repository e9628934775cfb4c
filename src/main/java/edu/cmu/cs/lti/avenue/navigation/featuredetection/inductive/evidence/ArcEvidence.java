/*
 * Abstract base for evidence that a feature-map arc should link two sets of feature values;
 * subclasses supply the word sets, morphemes, sentence pairs and feature values. Identity rests
 * only on three string sets: reordered words, words added on side A and words added on side B,
 * which hashCode, equals and compareTo all read through the abstract getters. hashCode caches its
 * result in a field, so those sets must not change once it has been called. Checked corpus errors
 * raised while reading the sets are rethrown as RuntimeException, since these Object and
 * Comparable methods cannot declare them.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueInteraction;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A piece of evidence that an arc in a feature map should exist between two
 * sets of FeatureValues.
 */
public abstract class ArcEvidence implements Comparable<ArcEvidence> {

    /**
     * -1 means not yet computed, and it is also the seed that the string hashes are XORed into.
     */
    private int hash = -1;

    abstract public TreeSet<String> getReorderedWords() throws CorpusException;

    abstract public TreeSet<String> getAddedWordsA() throws CorpusException;

    abstract public TreeSet<String> getAddedWordsB() throws CorpusException;

    abstract public TreeSet<ObservedMorpheme> getAddedMorphemesA(Segmenter segm)
            throws SegmenterException, CorpusException;

    abstract public TreeSet<ObservedMorpheme> getAddedMorphemesB(Segmenter segm)
            throws SegmenterException, CorpusException;

    /**
     * XOR ignores both order and which set a word came from, so equal sets always hash alike; if
     * the result is exactly -1, as when all three sets are empty, it is recomputed on each call.
     */
    public int hashCode() {
        if (this.hash == -1) {
            try {
                for (final String str : getReorderedWords()) {
                    this.hash ^= str.hashCode();
                }
                for (final String str : getAddedWordsA()) {
                    this.hash ^= str.hashCode();
                }
                for (final String str : getAddedWordsB()) {
                    this.hash ^= str.hashCode();
                }
            } catch (final CorpusException e) {
                throw new RuntimeException(e);
            }
        }
        return this.hash;
    }

    /**
     * Sentence pairs, feature values and morphemes are not compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ArcEvidence) {
            final ArcEvidence o = (ArcEvidence) obj;
            try {
                return getReorderedWords().equals(o.getReorderedWords())
                && getAddedWordsA().equals(o.getAddedWordsA())
                && getAddedWordsB().equals(o.getAddedWordsB());
            } catch (final CorpusException e) {
                throw new RuntimeException(e);
            }
        }
        return false;

    }

    /**
     * Longer lists sort first; lists of equal length are compared element by
     * element. Returns 0 if all elements are equal.
     */
    public static <T extends Comparable<T>> int compare(List<T> a, List<T> b) {
        if (a.size() > b.size()) {
            return -1;
        }
        if (a.size() < b.size()) {
            return 1;
        }
        int c;
        for (int i = 0; i < a.size(); i++) {
            c = a.get(i).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Larger sets sort first; sets of equal size are compared element by
     * element in their sorted order.
     */
    public static <T extends Comparable<T>> int compare(SortedSet<T> setA,
            SortedSet<T> setB) {
        if (setA.size() > setB.size()) {
            return -1;
        }
        if (setA.size() < setB.size()) {
            return 1;
        }
        // Equal sizes ensure b has an element whenever a does.
        final Iterator<T> a = setA.iterator();
        final Iterator<T> b = setB.iterator();
        while (a.hasNext()) {
            final T x = a.next();
            final T y = b.next();
            final int c = x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Compares reordered words, then A, then B; 0 results only when every pair of sets has equal
     * size and pairwise equal elements.
     */
    @Override
	public int compareTo(ArcEvidence o) {
        try {
            int retval;
            retval = compare(getReorderedWords(), o.getReorderedWords());
            if (retval != 0) {
                return retval;
            }
            retval = compare(getAddedWordsA(), o.getAddedWordsA());
            if (retval != 0) {
                return retval;
            }
            retval = compare(getAddedWordsB(), o.getAddedWordsB());
            return retval;
        } catch (final CorpusException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Neither sentence pairs nor feature values affect equality or ordering.
     */
    abstract public SentencePair getPairA();

    abstract public SentencePair getPairB();

    abstract public FeatureValueInteraction getFeatureValueA();

    abstract public FeatureValueInteraction getFeatureValueB();

    abstract public String toLatexString() throws CorpusException;

}
