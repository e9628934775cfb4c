/*
 * Checks StringUtils helpers. Tokenizing drops empty tokens. substringAfter and substringBefore
 * fall back to the whole input when the delimiter is absent. replaceFast treats both pattern and
 * replacement literally. replaceBetweenMatching passes each delimited block through a Transducer
 * and splices the result in.
 */
package info.jonclark.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void tokenizeDropsEmptyTokens() {
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.tokenize("  a \t\n b\n"));
		assertArrayEquals(new String[] { "3", "7" }, StringUtils.tokenize("3,,7,", ","));
		// An empty string yields no tokens, so toIntArray gets nothing to parse and returns an
		// empty array.
		assertArrayEquals(new int[0], StringUtils.toIntArray(StringUtils.tokenize("", ",")));
	}

	@Test
	public void substringAfterAndBeforeReturnWholeStringWhenDelimiterIsAbsent() {
		assertEquals("past", StringUtils.substringAfter("tense past", " "));
		assertEquals("tense", StringUtils.substringBefore("tense past", " "));
		assertEquals("newpair", StringUtils.substringAfter("newpair", ":"));
		assertEquals("dual", StringUtils.substringBefore("dual", "-conjunction"));
	}

	@Test
	public void replaceFastIsLiteral() {
		// The Java literal "$1\\" is the three characters $1\, and they appear unchanged, so
		// neither group references nor escapes are applied.
		assertEquals("a$1\\b$1\\c", StringUtils.replaceFast("a+b+c", "+", "$1\\"));
		assertEquals("x.y", StringUtils.replaceFast("x.y", ".*", ""));
	}

	@Test
	public void replaceBetweenMatchingTransformsEachBlockAndPropagatesNull() throws TransformException {
		final Transducer upper = new Transducer() {
			public String transform(String in) {
				return in.equals("skip") ? null : in.toUpperCase();
			}
		};
		// The delimiters vanish along with the block text, and each block's content is replaced by
		// the transducer's output.
		assertEquals("head A mid B tail",
				StringUtils.replaceBetweenMatching("head <x>a</x> mid <x>b</x> tail", "<x>", "</x>", false, false, upper));
		assertEquals("no blocks", StringUtils.replaceBetweenMatching("no blocks", "<x>", "</x>", false, false, upper));
		// One null from the transducer for any block makes the whole result null.
		assertNull(StringUtils.replaceBetweenMatching("<x>a</x><x>skip</x>", "<x>", "</x>", false, false, upper));
	}
}
