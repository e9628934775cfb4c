/*
 * Holds one paradigm: its id plus a sorted suffix array and a sorted stem array, exposed as
 * package-private fields. suffixToString swaps the empty suffix for NULL_SUFFIX for display.
 * toString builds a one-line summary that lists every suffix but at most ten stems.
 */
package edu.cmu.cs.lti.avenue.morphology;

/**
 * A set of suffixes together with the stems that take all of them. The null suffix is stored
 * as the empty string.
 */
public class Paradigm {

	/** How the null suffix is displayed and saved. */
	static final String NULL_SUFFIX = "\u00D8";

	private final int id;
	final String[] suffixes;
	final String[] stems;

	/**
	 * @param suffixes
	 *            sorted
	 * @param stems
	 *            sorted, so that they can be binary searched
	 */
	Paradigm(int id, String[] suffixes, String[] stems) {
		this.id = id;
		this.suffixes = suffixes;
		this.stems = stems;
	}

	/**
	 * @return this paradigm's index in its segmenter's list of all paradigms
	 */
	public int getId() {
		return id;
	}

	public String[] getStems() {
		return stems;
	}

	static String suffixToString(String suffix) {
		return suffix.equals("") ? NULL_SUFFIX : suffix;
	}

	/**
	 * e.g. "Paradigm 0 {Ø, s} with 4 stems: casa, gato, libro, perro"
	 */
	public String toString() {
		final StringBuilder builder = new StringBuilder("Paradigm " + id + " {");
		for (int i = 0; i < suffixes.length; i++) {
			builder.append(i > 0 ? ", " : "").append(suffixToString(suffixes[i]));
		}
		builder.append("} with " + stems.length + " stems:");
		// The i < 10 bound caps the listing. With 12 stems the line shows the count 12 and ten
		// stems, and the check below adds ", ...".
		for (int i = 0; i < stems.length && i < 10; i++) {
			builder.append(i > 0 ? ", " : " ").append(stems[i]);
		}
		if (stems.length > 10) {
			builder.append(", ...");
		}
		return builder.toString();
	}
}
