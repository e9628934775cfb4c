/*
 * Static string helpers: tokenizing and field splitting, joining arrays or collections, cutting
 * text around the first delimiter, and literal replacement. One replacement form rewrites each
 * marked block through a Transducer. There are also padding and trimming of fixed text, and small
 * conversions. All of it works with indexOf scans and StringBuilder, with no regular expressions.
 */
package info.jonclark.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Static string helpers. Splitting follows StringTokenizer (empty tokens are dropped), joining
 * uses a single space unless told otherwise, and every replacement is literal (no regex).
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Splits on whitespace (space, tab, newline, carriage return, form feed); empty tokens are
	 * dropped.
	 */
	public static String[] tokenize(String s) {
		return tokenize(s, " \t\n\r\f");
	}

	/**
	 * Splits on any character of delims; empty tokens are dropped and tokens are not trimmed.
	 */
	public static String[] tokenize(String s, String delims) {
		final StringTokenizer tok = new StringTokenizer(s, delims);
		// countTokens runs before any token is read, so the array is sized exactly; e.g. "a,,b"
		// with "," gives {"a", "b"}.
		final String[] result = new String[tok.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = tok.nextToken();
		return result;
	}

	/**
	 * Splits on the literal delimiter, keeping empty fields. At most n fields are returned; the
	 * last one holds the rest of the line.
	 */
	public static String[] split(String s, String delim, int n) {
		final ArrayList<String> fields = new ArrayList<String>(n);
		int start = 0;
		int end;
		// The loop stops once n-1 fields are cut and leaves the rest as the last field. Example:
		// "a::b::c" with "::" and n = 2 gives {"a", "b::c"}, and "a,,b" with "," and n = 5 gives
		// {"a", "", "b"}. With n of 1 or less, the whole string is one field.
		while (fields.size() < n - 1 && (end = s.indexOf(delim, start)) != -1) {
			fields.add(s.substring(start, end));
			start = end + delim.length();
		}
		fields.add(s.substring(start));
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Joins the tokens with a single space.
	 */
	public static String untokenize(String[] toks) {
		return untokenize(toks, " ");
	}

	public static String untokenize(String[] toks, String sep) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < toks.length; i++) {
			// The separator goes only between tokens; an empty array gives "".
			if (i > 0)
				builder.append(sep);
			builder.append(toks[i]);
		}
		return builder.toString();
	}

	/**
	 * Joins the elements, rendered with String.valueOf, with a single space.
	 */
	public static String untokenize(Collection<?> toks) {
		return untokenize(toks, " ");
	}

	public static String untokenize(Collection<?> toks, String sep) {
		final StringBuilder builder = new StringBuilder();
		for (Iterator<?> it = toks.iterator(); it.hasNext();) {
			builder.append(String.valueOf(it.next()));
			// Iterating lets any collection work; null elements print as "null".
			if (it.hasNext())
				builder.append(sep);
		}
		return builder.toString();
	}

	/**
	 * Returns the text after the first occurrence of delim. If delim does not occur, the whole
	 * string is returned (never null).
	 */
	public static String substringAfter(String s, String delim) {
		return substringAfter(s, delim, false);
	}

	/**
	 * @param includeDelim
	 *            whether the returned text starts with the delimiter itself
	 */
	public static String substringAfter(String s, String delim, boolean includeDelim) {
		final int index = s.indexOf(delim);
		if (index == -1)
			return s;
		// Example: "key=value" with "=" gives "value", or "=value" with includeDelim.
		return s.substring(includeDelim ? index : index + delim.length());
	}

	/**
	 * Returns the text before the first occurrence of delim. If delim does not occur, the whole
	 * string is returned (never null).
	 */
	public static String substringBefore(String s, String delim) {
		return substringBefore(s, delim, false);
	}

	/**
	 * @param includeDelim
	 *            whether the returned text ends with the delimiter itself
	 */
	public static String substringBefore(String s, String delim, boolean includeDelim) {
		final int index = s.indexOf(delim);
		if (index == -1)
			return s;
		// Example: "key=value" with "=" gives "key", or "key=" with includeDelim.
		return s.substring(0, includeDelim ? index + delim.length() : index);
	}

	/**
	 * Returns the text between the first open and the first close after it, or null if either
	 * marker is absent.
	 */
	public static String substringBetween(String s, String open, String close) {
		final int begin = s.indexOf(open);
		if (begin == -1)
			return null;
		final int start = begin + open.length();
		// close is searched for only after open, so equal markers work: "'x'" with ' and ' gives
		// "x".
		final int end = s.indexOf(close, start);
		if (end == -1)
			return null;
		return s.substring(start, end);
	}

	/**
	 * Replaces every occurrence of target literally, left to right without overlaps.
	 */
	public static String replaceFast(String s, String target, String repl) {
		int index = s.indexOf(target);
		// With no match the same instance is returned, and nothing is copied.
		if (index == -1)
			return s;
		final StringBuilder builder = new StringBuilder(s.length());
		int start = 0;
		while (index != -1) {
			builder.append(s, start, index).append(repl);
			start = index + target.length();
			// The search restarts after the whole match, so replacing "aa" with "b" in "aaa" gives
			// "ba".
			index = s.indexOf(target, start);
		}
		builder.append(s, start, s.length());
		return builder.toString();
	}

	/**
	 * Replaces each block from open to the next close with what the transducer makes of the text
	 * between the markers. Text outside blocks is copied unchanged; a block with no close runs to
	 * the end of the string. If the transducer returns null for any block, the whole call returns
	 * null.
	 * 
	 * @param keepOpen
	 *            whether the open marker stays in front of the replacement
	 * @param keepClose
	 *            whether the close marker stays after the replacement
	 */
	public static String replaceBetweenMatching(String s, String open, String close, boolean keepOpen,
			boolean keepClose, Transducer t) throws TransformException {

		final StringBuilder builder = new StringBuilder(s.length());
		int start = 0;
		int begin;
		// Example: "x<a>y<b" with < and >, both markers dropped and a transducer that upper-cases
		// gives "xAyB". The first block ends at its >, and the second has no close and runs from
		// "b" to the end.
		while ((begin = s.indexOf(open, start)) != -1) {
			builder.append(s, start, begin);
			final int innerStart = begin + open.length();
			// The close is the first one after the open, so an inner open does not nest: "<a<b>c>"
			// yields one block "a<b" followed by the text "c>".
			int end = s.indexOf(close, innerStart);
			final boolean closed = (end != -1);
			if (!closed)
				end = s.length();

			final String replacement = t.transform(s.substring(innerStart, end));
			// The text built so far is discarded along with the null.
			if (replacement == null)
				return null;

			if (keepOpen)
				builder.append(open);
			builder.append(replacement);
			// An unclosed block gets no close marker, since none was in the input.
			if (keepClose && closed)
				builder.append(close);
			start = closed ? end + close.length() : end;
		}
		builder.append(s, start, s.length());
		return builder.toString();
	}

	/**
	 * Appends suffix unless s already ends with it.
	 */
	public static String forceSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s : s + suffix;
	}

	/**
	 * Left-pads with '0' up to len characters; longer input is returned as it is.
	 */
	public static String forceNumberLength(String digits, int len) {
		final StringBuilder builder = new StringBuilder(len);
		// Example: "7" with len 3 gives "007", and "1234" stays as it is.
		for (int i = digits.length(); i < len; i++)
			builder.append('0');
		return builder.append(digits).toString();
	}

	/**
	 * Removes prefix once if s starts with it.
	 */
	public static String removeLeadingString(String s, String prefix) {
		return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/**
	 * Removes suffix once if s ends with it.
	 */
	public static String removeTrailingString(String s, String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	public static String duplicateCharacter(char c, int n) {
		// The capacity is clamped because a negative capacity throws; n of 0 or less gives "".
		final StringBuilder builder = new StringBuilder(Math.max(n, 0));
		for (int i = 0; i < n; i++)
			builder.append(c);
		return builder.toString();
	}

	public static int countOccurances(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				count++;
		return count;
	}

	/**
	 * Returns what printStackTrace would print.
	 */
	public static String getStackTrace(Throwable t) {
		final StringWriter writer = new StringWriter();
		// printStackTrace writes into the StringWriter, whose buffer becomes the result.
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * Replaces each element with its interned copy, in place, so tokens can be compared with ==.
	 */
	public static void internTokens(String[] toks) {
		// Interning changes the caller's array; a null element throws NullPointerException.
		for (int i = 0; i < toks.length; i++)
			toks[i] = toks[i].intern();
	}

	public static int[] toIntArray(String[] toks) {
		final int[] result = new int[toks.length];
		// parseInt throws NumberFormatException on a token that is not a decimal int, e.g. "3.0".
		for (int i = 0; i < toks.length; i++)
			result[i] = Integer.parseInt(toks[i]);
		return result;
	}
}
