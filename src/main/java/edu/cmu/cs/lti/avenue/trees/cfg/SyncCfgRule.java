/*
 * Pairs a source rule with the target rule projected from it, and links each target child back to
 * a source child. Equality and hashing cover all three parts. The text form prints both rules and,
 * if asked, the links as 1-based X::Y pairs.
 */
package edu.cmu.cs.lti.avenue.trees.cfg;

import java.util.Arrays;

/**
 * A source rule paired with the target rule projected from it, plus which source child each
 * target child came from.
 */
public class SyncCfgRule {

	private final CfgRule sourceRule;
	private final CfgRule targetRule;
	private final int[] alignment;

	/**
	 * @param alignment
	 *            for each target child, the 0-based index of its source child, or -1 for none
	 */
	public SyncCfgRule(CfgRule sourceRule, CfgRule targetRule, int[] alignment) {
		this.sourceRule = sourceRule;
		this.targetRule = targetRule;
		// The array is copied so that equality and the hash cannot change after construction.
		this.alignment = alignment.clone();
	}

	public CfgRule getSourceRule() {
		return sourceRule;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SyncCfgRule))
			return false;
		final SyncCfgRule other = (SyncCfgRule) obj;
		return sourceRule.equals(other.sourceRule) && targetRule.equals(other.targetRule)
		    && Arrays.equals(alignment, other.alignment);
	}

	@Override
	public int hashCode() {
		return (31 * sourceRule.hashCode() + targetRule.hashCode()) * 31 + Arrays.hashCode(alignment);
	}

	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * @param includeAlignment
	 *            append the child links, e.g. "((X1::Y2)(X2::Y1))", with 1-based positions
	 * @return e.g. "VP -> VBD NP :: VP -> NP VBD ((X1::Y2)(X2::Y1))"
	 */
	public String toString(boolean includeAlignment) {
		final StringBuilder builder = new StringBuilder(sourceRule + " :: " + targetRule);
		if (includeAlignment) {
			builder.append(" (");
			// Links come out in target order and unaligned children (-1) are skipped. Alignment
			// {1, 0} gives " ((X2::Y1)(X1::Y2))", and an alignment of all -1 gives " ()".
			for (int i = 0; i < alignment.length; i++)
				if (alignment[i] != -1)
					builder.append("(X" + (alignment[i] + 1) + "::Y" + (i + 1) + ")");
			builder.append(")");
		}
		return builder.toString();
	}
}
