/*
 * Runs RuleBasedFeatureDetector.main on the example deductive corpus, rules and feature spec, all
 * named in a generated properties file. It checks that the results file holds one feature|||value
 * line per implied feature, in rule order. A feature whose rule never fired is written as NO_DATA.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleBasedFeatureDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesOneLinePerImpliedFeature() throws Exception {
		// VERBOSITY is static, so this quiet setting stays in force for later tests in the same
		// JVM.
		BooleanFunctionEvaluator.VERBOSITY = 0;
		File results = new File(tmp.getRoot(), "results.txt");
		File props = tmp.newFile("deduction.properties");
		// The example paths are relative, so the test must run from the project root.
		Files.write(props.toPath(), ("global.encoding=UTF-8\n"
				+ "paths.mergedCorpus=example/deductive/corpus.txt\n"
				+ "deduction.rulesFile=example/deductive/rules.txt\n"
				+ "paths.featureSpec=example/spec.xml\n"
				+ "deduction.evaluation.resultsFile=" + results.getPath() + "\n").getBytes("UTF-8"));

		RuleBasedFeatureDetector.main(new String[] { props.getPath() });

		// word order and tense fire; the negation rule never gets a negative sentence
		assertEquals("81A|||SOV\n69A|||Tense-aspect_suffixes\n112A|||NO_DATA\n",
				new String(Files.readAllBytes(results.toPath()), "UTF-8").replace("\r", ""));
	}
}
