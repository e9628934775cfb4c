package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.StringUtils;

import java.text.ParseException;

/**
 * Checks whether a set of rule pattern matches forms an acceptable group of sentences.
 */
public class OverlapEvaluator {

	/**
	 * Both checks compare only matches from different results (i < j), never two matches within
	 * one result. Null results are skipped by the variable check but not by the overlap step.
	 */
	protected static boolean isProperPair(Rule rule, boolean checkOverlap,
			Result... results) throws ParseException {

		// check to make sure variables never match the same sentence
		for (int i = 0; i < results.length; i++) {
			Result resultA = results[i];
			if (resultA == null)
				continue;

			for (SentencePatternMatch matchA : resultA.getPatternMatches()) {
				assert matchA.getSentenceVariable() == matchA
						.getSentenceVariable().intern() : "Sentence variable not interned.";
				for (int j = i + 1; j < results.length; j++) {
					Result resultB = results[j];
					if (resultB == null)
						continue;

					for (SentencePatternMatch matchB : resultB
							.getPatternMatches()) {
						// Identity comparison; it relies on sentence variables being interned, as
						// asserted above.
						if (matchA.getSentenceVariable() == matchB
								.getSentenceVariable()) {
							// variables must match the same sentence
							if (!matchA.getSentencePair().equals(
									matchB.getSentencePair()))
								return false;
						} else {
							// all other variables must not match the same
							// sentence
							if (matchA.getSentencePair().equals(
									matchB.getSentencePair()))
								return false;
						}
					}
				}
			}
		}

		// check overlap after we have confirmed that each variable is matching
		// distinct
		// sentences. Note that we don't want to check the hand-made patterns.
		if (!checkOverlap)
			return true;

		// The function name is compared with == against literals, so tree values must be interned.
		final TreeNode overlapFunction = rule.getOverlapFunction();
		final String functionName = overlapFunction.getValues().get(0);
		if (functionName == "none") {
			return true;
		}

		final float overlap = getOverlap(results);
		// This is recorded before the function name is validated, so it is added even when an
		// unknown name throws below.
		for(Result result : results) result.addComment("editdistance=" + overlap);

		if (functionName == "all") {
			if (overlap != 1.0)
				return false;

		} else if (functionName == "default") {
			// Written as a negation so that a NaN overlap is also rejected.
			if (!(overlap >= 0.55))
				return false;

		} else {
			throw new ParseException("Unknown overlap function name: "
					+ functionName, -1);
		}

		return true;
	}

	/**
	 * The first match of all the results becomes the backbone, and every later match is compared
	 * only with it. With a single match in total, this is 0/0 and gives NaN.
	 */
	private static float getOverlap(Result... results) {
		int nTotalMatch = 0;
		int nTotalTokens = 0;

		SentencePair backbone = null;

		for (int i = 0; i < results.length; i++) {
			for (SentencePatternMatch match : results[i]
					.getPatternMatches()) {
				final SentencePair pair = match.getSentencePair();
				if (backbone == null) {
					// set it as the backbone of the comparison
					backbone = pair;
				} else {
					// compare this to the backbone and store matches and
					// max
					String[] s1 = backbone.getNormalizedSourceTokens();
					String[] s2 = pair.getNormalizedSourceTokens();

					int nMatches = 0;
					int nTokens = Math.max(s1.length, s2.length);

					// Each token of s2 matches at most one token of s1, so repeated tokens count
					// once per occurrence. For example, [a, b] against [b, a, c] gives 2 / 3 = 0.67,
					// and [a, a] against [a, a] gives 2 / 2 = 1.0.
					final boolean[] used = new boolean[s2.length];
					for (int k = 0; k < s1.length; k++) {
						for (int l = 0; l < s2.length; l++) {
							// Identity comparison, so the normalized tokens must be interned.
							if (!used[l] && s1[k] == s2[l]) {
								used[l] = true;
								nMatches++;
								break;
							}
						}
					}

					nTotalMatch += nMatches;
					nTotalTokens += nTokens;
				}
			}
		}
		return (float) nTotalMatch / nTotalTokens;
	}

	/**
	 * Compute Levenshtein distance
	**/
	private static int getEditDistance(String[] s, String[] t)
	{
		int n = s.length; // length of s
		int m = t.length; // length of t

		if (n == 0)
			return m;
		if (m == 0)
			return n;
		int[][] d = new int[n + 1][m + 1]; // matrix

		int cost; // cost

		for (int i = 0; i <= n; i++)
			d[i][0] = i;

		for (int j = 0; j <= m; j++)
			d[0][j] = j;

		for (int i = 1; i <= n; i++)
		{
			String s_i = s[i-1];

			for (int j = 1; j <= m; j++)
			{
				String t_j = t[j-1];

				assert s_i == s_i.intern() : "s_i not interned: " + s_i;
				assert t_j == t_j.intern() : "t_j not interned: " + t_j;
				if (s_i == t_j)
					cost = 0;
				else
					cost = 1;

				// Deletion, insertion, or match/substitution, whichever is cheapest.
				d[i][j] = Math.min(
						d[i - 1][j] + 1, 
						Math.min(d[i][j - 1] + 1, 
						d[i - 1][j - 1] + cost)
				);
			}
		}

		return d[n][m];
	}
	
	public static void main(String[] args) throws Exception {
		String[] s1 = StringUtils.tokenize("hi there");
		String[] s2 = StringUtils.tokenize("there hi bleh blah");
		StringUtils.internTokens(s1);
		StringUtils.internTokens(s2);
		// With whitespace tokens this gives 3: insert "there", keep "hi", substitute "there" with
		// "bleh", insert "blah".
		System.out.println(getEditDistance(s1, s2));
	}
}
