/*
 * Holds one report row in public fields and converts it to and from a CSV line. parse splits a
 * line into six fields with a small quote-aware scanner, and toCsvLine joins them again, quoting
 * only where parse needs it. Readers and writers of results files both go through these two
 * methods.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import java.util.ArrayList;

/**
 * One feature value of an inductive results file (the CSV report, or a gold file in the same
 * format):
 * 
 * <pre>
 * context,features,value,status,cluster,themes
 * any,np-number,num-pl,expressed,num-pl,s
 * any,c-tense,tense-past,joint,tense-past+tense-present,
 * any,c-tense,tense-future,unobserved,,
 * </pre>
 * 
 * The status is expressed (the value is a cluster of its own), joint (it shares a cluster) or
 * unobserved; themes are the cluster's kept morphemes separated by spaces. Fields holding a comma
 * or a quote are quoted, with inner quotes doubled.
 */
public class InductiveResultRow {

	public static final String HEADER = "context,features,value,status,cluster,themes";
	public static final String EXPRESSED = "expressed";
	public static final String JOINT = "joint";
	public static final String UNOBSERVED = "unobserved";

	public String context;
	public String features;
	public String value;
	public String status;
	public String cluster;
	public String[] morphemes;

	public InductiveResultRow(String context, String features, String value, String status, String cluster,
			String[] morphemes) {
		this.context = context;
		this.features = features;
		this.value = value;
		this.status = status;
		this.cluster = cluster;
		this.morphemes = morphemes;
	}

	/**
	 * @return the row, or null for a blank line or the header
	 */
	public static InductiveResultRow parse(String line) {
		// Only an exact header line is skipped; any other nonblank line becomes a row.
		if (line.trim().length() == 0 || line.equals(HEADER)) {
			return null;
		}
		final ArrayList<String> fields = new ArrayList<String>();
		final StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			// Inside quotes, a doubled quote stands for one literal quote and both characters are
			// consumed, so "a""b" yields a"b.
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field has no trailing comma, so it is added after the loop. Short lines are
		// padded so that indexes 0 to 5 always exist, and fields past the sixth are ignored.
		fields.add(field.toString());
		while (fields.size() < 6) {
			fields.add("");
		}
		// Blank themes give an empty array rather than an array holding one empty string;
		// otherwise runs of spaces split, so "s  es" gives [s, es].
		final String themes = fields.get(5).trim();
		return new InductiveResultRow(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4),
				themes.length() == 0 ? new String[0] : themes.split(" +"));
	}

	public String toCsvLine() {
		return quote(context) + "," + quote(features) + "," + quote(value) + "," + quote(status) + ","
				+ quote(cluster) + "," + quote(String.join(" ", morphemes));
	}

	private static String quote(String field) {
		// A field with no comma and no quote is written bare, which parse reads back unchanged.
		if (field.indexOf(',') == -1 && field.indexOf('"') == -1) {
			return field;
		}
		return "\"" + field.replace("\"", "\"\"") + "\"";
	}
}
