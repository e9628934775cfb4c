/*
 * Parses bracketed alignment text into RawAlignment groups and answers which positions on one side
 * link to a position on the other. Parsing checks the syntax and rejects indices below 1. The
 * private constructor sorts the groups by their first source index. Lookups scan every group and
 * merge the hits into a sorted array without duplicates. transpose and getTargetNodes work on the
 * same groups, and toString prints them in the syntax that parse reads back.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A word alignment between a source and a target sentence, written as groups of 1-based token
 * indices with the source side first: "((1,1),(2,3),(3 4,2),(5,5 6))". Both "" and "()" mean
 * an empty alignment. Indices beyond the sentence lengths are not rejected here; SentencePair
 * asserts the bounds.
 */
public class Alignment {

	/**
	 * Matches one group: two sides made only of digits and whitespace, separated by a comma. An
	 * empty side matches here and is rejected later by parseIndices.
	 */
	private static final Pattern GROUP = Pattern.compile("\\(([\\d\\s]*),([\\d\\s]*)\\)");
	/**
	 * Text between groups may hold only commas and whitespace, or nothing at all.
	 */
	private static final Pattern SEPARATOR = Pattern.compile("[\\s,]*");

	private final RawAlignment[] groups;
	private final int sourceLength;
	private final int targetLength;

	public Alignment(final String text, final int sourceLength, final int targetLength) throws ParseException {
		this(parse(text), sourceLength, targetLength);
	}

	private Alignment(final RawAlignment[] groups, final int sourceLength, final int targetLength) {
		// groups are kept ordered by their first source index
		Arrays.sort(groups, new Comparator<RawAlignment>() {
			public int compare(final RawAlignment a, final RawAlignment b) {
				// Reading element [0] works because parseIndices never returns an empty side.
				// Sorting rearranges the caller's array in place.
				return a.sourceTerminals[0] - b.sourceTerminals[0];
			}
		});
		// The sorted array itself is stored and handed out by getRawAlignments, so callers share
		// it.
		this.groups = groups;
		this.sourceLength = sourceLength;
		this.targetLength = targetLength;
	}

	private static RawAlignment[] parse(final String text) throws ParseException {
		String inner = text.trim();
		// Blank or whitespace-only text gives an empty alignment.
		if (inner.length() == 0) {
			return new RawAlignment[0];
		}
		if (!inner.startsWith("(") || !inner.endsWith(")")) {
			throw new ParseException("Alignment must be enclosed in parentheses: " + text, 0);
		}
		// After the outer parentheses are removed, "()" leaves an empty string: nothing matches,
		// and the final separator check accepts "".
		inner = inner.substring(1, inner.length() - 1);

		final ArrayList<RawAlignment> list = new ArrayList<RawAlignment>();
		final Matcher m = GROUP.matcher(inner);
		int end = 0;
		while (m.find()) {
			// The gap before each match is checked so that stray text between groups, e.g. the x
			// in "(1,1)x(2,2)", raises ParseException instead of being skipped over by find.
			checkSeparator(text, inner.substring(end, m.start()), m.start());
			final RawAlignment group = new RawAlignment();
			group.sourceTerminals = parseIndices(text, m.group(1));
			group.targetTerminals = parseIndices(text, m.group(2));
			list.add(group);
			end = m.end();
		}
		// Text after the last group is checked the same way.
		checkSeparator(text, inner.substring(end), end);
		return list.toArray(new RawAlignment[list.size()]);
	}

	private static void checkSeparator(final String text, final String between, final int pos) throws ParseException {
		if (!SEPARATOR.matcher(between).matches()) {
			throw new ParseException("Bad alignment group near '" + between.trim() + "': " + text, pos);
		}
	}

	/**
	 * Reads whitespace-separated indices of one side of a group, sorted and without duplicates.
	 */
	private static int[] parseIndices(final String text, final String side) throws ParseException {
		final TreeSet<Integer> set = new TreeSet<Integer>();
		// An empty side splits into one empty token, which is skipped here; the empty set then
		// triggers the exception below.
		for (final String token : side.trim().split("\\s+")) {
			if (token.length() > 0) {
				final int n = Integer.parseInt(token);
				if (n < 1) {
					throw new ParseException("Alignment indices are 1-based: " + text, 0);
				}
				// The TreeSet sorts and drops repeats, e.g. "4 3 4" becomes [3, 4]. linked depends
				// on this order for its binarySearch.
				set.add(n);
			}
		}
		if (set.isEmpty()) {
			throw new ParseException("Alignment group with an empty side: " + text, 0);
		}
		return toArray(set);
	}

	private static int[] toArray(final Collection<Integer> set) {
		final int[] array = new int[set.size()];
		int i = 0;
		for (final int n : set) {
			array[i++] = n;
		}
		return array;
	}

	/**
	 * @return a new alignment with the source and target sides (and lengths) swapped
	 */
	public Alignment transpose() {
		final RawAlignment[] transposed = new RawAlignment[groups.length];
		for (int i = 0; i < groups.length; i++) {
			transposed[i] = new RawAlignment();
			// The arrays are shared, not copied, between the original and the transposed groups.
			transposed[i].sourceTerminals = groups[i].targetTerminals;
			transposed[i].targetTerminals = groups[i].sourceTerminals;
		}
		// The private constructor sorts the transposed groups again, this time by what was the
		// target side.
		return new Alignment(transposed, targetLength, sourceLength);
	}

	/**
	 * @return the groups, ordered by first source index; empty if nothing is aligned
	 */
	public RawAlignment[] getRawAlignments() {
		return groups;
	}

	/**
	 * @param sourceIndex
	 *            1-based source position
	 * @return the ascending 1-based target positions linked to it; empty if it is unaligned
	 */
	public int[] getTargetIndices(final int sourceIndex) throws CorpusException {
		return linked(sourceIndex, sourceLength, true);
	}

	/**
	 * @param targetIndex
	 *            1-based target position
	 * @return the ascending 1-based source positions linked to it; empty if it is unaligned
	 */
	public int[] getSourceIndices(final int targetIndex) throws CorpusException {
		return linked(targetIndex, targetLength, false);
	}

	private int[] linked(final int index, final int length, final boolean fromSource) throws CorpusException {
		// The bounds are the lengths given at construction, not the largest index found in the
		// groups.
		if (index < 1 || index > length) {
			throw new CorpusException("1-based alignment index " + index + " out of range 1.." + length
					+ " in " + this);
		}
		// A position that appears in several groups gets the union of their links; e.g. in
		// ((1,1),(1 2,3)), source 1 gives [1, 3].
		final TreeSet<Integer> result = new TreeSet<Integer>();
		for (final RawAlignment group : groups) {
			final int[] from = fromSource ? group.sourceTerminals : group.targetTerminals;
			// binarySearch needs ascending sides, which parseIndices guarantees for parsed groups.
			if (Arrays.binarySearch(from, index) >= 0) {
				for (final int n : fromSource ? group.targetTerminals : group.sourceTerminals) {
					result.add(n);
				}
			}
		}
		return toArray(result);
	}

	/**
	 * Builds one new node per target token aligned to any terminal under sourceLex. Each node
	 * holds the source node's tag and the interned target word, and its terminal index is the
	 * 1-based target position.
	 */
	public Collection<TreeNode> getTargetNodes(final String[] normalizedTargetTokens, final TreeNode sourceLex)
			throws CorpusException {
		final ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
		// The tag is the first value of sourceLex.
		final String tag = sourceLex.getValues().get(0);
		for (final int sourceIndex : sourceLex.getTerminalIndices()) {
			for (final int targetIndex : getTargetIndices(sourceIndex)) {
				// Target positions are 1-based, so the token sits at targetIndex - 1. Two source
				// terminals linked to the same target position produce two separate nodes for it.
				final TreeNode node = new TreeNode(tag, normalizedTargetTokens[targetIndex - 1].intern());
				node.setTerminalIndex(targetIndex);
				nodes.add(node);
			}
		}
		return nodes;
	}

	@Override
	public String toString() {
		return RawAlignment.toString(groups);
	}
}
