/*
 * Holds one group as two public arrays that callers fill in and may share. It prints one group or
 * a whole alignment in the text syntax that Alignment parses, so the output can be read back.
 */
package edu.cmu.cs.lti.avenue.corpus;

/**
 * One alignment group: the source tokens linked to the target tokens, both as ascending 1-based
 * indices.
 */
public class RawAlignment {

	public int[] sourceTerminals;
	public int[] targetTerminals;

	/**
	 * Prints the group as "(src ints,tgt ints)", e.g. "(3 4,2)".
	 */
	@Override
	public String toString() {
		return "(" + join(sourceTerminals) + "," + join(targetTerminals) + ")";
	}

	/**
	 * Prints the groups in the syntax that Alignment reads, e.g. "((1,1),(2,3),(3 4,2))"; no
	 * groups give "()".
	 */
	public static String toString(final RawAlignment[] alignments) {
		final StringBuilder builder = new StringBuilder("(");
		for (int i = 0; i < alignments.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(alignments[i].toString());
		}
		return builder.append(")").toString();
	}

	/**
	 * The indices are joined with spaces. An empty array gives "", so a group with an empty side
	 * prints as "(,2)", which Alignment refuses to parse.
	 */
	private static String join(final int[] indices) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < indices.length; i++) {
			if (i > 0) {
				builder.append(" ");
			}
			builder.append(indices[i]);
		}
		return builder.toString();
	}
}
