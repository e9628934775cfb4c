/*
 * Groups sentence pairs by word overlap with a prototype, which is the pair given to the
 * constructor. The prototype's stems, minus stopwords, form the cluster vocabulary. normalize
 * drops stopwords, maps irregular and gendered forms through IRREGULAR_MAP and strips suffixes,
 * and every query passes through it. getScore compares a query with the prototype on vocabulary
 * hits, lengths, stemmed heads and source file. isLike turns those scores into a yes or no, using
 * either hard minima or a weighted sum.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.FormatUtils;
import info.jonclark.util.LatexUtils;
import info.jonclark.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class LexicalCluster {

	/**
	 * addSentence only appends here, so the vocabulary and prototype stay those of the first pair
	 * and every query is judged against that pair alone.
	 */
	private final ArrayList<SentencePair> pairs = new ArrayList<SentencePair>();
	private final HashSet<String> vocabulary = new HashSet<String>();
	private SentencePair prototype = null;
	/**
	 * Read in three roles: as weights for interpolatedScore, as minima when useHardThresholds is
	 * set, and as gates where hasSameStemmedHead or cameFromSameFStructFile equals TRUE.
	 */
	private final LexClusterScores thresholds;
	private final HashSet<String> stopwords;

	/**
	 * Holds both the scores computed for one query and the settings that judge them. The two match
	 * fields are doubles so they can be weighted like the ratios; getScore only ever sets them to
	 * TRUE or FALSE.
	 */
	public static class LexClusterScores {
		public boolean useHardThresholds;
		public int vocabHits;
		public int stemmedQuerySize;
		public double vocabHitPercent;
		public double stemmedVocabHitPercent;
		public double stemmingAttritionRate;
		public double lengthRatio;
		public double hasSameStemmedHead;
		public double cameFromSameFStructFile;

		public double interpolatedScore;
	}

	public static final double TRUE = 1;
	public static final double FALSE = 0;

	private static final int LARGE_SIZE = 100000;

	/**
	 * Shared by all clusters, so a pair with a blank head is logged once overall, not once per
	 * cluster that scores it.
	 */
	private static final HashSet<SentencePair> errors = new HashSet<SentencePair>();

	public LexicalCluster(LexClusterScores thresholds, HashSet<String> stopwords, SentencePair firstPair) {
		this.thresholds = thresholds;
		this.stopwords = stopwords;
		this.pairs.add(firstPair);
		this.prototype = firstPair;

		// normalize already removes stopwords before stemming; this check also drops stems that
		// turn out to be stopwords themselves.
		ArrayList<String> stemmed = normalize(firstPair.getNormalizedSourceTokens());
		for (String stemmedWord : stemmed) {
			if (!stopwords.contains(stemmedWord)) {
				vocabulary.add(stemmedWord);
			}
		}
	}

	public void addSentence(SentencePair pair) {
		this.pairs.add(pair);
	}

	/**
	 * Normalizes the yield of the ultimate head of the source tree's root. When that comes out
	 * empty, the head falls back to the irregular-map replacement alone, so "is" still yields
	 * "be"; that case is not logged.
	 */
	private String getHead(SentencePair pair) throws CorpusException {
		final TreeNode head = pair.getPhiPlusMapping().getUltimateHead(pair,
		    pair.getSourceConstituentStructure().getRootNode());
		String strHead = normalize(head.getYield());
		if (strHead.equals("")) {
			String strBackoffHead = this.replaceIrregularAndGenderInflectedForms(head.getYield());

			// report each pair with a blank head only once
			if (!errors.contains(pair) && !strBackoffHead.equals("be")) {
				System.out.println("LEXICAL CLUSTERING: blank head after normalization: " + pair.getId() + " "
				    + pair.toString() + " -- BACKOFF: " + strBackoffHead);
				errors.add(pair);
			}
			strHead = strBackoffHead;
		}

		return strHead;
	}

	protected LexClusterScores getScore(SentencePair pair) throws CorpusException {
		int hits = 0;
		// Every query stem found in the vocabulary counts, so a repeated word counts once per
		// occurrence.
		ArrayList<String> stemmed = normalize(pair.getNormalizedSourceTokens());
		for (String stemmedWord : stemmed) {
			if (vocabulary.contains(stemmedWord)) {
				hits++;
			}
		}

		final String strQueryHead = getHead(pair);
		final String strPrototypeHead = getHead(this.prototype);

		String strSourceFile1 = "";
		String strSourceFile2 = "";
		// If either pair lacks a feature source line, both strings stay empty and compare equal,
		// so the pair scores as coming from the same file.
		if (pair.getFeatureSourceLine() != null && this.prototype.getFeatureSourceLine() != null) {
			strSourceFile1 = StringUtils.substringBefore(pair.getFeatureSourceLine(), ":");
			strSourceFile2 = StringUtils.substringBefore(this.prototype.getFeatureSourceLine(), ":");
		} else {
			System.err.println("LEXICAL CLUSTERING: NO FEATURE SOURCE LINE FOR " + pair.getMyLine());
		}

		LexClusterScores score = new LexClusterScores();
		score.vocabHits = hits;
		// Example: a vocabulary of 4 stems and a query of 5 stems with 3 hits give vocabHitPercent
		// 0.75, stemmedVocabHitPercent 0.6 and stemmingAttritionRate 4/5 = 0.8.
		score.vocabHitPercent = ((double) hits / vocabulary.size());
		score.stemmedVocabHitPercent = ((double) hits / stemmed.size());
		score.stemmingAttritionRate = 1 / ((double) stemmed.size() / vocabulary.size());
		// Prototype token count over query token count: a 6-token query against a 4-token
		// prototype gives 0.667, and a shorter query gives more than 1.
		score.lengthRatio = 1 / ((double) pair.getNormalizedSourceTokens().length / prototype
		    .getNormalizedSourceTokens().length);
		score.hasSameStemmedHead = (strQueryHead.equals(strPrototypeHead)) ? TRUE : FALSE;
		score.cameFromSameFStructFile = (strSourceFile1.equals(strSourceFile2)) ? TRUE : FALSE;
		// The thresholds fields act as weights here; vocabHits and stemmedQuerySize take no part
		// in the sum.
		score.interpolatedScore = thresholds.vocabHitPercent * score.vocabHitPercent + thresholds.stemmedVocabHitPercent
		    * score.stemmedVocabHitPercent + thresholds.stemmingAttritionRate * score.stemmingAttritionRate
		    + thresholds.lengthRatio * score.lengthRatio + thresholds.hasSameStemmedHead * score.hasSameStemmedHead
		    + thresholds.cameFromSameFStructFile * score.cameFromSameFStructFile;
		return score;
	}

	public boolean isLike(SentencePair pair) throws CorpusException {
		LexClusterScores score = getScore(pair);

		// A gate set to TRUE rejects any mismatch before the other scores are looked at; any other
		// setting lets the feature count only through its weight.
		if (thresholds.hasSameStemmedHead == TRUE && score.hasSameStemmedHead == FALSE) {
			return false;
		}

		if (thresholds.cameFromSameFStructFile == TRUE && score.cameFromSameFStructFile == FALSE) {
			return false;
		}

		// Hard mode needs all five measures to reach their minima and ignores interpolatedScore;
		// soft mode checks only the weighted sum.
		if (thresholds.useHardThresholds) {
			if (score.vocabHits >= thresholds.vocabHits && score.vocabHitPercent >= thresholds.vocabHitPercent
			    && score.stemmedVocabHitPercent >= thresholds.stemmedVocabHitPercent
			    && score.stemmingAttritionRate >= thresholds.stemmingAttritionRate
			    && score.lengthRatio >= thresholds.lengthRatio) {
				return true;
			} else {
				return false;
			}
		} else {
			if (score.interpolatedScore >= thresholds.interpolatedScore) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns "" when the word is a stopword and is dropped.
	 */
	public String normalize(String word) {
		final List<String> normalized = normalize(new String[] { word });
		if (normalized.size() > 0) {
			return normalized.get(0);
		} else {
			return "";
		}
	}

	/**
	 * Stopwords are removed from the raw tokens before any mapping, so a form that maps onto a
	 * stopword survives this step.
	 */
	public ArrayList<String> normalize(String[] sentence) {
		ArrayList<String> stemmed = new ArrayList<String>(sentence.length);
		for (String word : sentence) {
			if (!stopwords.contains(word)) {
				stemmed.add(word);
			}
		}

		String input;
		for (int i = 0; i < stemmed.size(); i++) {
			input = stemmed.get(i);

			// First, replace irregular and gender-inflected forms until no more
			// forms are found in the dictionary
			String result;
			// No value in IRREGULAR_MAP is itself a key, so this loop makes at most one
			// replacement: "policewomen" becomes "policeman", and the next lookup leaves it
			// unchanged.
			while (true) {
				result = replaceIrregularAndGenderInflectedForms(input);
				if (result.equals(input)) {
					break;
				} else {
					input = result;
				}
			}

			// Then repeat suffix-removal until nothing happens
			while (true) {
				result = removeSuffixes(input);
				if (result.equals(input)) {
					break;
				} else {
					input = result;
				}
			}

			stemmed.set(i, input);
		}

		return stemmed;
	}

	private static final String[] SUFFIXES = new String[] { "ies", "es", "s", "e", "y", "ed", "ning", "ing", "n't" };

	/**
	 * Applies StringUtils.removeTrailingString once for each entry of SUFFIXES, in array order,
	 * feeding each result to the next.
	 */
	private String removeSuffixes(String word) {
		for (String suffix : SUFFIXES) {
			word = StringUtils.removeTrailingString(word, suffix);
		}
		return word;
	}

	/**
	 * Pronouns map to "pro", forms of be map to "be", and female forms map to male ones, so such
	 * words match one another.
	 */
	private static final HashMap<String, String> IRREGULAR_MAP = new HashMap<String, String>();
	static {
		IRREGULAR_MAP.put("said", "say");

		IRREGULAR_MAP.put("ate", "eat");
		IRREGULAR_MAP.put("left", "leav");
		IRREGULAR_MAP.put("made", "mak");
		IRREGULAR_MAP.put("brok", "break");

		IRREGULAR_MAP.put("sang", "sing");
		IRREGULAR_MAP.put("sung", "sing");

		IRREGULAR_MAP.put("drank", "drink");
		IRREGULAR_MAP.put("wrote", "write");
		IRREGULAR_MAP.put("gave", "give");
		IRREGULAR_MAP.put("letting", "let");

		IRREGULAR_MAP.put("won't", "willn't");

		IRREGULAR_MAP.put("policemen", "policeman");
		IRREGULAR_MAP.put("policewoman", "policeman");
		IRREGULAR_MAP.put("policewomen", "policeman");

		IRREGULAR_MAP.put("women", "man");
		IRREGULAR_MAP.put("men", "man");
		IRREGULAR_MAP.put("girl", "boy");
		IRREGULAR_MAP.put("sister", "brother");

		IRREGULAR_MAP.put("he", "pro");
		IRREGULAR_MAP.put("she", "pro");
		IRREGULAR_MAP.put("it", "pro");
		IRREGULAR_MAP.put("they", "pro");
		IRREGULAR_MAP.put("i", "pro");
		IRREGULAR_MAP.put("we", "pro");
		IRREGULAR_MAP.put("you", "pro");
		IRREGULAR_MAP.put("them", "pro");
		IRREGULAR_MAP.put("us", "pro");

		IRREGULAR_MAP.put("her", "pro");
		IRREGULAR_MAP.put("him", "pro");

		IRREGULAR_MAP.put("am", "be");
		IRREGULAR_MAP.put("is", "be");
		IRREGULAR_MAP.put("are", "be");
		IRREGULAR_MAP.put("was", "be");
		IRREGULAR_MAP.put("were", "be");
		IRREGULAR_MAP.put("being", "be");
		IRREGULAR_MAP.put("been", "be");
	}

	private String replaceIrregularAndGenderInflectedForms(String word) {
		String regularForm = IRREGULAR_MAP.get(word);
		if (regularForm != null) {
			return regularForm;
		} else {
			return word;
		}
	}

	@Override
	public String toString() {
		TreeSet<String> sorted = new TreeSet<String>(vocabulary);
		return StringUtils.untokenize(sorted, "-");
	}

	public ArrayList<SentencePair> getSentencePairs() {
		return this.pairs;
	}

	private static String clean(String str) {
		return LatexUtils.replaceLatexKillers(str);
	}

	/**
	 * Rescores every member against the prototype, the prototype included. Each line holds the
	 * escaped sentence, then in bold four percentages times 100 separated by slashes, then the
	 * same-file flag as 1.0 or 0.0.
	 */
	public String toLatexString() throws CorpusException {
		StringBuilder sentencesBuilder = new StringBuilder(LARGE_SIZE);
		for (SentencePair sentence : getSentencePairs()) {
			final LexClusterScores score = getScore(sentence);
			final String strScore = "\\textbf{"
			    + clean(FormatUtils.formatDouble2(score.vocabHitPercent * 100) + " / "
			        + FormatUtils.formatDouble2((score.stemmedVocabHitPercent) * 100) + " / "
			        + FormatUtils.formatDouble2((score.stemmingAttritionRate) * 100) + " / "
			        + FormatUtils.formatDouble2((score.lengthRatio) * 100) + " / "
			        + score.cameFromSameFStructFile)
			    + "}";

			sentencesBuilder.append(clean(sentence.toString()) + " " + strScore + " \\\\ \n");
		}
		return sentencesBuilder.toString();
	}
}
