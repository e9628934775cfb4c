/*
 * Tests that Retokenizer splits punctuation and clitics off tokens and renumbers the matching side
 * of the alignment.
 */
package edu.cmu.cs.lti.avenue.corpus;

import static org.junit.Assert.*;

import info.jonclark.lang.Pair;

import org.junit.Test;

public class RetokenizerTest {

	@Test
	public void splitsTokensAndShiftsIndices() throws Exception {
		final Retokenizer tok = new Retokenizer();
		final String[] tokens = { "\"we", "didn't", "see", "mary's", "dog.\"" };

		// The split-off quote becomes token 1 with no link, so old token 1 moves to 2, and both
		// halves of "didn't" share its link.
		Pair<String[], String> p = tok.retokenize(tokens, "((1,1),(2,2 3),(3,4),(4,5),(5,6))", false);
		assertArrayEquals(new String[] { "\"", "we", "did", "n't", "see", "mary", "'s", "dog", ".", "\"" }, p.first);
		assertEquals("((2,1),(3 4,2 3),(5,4),(6 7,5),(8,6))", p.second);

		// With true the tokens are the alignment's second side, so only second-side indices shift.
		p = tok.retokenize(new String[] { "corre,", "..." }, "((1,1),(2,2),(3,2))", true);
		assertArrayEquals(new String[] { "corre", ",", "..." }, p.first);
		assertEquals("((1,1),(2,3),(3,3))", p.second);

		assertEquals("", tok.retokenize(tokens, "", false).second);
	}
}
