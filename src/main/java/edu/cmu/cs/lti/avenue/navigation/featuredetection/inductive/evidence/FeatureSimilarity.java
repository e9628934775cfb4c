/*
 * Holds two sentence pairs and the feature value each one carries, and prints them as a LaTeX
 * table or as a plain sentence. Every added and reordered word or morpheme set comes back empty
 * and is newly made on each call. This evidence therefore contributes no marking material of its
 * own and only supplies its two pairs and values to code that reads ArcEvidence.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueInteraction;

import info.jonclark.util.LatexUtils;
import info.jonclark.util.StringUtils;

import java.util.TreeSet;

/**
 * Evidence from two sentence pairs that differ in one feature value but have the same
 * translation: the two values are marked alike. Nothing is added or reordered.
 */
public class FeatureSimilarity extends ArcEvidence {

	private final SentencePair pairA;
	private final SentencePair pairB;
	private final FeatureValueInteraction featureValueA;
	private final FeatureValueInteraction featureValueB;

	public FeatureSimilarity(SentencePair pairA, SentencePair pairB, FeatureValueInteraction featureValueA,
			FeatureValueInteraction featureValueB) {
		this.pairA = pairA;
		this.pairB = pairB;
		this.featureValueA = featureValueA;
		this.featureValueB = featureValueB;
	}

	/**
	 * A fresh empty set on each call, so a caller may add to it without changing this object or
	 * other callers' sets.
	 */
	@Override
	public TreeSet<String> getReorderedWords() {
		return new TreeSet<String>();
	}

	@Override
	public TreeSet<String> getAddedWordsA() {
		return new TreeSet<String>();
	}

	@Override
	public TreeSet<String> getAddedWordsB() {
		return new TreeSet<String>();
	}

	/**
	 * The segmenter is never used here, because there are no added words to segment.
	 */
	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesA(Segmenter segm) {
		return new TreeSet<ObservedMorpheme>();
	}

	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesB(Segmenter segm) {
		return new TreeSet<ObservedMorpheme>();
	}

	@Override
	public SentencePair getPairA() {
		return pairA;
	}

	@Override
	public SentencePair getPairB() {
		return pairB;
	}

	@Override
	public FeatureValueInteraction getFeatureValueA() {
		return featureValueA;
	}

	@Override
	public FeatureValueInteraction getFeatureValueB() {
		return featureValueB;
	}

	/**
	 * The shared translation, then each value with its source sentence.
	 */
	@Override
	public String toLatexString() {
		// Only pairA's target tokens are printed, since the translation is the shared one. Every
		// text piece passes through clean before it goes into the table, and each row ends with a
		// LaTeX line break.
		return "\\begin{tabular}{ll}\n"
				+ "translation: & " + clean(StringUtils.untokenize(pairA.getNormalizedTargetTokens())) + " \\\\ \n"
				+ clean(featureValueA.getName()) + ": & (" + clean(pairA.getDisplaySourceSentence()) + ") sentnum: "
				+ pairA.getId() + " \\\\ \n"
				+ clean(featureValueB.getName()) + ": & (" + clean(pairB.getDisplaySourceSentence()) + ") sentnum: "
				+ pairB.getId() + " \\\\ \n"
				+ "\\hline\\end{tabular}\n";
	}

	private static String clean(String s) {
		return LatexUtils.replaceLatexKillers(s);
	}

	@Override
	public String toString() {
		return featureValueA.getName() + ": " + pairA.toString() + " is the same as " + featureValueB.getName()
				+ ": " + pairB.toString();
	}
}
