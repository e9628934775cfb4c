/*
 * Retokenizes one side of a pair and rewrites the alignment to match. retokenize splits each token
 * with split and records, for each old index, the new 1-based indices that take over its links. It
 * then parses the alignment and maps that side's indices through this table while copying the
 * other side unchanged. split peels off leading punctuation, then trailing punctuation and
 * ellipses, then at most one clitic.
 */
package edu.cmu.cs.lti.avenue.corpus;

import info.jonclark.lang.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Splits lowercased tokens the way the Penn Treebank (and so the Charniak parser) tokenizes, so
 * that source tokens match c-structure terminals, and shifts the alignment indices of the
 * retokenized side to match. Punctuation is split off at both ends of a token; on the source side
 * clitics ("n't", "'s", "'re", "'ve", "'ll", "'d", "'m") are split off too. Double quotes are
 * kept as '"'.
 */
public class Retokenizer {

	private static final String LEADING = "\"`([{¿¡";
	private static final String TRAILING = "\",;:!?)]}'";
	private static final String[] CLITICS = { "n't", "'s", "'re", "'ve", "'ll", "'d", "'m" };

	/**
	 * @param tokens
	 *            lowercased tokens of one side
	 * @param alignment
	 *            alignment string whose indices of this side refer to tokens
	 * @param targetSide
	 *            true to retokenize (and remap) the target side, false for the source side
	 * @return the new tokens and the alignment with this side's indices shifted; a token split in
	 *         k pieces keeps its links on the pieces holding a letter or digit (all pieces if none
	 *         does)
	 */
	public Pair<String[], String> retokenize(final String[] tokens, final String alignment, final boolean targetSide)
			throws ParseException {

		final ArrayList<String> result = new ArrayList<String>();
		// newIndices[i] holds the new positions for old token i+1.
		final int[][] newIndices = new int[tokens.length][];

		for (int i = 0; i < tokens.length; i++) {
			// Clitics are split only on the source side. Example: the first source token "don't,"
			// gives [do, n't, ","] at positions 1 to 3; "do" and "n't" contain letters, so old
			// index 1 maps to [1, 2].
			final ArrayList<String> pieces = split(tokens[i], !targetSide, i == tokens.length - 1);
			final TreeSet<Integer> linked = new TreeSet<Integer>();
			for (final String piece : pieces) {
				result.add(piece);
				if (isWord(piece)) {
					// After the add, result.size() is the 1-based position of the piece just
					// added.
					linked.add(result.size());
				}
			}
			if (linked.isEmpty()) {
				// A token with no letter or digit keeps all its pieces; e.g. "?!" splits into "?"
				// and "!", and both positions inherit the links.
				for (int k = result.size() - pieces.size() + 1; k <= result.size(); k++) {
					linked.add(k);
				}
			}
			newIndices[i] = new int[linked.size()];
			int k = 0;
			for (final int n : linked) {
				newIndices[i][k++] = n;
			}
		}

		// The side that is not retokenized is given length 0. That works here because only
		// getRawAlignments is used, and it does no bounds check.
		final Alignment old = new Alignment(alignment, targetSide ? 0 : tokens.length, targetSide ? tokens.length : 0);
		final RawAlignment[] groups = old.getRawAlignments();
		final RawAlignment[] shifted = new RawAlignment[groups.length];
		for (int g = 0; g < groups.length; g++) {
			shifted[g] = new RawAlignment();
			shifted[g].sourceTerminals = targetSide ? groups[g].sourceTerminals : remap(groups[g].sourceTerminals,
					newIndices);
			shifted[g].targetTerminals = targetSide ? remap(groups[g].targetTerminals, newIndices)
					: groups[g].targetTerminals;
		}

		// With no groups, the input text is returned unchanged, so "" stays "" instead of becoming
		// "()".
		final String newAlignment = groups.length == 0 ? alignment : RawAlignment.toString(shifted);
		return new Pair<String[], String>(result.toArray(new String[result.size()]), newAlignment);
	}

	private static int[] remap(final int[] indices, final int[][] newIndices) throws ParseException {
		final TreeSet<Integer> set = new TreeSet<Integer>();
		for (final int n : indices) {
			// Indices are at least 1 after parsing; an index beyond the old token count raises
			// ParseException.
			if (n > newIndices.length) {
				throw new ParseException("Alignment index " + n + " beyond the " + newIndices.length + " tokens", n);
			}
			for (final int m : newIndices[n - 1]) {
				set.add(m);
			}
		}
		final int[] array = new int[set.size()];
		int k = 0;
		for (final int n : set) {
			array[k++] = n;
		}
		return array;
	}

	private static boolean isWord(final String piece) {
		for (int i = 0; i < piece.length(); i++) {
			if (Character.isLetterOrDigit(piece.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits one token into its leading punctuation, its core, any clitics and its trailing
	 * punctuation. A final period is split off only on the last token of the sentence, so that
	 * abbreviations inside the sentence stay whole.
	 */
	private static ArrayList<String> split(String token, final boolean clitics, final boolean last) {
		final ArrayList<String> front = new ArrayList<String>();
		final ArrayList<String> back = new ArrayList<String>();

		// The length > 1 test keeps at least one character as the core, so a lone "(" stays whole.
		while (token.length() > 1 && LEADING.indexOf(token.charAt(0)) >= 0) {
			front.add(token.substring(0, 1));
			token = token.substring(1);
		}

		boolean changed = true;
		while (changed && token.length() > 1) {
			changed = false;
			final char c = token.charAt(token.length() - 1);
			// An ellipsis comes off as one piece before the single-character checks. The length >
			// 3 test keeps a bare "..." as it is.
			if (token.endsWith("...") && token.length() > 3) {
				back.add(0, "...");
				token = token.substring(0, token.length() - 3);
				changed = true;
			} else if (TRAILING.indexOf(c) >= 0 || (c == '.' && last && !token.endsWith(".."))) {
				back.add(0, token.substring(token.length() - 1));
				token = token.substring(0, token.length() - 1);
				changed = true;
			}
		}

		if (clitics) {
			for (final String clitic : CLITICS) {
				// The break removes at most one clitic, the first match in CLITICS order. The
				// length test keeps a bare "'s" whole.
				if (token.endsWith(clitic) && token.length() > clitic.length()) {
					back.add(0, clitic);
					token = token.substring(0, token.length() - clitic.length());
					break;
				}
			}
		}

		// Pieces come out in text order: leading punctuation, core, then the back pieces, which
		// were prepended as they were peeled from the right.
		front.add(token);
		front.addAll(back);
		return front;
	}
}
