/*
 * A command-line driver that reads file paths and the encoding from a properties file, loads the
 * corpus and the rules, and writes the deduced feature values. Rules are processed one at a time,
 * and each is matched against all sentence pairs before its result is taken. A LinkedHashMap keeps
 * the output in order of first mention.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.navigation.wals.WALS;

import info.jonclark.properties.SmartProperties;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deduces WALS feature values from an elicited corpus with hand-written rules: every rule is
 * matched against every sentence pair, evaluated once all its sentence patterns have matched, and
 * its strongest condition's implications are written as featureName|||value lines, in the order
 * the rules name the features. A feature no rule fired for gets NO_DATA; if several rules imply a
 * feature, the last one to fire wins.
 */
public class RuleBasedFeatureDetector {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: program <properties_config_file>");
			System.exit(1);
		}

		final SmartProperties props = new SmartProperties(new File(args[0]));
		final String encoding = props.getPropertyString("global.encoding");
		final File corpusFile = props.getPropertyFile("paths.mergedCorpus");
		final File rulesFile = props.getPropertyFile("deduction.rulesFile");
		final File featureSpecFile = props.getPropertyFile("paths.featureSpec");
		final File resultsFile = props.getPropertyFile("deduction.evaluation.resultsFile");

		final Corpus corpus = Serializer.loadSentencePairs(corpusFile, encoding);
		final ArrayList<Rule> rules = Serializer.loadRules(rulesFile, new FeatureStructureManager(featureSpecFile));

		final LinkedHashMap<String, String> deduced = new LinkedHashMap<String, String>();
		// Features are seeded with NO_DATA before matching, so a rule that never becomes ready
		// still leaves its features in the output. The containsKey check keeps a later rule's
		// seeding from resetting a value an earlier rule deduced.
		for (Rule rule : rules) {
			for (Condition condition : rule.getConditions())
				for (Implication implication : condition.getImplications())
					if (!deduced.containsKey(implication.getFeatureName()))
						deduced.put(implication.getFeatureName(), WALS.NO_DATA);

			for (SentencePair pair : corpus.getSentences())
				rule.match(pair, true);

			// Only a rule whose patterns have all matched is evaluated; otherwise its features
			// keep whatever they already hold.
			if (rule.isReadyToEvaluate()) {
				for (Implication implication : rule.resolveFinalImplications(rule.evaluate()))
					deduced.put(implication.getFeatureName(), implication.getFeatureValue());
			}
		}

		// The results file is written in the configured encoding and overwritten if it already
		// exists.
		final PrintWriter out = new PrintWriter(resultsFile, encoding);
		for (Map.Entry<String, String> entry : deduced.entrySet())
			out.println(entry.getKey() + "|||" + entry.getValue());
		out.close();
	}
}
