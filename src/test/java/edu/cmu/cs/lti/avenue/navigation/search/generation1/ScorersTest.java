/*
 * Tests the generation1 scorers on hand-built sentence pairs with parse trees. AlignmentScorer
 * counts crossing links, discontinuities inside constituents and reorderings inside constituents.
 * DiversityScorer rates a pair by how rarely its CFG rules appear among the others. The pair
 * helper builds every pair through SentencePairFactory from space-split words, an alignment string
 * and a parsed source tree.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentencePairFactory;
import edu.cmu.cs.lti.avenue.navigation.search.generation1.AlignmentScorer.DiscontinuityType;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ScorersTest {

	/**
	 * Parse of "the dog saw the man", shared by the first two pairs.
	 */
	static final String TREE = "(S1 (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT the) (NN man)))))";

	/**
	 * Builds a pair with id -1 whose words are split on single spaces; only the alignment and the
	 * source tree are filled, the other slots are null or empty.
	 */
	static SentencePair pair(String source, String target, String alignment, String tree) throws Exception {
		return SentencePairFactory.getInstance(-1, source.split(" "), target.split(" "), null, null, alignment, "", "", null,
				SmartTree.parse(tree, "n", SmartTree.LabelMode.LABEL_ALL_NODES), null, null, null, null, null);
	}

	@Test
	public void scoresCrossingAgainstConstituents() throws Exception {
		// "saw" moves to the front, crossing "the dog"
		SentencePair crossing = pair("the dog saw the man", "vio el perro al hombre", "((1,2),(2,3),(3,1),(4,4),(5,5))", TREE);
		SentencePair reordered = pair("the dog saw the man", "el perro al hombre vio", "((1,1),(2,2),(3,5),(4,3),(5,4))", TREE);
		AlignmentScorer scorer = new AlignmentScorer();
		// two crossing links, each counted from both ends
		assertEquals(4, scorer.getCrossings(crossing));
		// Only VP is interrupted from outside, once.
		assertEquals("{VP=1}", scorer.getDiscontinuitiesWithinConstituentC_Old(crossing, DiscontinuityType.EXTERNAL_INTERRUPTION).toString());
		// "saw" goes after both "the" and "man", the last word
		assertEquals(Integer.valueOf(2), scorer.getReorderingsWithinConstituents(reordered).get("VP"));

		SentencePair bigDog = pair("a big dog ran", "un perro grande corrió", "((1,1),(2,3),(3,2),(4,4))", "(S1 (S (NP (DT a) (JJ big) (NN dog)) (VP (VBD ran))))");
		// The blender weights are (0, 1, 0, 0) and ADD1 smoothing adds one to the counts.
		DiversityScorer diversity = new DiversityScorer(new ArrayList<SentencePair>(Arrays.asList(crossing, reordered, bigDog)),
				new ArithmeticBlender(0, 1, 0, 0), DiversityScorer.SmoothingMode.ADD1);
		// NP -> DT JJ NN is in no other pair: 1 / (1 + 1)
		assertEquals(0.5, diversity.getDiversityScore(bigDog), 1e-9);
		// five rules of bigDog share the ratio 1/2, and the ranking keeps them all
		String half = diversity.getIndividualConstituentRanking(bigDog).get(0.5);
		assertTrue(half, half.contains("NP -> DT JJ NN(1/2)") && half.contains("VP -> VBD(1/2)") && half.split(", ").length == 5);
	}

	@Test
	public void scoresARetokenizedSourceOnItsNormalizedTokens() throws Exception {
		// John's splits into John and 's, both aligned to Juan, and each comes before dog, which is aligned earlier
		SentencePair possessive = pair("John's dog barked.", "el perro de Juan ladro", "((1,4),(2,2),(3,5))",
				"(S1 (S (NP (NP (NNP John) (POS 's)) (NN dog)) (VP (VBD barked)) (. .)))");
		// The source is retokenized, so "John's" counts as two tokens; both come before "dog"
		// while aligning after it, which gives 2 reorderings under S.
		assertEquals(Integer.valueOf(2), new AlignmentScorer().getReorderingsWithinConstituents(possessive).get("S"));
	}
}
