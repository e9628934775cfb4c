/*
 * Exercises each function of the rule language against the two-sentence example corpus. rule wraps
 * a body in a rule and matches it against every pair. count wraps a condition in one weighted
 * if-clause and returns how many results evaluate yields. The constants are s-expression fragments
 * that the tests concatenate into conditions; they need no separating spaces because each is
 * parenthesised.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;

import java.io.File;
import java.text.ParseException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule functions on the example corpus: "Ali ate an apple" = "ali bir elma yedi" and "Ali
 * eats an apple" = "ali bir elma yer".
 */
public class RuleFunctionsTest {

	/**
	 * Requires an actor and an undergoer, which both example sentences have, so a condition that
	 * is always true counts 2 under S1.
	 */
	private static final String S1 = "(S1 ((actor ((np-function fn-actor))) (undergoer ((np-function fn-undergoer)))))";
	/**
	 * Binds the past-tense and the present-tense sentence to two variables, for rules that compare
	 * the pair.
	 */
	private static final String TENSE = "(PAST ((c-tense tense-past))) (PRESENT ((c-tense tense-present)))";
	private static final String ACTOR = "(target-lex (fnode (S1 (actor))))";
	private static final String UNDERGOER = "(target-lex (fnode (S1 (undergoer))))";
	/**
	 * The S1 fragment with no role selects the verb, here "yedi" or "yer".
	 */
	private static final String VERB = "(target-lex-uhead (fnode (S1)))";
	private static final String PAST_V = "(target-lex-uhead (fnode (PAST)))";
	private static final String PRES_V = "(target-lex-uhead (fnode (PRESENT)))";
	private static final String PAST_A = "(source-lex (fnode (PAST (actor))))";
	private static final String PRES_A = "(source-lex (fnode (PRESENT (actor))))";
	private static final String SOV = "(in-order " + ACTOR + UNDERGOER + VERB + ")";
	private static final String VERB_FIRST = "(in-order " + VERB + ACTOR + ")";

	/**
	 * Loaded once for the whole class; every rule built by rule is matched against it.
	 */
	private static Corpus corpus;

	@BeforeClass
	public static void loadCorpus() throws Exception {
		BooleanFunctionEvaluator.VERBOSITY = 0;
		corpus = Serializer.loadSentencePairs(new File("example/deductive/corpus.txt"), "UTF-8");
	}

	/**
	 * Matching against every pair must happen before evaluate, which works only on stored matches.
	 */
	private static Rule rule(String body) throws Exception {
		Rule rule = Rule.createRule("(rule t " + body + ")", null);
		for (SentencePair pair : corpus.getSentences())
			rule.match(pair, true);
		return rule;
	}

	/**
	 * The then-clause is a placeholder, because only the number of results is compared.
	 */
	private static int count(String sentences, String condition, String overlap) throws Exception {
		return rule("(sentences " + sentences + ") (if 1.0 " + condition
				+ " (then (WALS X v))) (overlap (" + overlap + "))").evaluate().size();
	}

	@Test
	public void inOrderAndPresence() throws Exception {
		assertEquals(2, count(S1, SOV, "none"));
		assertEquals(0, count(S1, VERB_FIRST, "none"));
		// Both sentences have an actor, so present holds twice and not-present never holds.
		assertEquals(2, count(S1, "(present " + ACTOR + ")", "none"));
		assertEquals(0, count(S1, "(not-present " + ACTOR + ")", "none"));
	}

	@Test
	public void andOr() throws Exception {
		// and and or yield a single result where a plain condition under S1 yields two.
		assertEquals(1, count(S1, "(and " + SOV + SOV + ")", "none"));
		assertEquals(0, count(S1, "(and " + SOV + VERB_FIRST + ")", "none"));
		assertEquals(1, count(S1, "(or " + VERB_FIRST + SOV + ")", "none"));
		assertEquals(0, count(S1, "(or " + VERB_FIRST + VERB_FIRST + ")", "none"));
	}

	@Test
	public void sameAndDifferent() throws Exception {
		// yedi / yer
		assertEquals(1, count(TENSE, "(different-suffix " + PAST_V + PRES_V + ")", "default"));
		assertEquals(0, count(TENSE, "(different-prefix " + PAST_V + PRES_V + ")", "default"));
		assertEquals(1, count(TENSE, "(same-prefix " + PAST_V + PRES_V + ")", "default"));
		assertEquals(0, count(TENSE, "(same " + PAST_V + PRES_V + ")", "default"));
		// Ali / Ali
		assertEquals(1, count(TENSE, "(same " + PAST_A + PRES_A + ")", "default"));
		// the two sentences share 3 of 4 tokens, below "all"
		assertEquals(0, count(TENSE, "(different-suffix " + PAST_V + PRES_V + ")", "all"));
	}

	@Test
	public void counts() throws Exception {
		String verbs = "(count-diff " + PAST_V + PRES_V + ")";
		// The verbs differ in one token, so count-diff is 1. The form (op n expr) compares expr
		// with n: (> 0 1) holds, while (= 0 1) fails.
		assertEquals(1, count(TENSE, "(= 1 " + verbs + ")", "default"));
		assertEquals(0, count(TENSE, "(= 0 " + verbs + ")", "default"));
		assertEquals(1, count(TENSE, "(> 0 " + verbs + ")", "default"));
		// The actors are both "ali", so count-diff is 0 and 0 < 1 holds.
		assertEquals(1, count(TENSE, "(< 1 (count-diff " + PAST_A + PRES_A + "))", "default"));
	}

	@Test
	public void fnodeAndSentencePatterns() throws Exception {
		// S2 is no declared sentence variable, and goal is no role in S1, so both must fail to
		// parse.
		for (String bad : new String[] { "(fnode (S2))", "(fnode (S1 (goal)))" }) {
			try {
				count(S1, "(present (source-lex " + bad + "))", "none");
				fail(bad);
			} catch (ParseException e) {
			}
		}
		String sameP = "(sentences (S ((actor ((np-person P))) (undergoer ((np-person P)))))) (overlap (none))";
		// Both roles share P, and only the first/third value list leaves the rule ready.
		assertTrue(rule("(variables (P (person-first person-third))) " + sameP).isReadyToEvaluate());
		assertFalse(rule("(variables (P (person-first person-second))) " + sameP).isReadyToEvaluate());
		// a bound variable must keep its value
		assertFalse(rule("(variables (P (num-sg person-third))) (sentences (S ((actor ((np-number P) "
				+ "(np-person P)))))) (overlap (none))").isReadyToEvaluate());
	}

	@Test
	public void strongestConditionWins() throws Exception {
		// SOV fires in both sentences: 2 x weight against 1 x 0.9 for the single "and" result
		for (String weight : new String[] { "0.5", "0.4" }) {
			// SOV counts 2 × 0.5 = 1.0, which beats the 0.9 of the single and-result, so SOV wins.
			// At 0.4, 2 × 0.4 = 0.8 loses to 0.9 and "other" wins.
			Rule rule = rule("(sentences " + S1 + ") (if " + weight + " " + SOV
					+ " (then (WALS 81A SOV))) (if 0.9 (and " + SOV + ") (then (WALS 81A other)))"
					+ " (overlap (none))");
			String value = rule.resolveFinalImplications(rule.evaluate())[0].getFeatureValue();
			assertEquals(weight.equals("0.5") ? "SOV" : "other", value);
		}
	}
}
