/*
 * Tests NavigatorOracle and its CFG language model on example/projection. The search helper
 * repeats the steps of the oracle's main: it loads the corpus, drops unaligned pairs, builds the
 * oracle with the rule counts, and captures what the search prints. One test also checks that the
 * language model sums the counts of a rule listed twice.
 */
package edu.cmu.cs.lti.avenue.navigation.search.oracle;

import static org.junit.Assert.assertEquals;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.navigation.search.oracle.cfglm.CfgLanguageModel;
import edu.cmu.cs.lti.avenue.trees.cfg.CfgRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class NavigatorOracleTest {

	/** Runs the calls main makes and returns what the search printed. */
	static String search(int nBest, int nThreshold) throws Exception {
		ArrayList<SentencePair> pairs = Serializer.loadSentencePairs(new File("example/projection/corpus.txt"), "UTF-8").getSentences();
		// Four of the example pairs remain once the unaligned ones are removed.
		NavigatorOracle.removeUnalignedSentences(pairs);
		assertEquals(4, pairs.size());
		NavigatorOracle oracle = new NavigatorOracle(pairs, new File("example/projection/cfg-lm.txt"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			oracle.search(nBest, nThreshold);
		} finally {
			System.setOut(stdout);
		}
		// Scores are cut to two decimals so floating-point tails do not break the comparison, e.g.
		// "score 1.8000001" becomes "score 1.80".
		return out.toString("UTF-8").replaceAll("score (\\d\\.\\d\\d)\\d*", "score $1");
	}

	@Test
	public void picksPairsWithMostProbableNovelRulesUntilThreshold() throws Exception {
		// round 2: the best-scoring pair brings only 1 novel rule, fewer than the threshold
		assertEquals("Selected sentence with 4 novel rules with score 1.80\n", search(10, 2));
		// monotone pair, crossing pair (S -> NP VP as S -> VBD NP NP), new NP and VP, reordered VP
		assertEquals("Selected sentence with 4 novel rules with score 1.80\n" + "Selected sentence with 1 novel rules with score 0.95\n"
				+ "Selected sentence with 2 novel rules with score 0.65\n" + "Selected sentence with 1 novel rules with score 0.30\n", search(10, 1));
	}

	@Test
	public void addsTheCountsOfARuleListedTwice() throws Exception {
		File data = File.createTempFile("cfg-lm", ".txt");
		data.deleteOnExit();
		// NP -> PRP appears twice with 10 each, so it has 20 of the 30 NP counts, 2/3, and NP ->
		// DT NN has 10/30, 1/3.
		Files.write(data.toPath(), "10 NP -> PRP\n10 NP -> PRP\n10 NP -> DT NN\n".getBytes("UTF-8"));
		CfgLanguageModel lm = new CfgLanguageModel(data);
		assertEquals(2 / 3.0, lm.getScore(new CfgRule("NP", new String[] { "PRP" })), 1e-9);
		assertEquals(1 / 3.0, lm.getScore(new CfgRule("NP", new String[] { "DT", "NN" })), 1e-9);
	}
}
