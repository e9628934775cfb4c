/*
 * Checks OverlapEvaluator two ways. First, main with no arguments must print exactly 3, the token
 * edit distance the test name refers to. Second, isProperPair must decide from token overlap
 * whether two sentence matches of a rule may be compared. match builds the pattern-match results
 * that isProperPair receives.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OverlapEvaluatorTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTokenEditDistance() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			OverlapEvaluator.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("3", out.toString().trim());
	}

	/**
	 * Wraps a sentence pair as a LexicalResult whose pattern match binds the given rule variable
	 * to that pair, at index 0 with no further data.
	 */
	private static Result match(Rule rule, String variable, SentencePair pair) {
		LexicalResult result = new LexicalResult();
		result.setPatternMatch(new SentencePatternMatch(variable.intern(), rule, 0, pair, null));
		return result;
	}

	@Test
	public void repeatedTokensCountOncePerOccurrence() throws Exception {
		File corpus = tmp.newFile();
		Files.write(corpus.toPath(), ("newpair\nsrcsent: the dog saw the cat\nnewpair\nsrcsent: the dog saw the cat\n"
				+ "newpair\nsrcsent: the the the the the\n").getBytes("UTF-8"));
		ArrayList<SentencePair> s = Serializer.loadSentencePairs(corpus, true, "UTF-8").getSentences();
		// Both overlap functions must give the same verdict for these two cases.
		for (String function : new String[] { "all", "default" }) {
			Rule rule = Rule.createRule("(rule r (sentences (A ((c-tense tense-past))) (B ((c-tense tense-present)))) (overlap ("
					+ function + ")))", null);
			// identical sentences overlap fully; the last one shares only two of its five tokens
			assertTrue(function, OverlapEvaluator.isProperPair(rule, true, match(rule, "A", s.get(0)), match(rule, "B", s.get(1))));
			// "the the the the the" shares only two tokens with "the dog saw the cat": each "the"
			// pairs with one occurrence, and the longer sentence has just two.
			assertFalse(function, OverlapEvaluator.isProperPair(rule, true, match(rule, "A", s.get(0)), match(rule, "B", s.get(2))));
		}
	}
}
