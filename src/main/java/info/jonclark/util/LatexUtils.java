/*
 * Escapes plain text for LaTeX one character at a time and copies all other characters unchanged.
 */
package info.jonclark.util;

/**
 * Helpers for putting plain text into LaTeX documents.
 */
public final class LatexUtils {

	private LatexUtils() {
	}

	/**
	 * Escapes the characters that LaTeX treats specially in text mode. A null is returned as the
	 * empty string.
	 */
	public static String replaceLatexKillers(String s) {
		if (s == null)
			return "";
		final StringBuilder builder = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '\\':
				// The {} ends the command name, so a following letter is not read into it.
				builder.append("\\textbackslash{}");
				break;
			case '&':
			case '%':
			case '$':
			case '#':
			case '_':
			case '{':
			case '}':
				// These need only a leading backslash: "50% & $5" becomes "50\% \& \$5".
				builder.append('\\').append(c);
				break;
			case '~':
				builder.append("\\textasciitilde{}");
				break;
			case '^':
				builder.append("\\textasciicircum{}");
				break;
			// Angle brackets and the bar are written as text commands as well.
			case '<':
				builder.append("\\textless{}");
				break;
			case '>':
				builder.append("\\textgreater{}");
				break;
			case '|':
				builder.append("\\textbar{}");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
