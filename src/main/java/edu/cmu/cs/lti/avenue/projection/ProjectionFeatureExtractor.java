/*
 * Compares every two alignment groups that lie wholly inside a target window and counts those
 * whose order flips between source and target.
 */
package edu.cmu.cs.lti.avenue.projection;

import edu.cmu.cs.lti.avenue.corpus.RawAlignment;

/**
 * Features of a pair's alignment that tell how hard its projection is.
 */
public class ProjectionFeatureExtractor {

	/**
	 * Counts the pairs of alignment groups whose target order is the reverse of their source
	 * order, each group placed by its first index on each side. A block of consecutive words moved
	 * as one group counts once per group it jumps over: target "y z x" against source "x y z"
	 * grouped as {2,3}-{1,2} and {1}-{3} gives 1. Only groups whose target positions all lie in
	 * [start, end] are counted; start and end are 0-based, inclusive target positions, so (0, n-1)
	 * covers a whole n-token target sentence.
	 */
	public static int countReorderings(final RawAlignment[] alignment, final int start, final int end) {
		int nReorderings = 0;
		for (int i = 0; i < alignment.length; i++) {
			if (!inSpan(alignment[i], start, end))
				continue;
			for (int j = i + 1; j < alignment.length; j++) {
				if (!inSpan(alignment[j], start, end))
					continue;
				// Each group is placed by its first index only; the differences are held as long
				// so their product below cannot overflow int.
				final long sourceOrder = alignment[i].sourceTerminals[0] - alignment[j].sourceTerminals[0];
				final long targetOrder = alignment[i].targetTerminals[0] - alignment[j].targetTerminals[0];
				// A negative product means the two sides disagree; equal first indices give zero
				// and no count. In the class example, source firsts 2 and 1 against target firsts
				// 1 and 3 give 1 * -2 < 0.
				if (sourceOrder * targetOrder < 0) {
					nReorderings++;
				}
			}
		}
		return nReorderings;
	}

	private static boolean inSpan(final RawAlignment group, final int start, final int end) {
		for (final int t : group.targetTerminals) {
			// Terminals are 1-based and start and end are 0-based, hence t - 1; a single terminal
			// outside the window excludes the whole group.
			if (t - 1 < start || t - 1 > end)
				return false;
		}
		return true;
	}
}
