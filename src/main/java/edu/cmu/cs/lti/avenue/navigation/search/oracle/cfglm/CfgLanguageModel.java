/*
 * Reads the count file once in the constructor, summing counts per rule text and per left-hand
 * side. It then keeps only each rule's share of its left-hand side's total, keyed by the rule
 * text. getScore looks a rule up by its toString, so a rule matches only if that string equals the
 * text untokenize rebuilds from the file.
 */
package edu.cmu.cs.lti.avenue.navigation.search.oracle.cfglm;

import edu.cmu.cs.lti.avenue.trees.cfg.CfgRule;

import info.jonclark.util.FileUtils;
import info.jonclark.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The probability of a CFG rule given its left-hand side, estimated from treebank rule counts.
 * The data file holds one rule per line, its count first, then the rule as CfgRule prints it:
 * 
 * <pre>
 * 120 NP -> DT NN
 * 80 NP -> NNP
 * </pre>
 * 
 * gives P(NP -> DT NN) = 120 / 200. The counts of a rule listed twice add up. Blank lines are skipped.
 */
public class CfgLanguageModel {

	/**
	 * The score of a rule the data never saw.
	 */
	public static final double UNSEEN_RULE_SCORE = 1.0E-6;

	private final HashMap<String, Double> probabilities = new HashMap<String, Double>();

	public CfgLanguageModel(final File cfgLanguageModelData) throws IOException {
		final HashMap<String, Double> counts = new HashMap<String, Double>();
		final HashMap<String, Double> lhsCounts = new HashMap<String, Double>();
		for (final String line : StringUtils.tokenize(FileUtils.getFileAsString(cfgLanguageModelData, Charset.forName("UTF-8")), "\n")) {
			final String[] tokens = StringUtils.tokenize(line);
			if (tokens.length == 0)
				continue;
			final double count = Double.parseDouble(tokens[0]);
			final String rule = StringUtils.untokenize(Arrays.copyOfRange(tokens, 1, tokens.length));
			counts.put(rule, (counts.containsKey(rule) ? counts.get(rule) : 0) + count);
			// tokens[1], the first token after the count, is the left-hand side; every rule with
			// that left-hand side adds to one total.
			lhsCounts.put(tokens[1], (lhsCounts.containsKey(tokens[1]) ? lhsCounts.get(tokens[1]) : 0) + count);
		}
		for (final String rule : counts.keySet()) {
			// The left-hand side is read back as the first token of the key; NP with counts 120
			// and 80 gives 120 / 200 = 0.6 for the first rule.
			probabilities.put(rule, counts.get(rule) / lhsCounts.get(StringUtils.tokenize(rule)[0]));
		}
	}

	/**
	 * Returns P(rule | left-hand side), or UNSEEN_RULE_SCORE for a rule not in the data.
	 */
	public double getScore(final CfgRule rule) {
		final Double probability = probabilities.get(rule.toString());
		return probability == null ? UNSEEN_RULE_SCORE : probability;
	}
}
