/*
 * Tests the inductive feature detector end to end and several of its parts. run trains ParaMor and
 * then runs the detector on the example configuration, with outputs and the captured log in the
 * temporary folder. Other tests build MinimalPairManager, FeatureExpressionGraph, PlateauFunction,
 * InductiveResultsEvaluator and the segmenter loader directly. They check grouping, penalties,
 * gold-file scoring, segmentation evidence, and that repeated calculation adds no word evidence.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureSpec;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.morphanalyzer.ParaMorTrainer;
import edu.cmu.cs.lti.avenue.morphology.ParaMor;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.NodeEvidence;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import info.jonclark.properties.SmartProperties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulelessFeatureDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the detector on example/inductive with its output in tmp and the given key=value
	 * overrides; returns the properties file.
	 */
	private File run(String... overrides) throws Exception {
		final Properties props = new Properties();
		props.load(new FileReader("example/inductive/inductive.properties"));
		// The trailing slash lets the same prefix serve as the LaTeX directory and as the start of
		// every file path.
		final String dir = tmp.getRoot().getPath() + "/";
		props.setProperty("inference.textResultsFile", dir + "results.csv");
		props.setProperty("inference.latexOutputDir", dir);
		props.setProperty("morphAnalyzer.tagSaveFile", dir + "tags");
		props.setProperty("morphAnalyzer.segmenterSaveFile", dir + "paramor.model");
		for (String override : overrides) {
			// The split is at the first '=' only, so override values may themselves contain '='.
			props.setProperty(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
		}
		final File file = tmp.newFile();
		props.store(new FileWriter(file), null);

		final PrintStream stdout = System.out;
		// try-with-resources closes the log before any test reads it, and finally restores stdout
		// even when a main throws.
		try (PrintStream log = new PrintStream(new File(dir + "log"))) {
			System.setOut(log);
			// The trainer runs first so that paramor.model exists when the detector reads the
			// segmenter file.
			ParaMorTrainer.main(new String[] { file.getPath() });
			RulelessFeatureDetector.main(new String[] { file.getPath() });
		} finally {
			System.setOut(stdout);
		}
		return file;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void testSegmentedCsvReportAndTagFile() throws Exception {
		run();
		final String csv = read("results.csv");
		// The columns are context, features, value, status, cluster and themes. The three rows
		// show the expressed, joint and unobserved statuses.
		assertTrue(csv, csv.contains("any,np-number,num-pl,expressed,num-pl,s\n"));
		assertTrue(csv, csv.contains("any,c-tense,tense-past,joint,tense-past+tense-present,\n"));
		assertTrue(csv, csv.contains("any,c-tense,tense-future,unobserved,,\n"));
		final String tags = read("tags");
		assertTrue(tags, tags.contains("<NAME>np-number</NAME>"));
		assertTrue(tags, tags.contains("<VALUE>num-pl</VALUE> <MORPHEME>s</MORPHEME> <ME>true</ME>"));
		// the corpus holds PhiPlusMapper's c-node indices: the actor NP projects through its head noun
		assertTrue(read("log").contains("FEATURE MARKING PROJECTION: sent #2 dogs --> perros"));
	}

	@Test
	public void testLatexReportWithoutSegmentation() throws Exception {
		// Without segmentation, themes are whole words, so the tag file records "perros" rather
		// than "s".
		run("inference.doLatexOutput=true", "inference.doSegmentation=false");
		assertTrue(read("inductive.tex").contains("\\include{inductive_spec}"));
		// Unsegmented, each plural noun carries a third of the num-pl evidence, hence 33.33%.
		assertTrue(read("inductive_highlights.tex").contains("num-pl: gatos(33.33\\%)"));
		// the graphs were released before the spec section is written
		assertTrue(read("inductive_spec.tex").contains(": num-pl \\\\"));
		assertTrue(read("tags").contains("<VALUE>num-pl</VALUE> <MORPHEME>perros</MORPHEME>"));
	}

	@Test
	public void testThresholds() throws Exception {
		// every num-sg/num-pl pair differs: split below a threshold of 1, merged above it
		run("inference.expressionThreshold=1.5");
		assertTrue(read("results.csv").contains("any,np-number,num-sg,joint,num-sg+num-pl,\n"));

		// unsegmented, each plural noun is a third of the evidence: kept at 0.2, pruned at 0.5
		run("inference.doSegmentation=false");
		assertTrue(read("results.csv").contains("any,np-number,num-pl,expressed,num-pl,"));
		assertTrue(read("results.csv").contains("perros"));
		// Raising the theme threshold to 0.5 drops a word that carries a third of the evidence.
		run("inference.doSegmentation=false", "themes.expressionThreshold=0.5");
		assertFalse(read("results.csv").contains("perros"));
		// pruned themes still go to the tagger
		assertTrue(read("tags").contains("<MORPHEME>perros</MORPHEME>"));
	}

	@Test
	public void testMinimalPairGrouping() throws Exception {
		final FeatureStructureManager fsMan = new FeatureStructureManager(new File("example/spec.xml"));
		final MinimalPairManager man = new MinimalPairManager(new HashSet<String>(), new HashSet<String>(), fsMan, false);
		final String fs = "((actor ((np-function fn-actor) (np-number %s) (np-person %s))) (c-tense tense-past))";
		// Changing only the number keeps the np-number pair id. Changing the person as well yields
		// a different id.
		final int sg = numberPairId(man, String.format(fs, "num-sg", "person-third"));
		assertEquals(sg, numberPairId(man, String.format(fs, "num-pl", "person-third")));
		assertNotEquals(sg, numberPairId(man, String.format(fs, "num-pl", "person-first")));
	}

	/**
	 * Returns the id of the first mapping whose first feature is np-number, and fails the test if
	 * there is none.
	 */
	private static int numberPairId(MinimalPairManager man, String fs) throws Exception {
		for (MinimalPairMapping m : man.mapToMinimalPairs(SmartTree.parse(fs, "f", SmartTree.LabelMode.LABEL_ODD_NODES), 1,
				true)) {
			if (m.featureNames[0].equals("np-number"))
				return m.id;
		}
		throw new AssertionError("no np-number mapping");
	}

	@Test
	public void testPlateauPenalty() {
		final PlateauFunction f = new PlateauFunction(10, 20);
		// The three points fix the curve: no penalty at the lower bound 10, 0.75 halfway to 20,
		// and 0.5 well past the upper bound.
		assertEquals(1.0, f.getScalingFactor(10), 1e-9);
		assertEquals(0.75, f.getScalingFactor(15), 1e-9);
		assertEquals(0.5, f.getScalingFactor(100), 1e-9);
	}

	@Test
	public void testEvaluatorReadsCsvReport() throws Exception {
		final File props = run();
		// The gold file is named in the properties that run wrote.
		final InductiveResultsEvaluator gold = new InductiveResultsEvaluator(new SmartProperties(props));
		assertEquals("s", gold.getRowForFeatureValue("num-pl").morphemes[0]);
		final File actual = new File(tmp.getRoot(), "results.csv");
		// Scoring a real run against the example gold gives perfect precision, recall and F1, and
		// all five values correct.
		assertTrue(gold.evaluateMorphemes(actual).endsWith("PRECISION: 1 RECALL: 1 F1: 1"));
		assertTrue(gold.evaluateExpression(actual).endsWith("ACCURACY: 5/5"));

		// The quoted cluster contains a comma, so the CSV reader must honour quotes. The themes "s
		// x" are separated by a space.
		Files.write(actual.toPath(), "context,features,value,status,cluster,themes\nany,np-number,num-pl,joint,\"a,b\",s x\n"
				.getBytes("UTF-8"));
		final String expression = gold.evaluateExpression(actual);
		assertTrue(expression, expression.contains("num-pl: gold expressed actual joint <<WRONG")
				&& expression.contains("num-sg: gold expressed actual missing") && expression.endsWith("ACCURACY: 0/5"));
		// Both s and x are found and only s is gold, so precision is 1/2 and recall 1/1, giving F1
		// = 2·0.5·1/1.5 = 0.67.
		assertTrue(gold.evaluateMorphemes(actual).endsWith("PRECISION: 0.5 RECALL: 1 F1: 0.67"));

		// no gold file: every lookup misses
		final Properties none = new Properties();
		none.setProperty(InductiveResultsEvaluator.GOLD_KEY, "missing.csv");
		// A gold file that does not exist leaves the evaluator empty instead of failing in the
		// constructor.
		assertNull(new InductiveResultsEvaluator(new SmartProperties(none)).getRowForFeatureValue("num-pl"));
	}

	@Test
	public void testFoundMorphemesOfAValueWithoutGoldMorphemesLowerPrecision() throws Exception {
		final Properties props = new Properties();
		props.setProperty(InductiveResultsEvaluator.GOLD_KEY, "example/inductive/gold.csv");
		final File actual = tmp.newFile();
		Files.write(actual.toPath(), "any,np-number,num-pl,expressed,num-pl,s x\nany,np-number,num-sg,expressed,num-sg,o\n"
				.getBytes("UTF-8"));
		// the gold file marks num-sg with nothing, so o is wrong: 1 of 3 found is right
		final String report = new InductiveResultsEvaluator(new SmartProperties(props)).evaluateMorphemes(actual);
		// One of the three found morphemes is right and the single gold one is found, so precision
		// is 0.33, recall 1, and F1 = 2·(1/3)·1/(4/3) = 0.5.
		assertTrue(report, report.endsWith("PRECISION: 0.33 RECALL: 1 F1: 0.5"));
	}

	@Test
	public void testSegmenterTakesInductionCorpusAsEvidence() throws Exception {
		final Properties props = new Properties();
		props.setProperty("inference.doSegmentation", "true");
		props.setProperty("global.encoding", "UTF-8");
		props.setProperty("morphAnalyzer.segmenterSaveFile", tmp.newFile().getPath());
		props.setProperty("morphology.inductionCorpus", tmp.newFile().getPath());
		final ParaMor paraMor = new ParaMor(props);
		paraMor.induceMorphology(Arrays.asList("lobo lobos kasa kasas perro perros".split(" ")));
		paraMor.saveSegmentationModel(new File(props.getProperty("morphAnalyzer.segmenterSaveFile")));
		// The induction corpus is written after the model is saved, so loadSegmenter must read it
		// at load time for "mesa" to count as evidence.
		Files.write(new File(props.getProperty("morphology.inductionCorpus")).toPath(), "mesa mesas\n".getBytes("UTF-8"));
		// mesa is no stem of the model: only the induction corpus attests it with the other suffix
		assertArrayEquals(new String[] { "mesa", "s" },
				RulelessFeatureDetector.loadSegmenter(props).getCombinedSegmentation("mesas"));
	}

	@Test
	public void testObservationsOfDistantLexicalClustersStayApart() throws Exception {
		final FeatureStructureManager fsMan = new FeatureStructureManager(new File("example/spec.xml"));
		final FeatureExpressionGraph feg = new FeatureExpressionGraph(new FeatureInteraction(
				new FeatureSpec[] { fsMan.getSpecForFeature("np-number") }, FeatureContext.ANY), 0.5, null,
				new PlateauFunction(10, 20));
		final ArrayList<SentencePair> corpus = Serializer.loadSentencePairs(new File("example/inductive/corpus.txt"), true,
				"UTF-8").getSentences();
		// The two calls differ in their third argument, which, per the comment below, puts them in
		// different lexical clusters.
		feg.addObservation(corpus.get(0), new String[] { "num-sg" }, 0, 0, 0, null);
		feg.addObservation(corpus.get(2), new String[] { "num-pl" }, 65536, 0, 0, null);
		// different lexical clusters: no pair of observations is compared
		assertTrue(feg.getObservedValueClusters().isEmpty());
	}

	@Test
	public void testRepeatedCalculationAddsNoWordEvidence() throws Exception {
		final Properties props = new Properties();
		props.load(new FileReader("example/inductive/inductive.properties"));
		final SmartProperties smartProps = new SmartProperties(props);
		// FeatureMarking keeps static settings, so it must be initialised before any observation
		// is made.
		FeatureMarking.init(true, true, true, false);
		final FeatureStructureManager fsMan = new FeatureStructureManager(new File("example/spec.xml"));
		final HashSet<String> none = new HashSet<String>();
		final HashSet<String> number = new HashSet<String>(Arrays.asList("np-number"));
		final FeatureExpressionGraphManager fegMan = new FeatureExpressionGraphManager(0.5, fsMan, null,
				new PlateauFunction(10, 20), new LexicalClusterManager(RulelessFeatureDetector
						.readLexicalThresholds(smartProps), RulelessFeatureDetector.initStopwords(smartProps)), number,
				none, 1, false);
		final MinimalPairManager minMan = new MinimalPairManager(number, none, fsMan, false);
		for (SentencePair pair : Serializer.loadSentencePairs(new File("example/inductive/corpus.txt"), true, "UTF-8")
				.getSentences()) {
			// Every pair's minimal-pair mappings feed the one manager, which builds a graph per
			// context and feature.
			fegMan.observe(pair, minMan.mapToMinimalPairs(pair.getFeatureStructure(), 1, true));
		}
		final FeatureExpressionGraph feg = fegMan.getFeatureExpressionGraphFor("any", "np-number");
		// Calculating twice with the same argument must leave the number of word arcs unchanged.
		feg.calculate(7);
		final int nArcs = countWordArcs(feg);
		assertTrue(nArcs > 0);
		feg.calculate(7);
		assertEquals(nArcs, countWordArcs(feg));
	}

	/**
	 * Sums the arc evidence clusters over every word of every observed value cluster.
	 */
	private static int countWordArcs(FeatureExpressionGraph feg) throws Exception {
		int n = 0;
		for (FeatureValueCluster cluster : feg.getObservedValueClusters()) {
			for (NodeEvidence evidence : cluster.getWords().values()) {
				n += evidence.getArcEvidenceClusters().size();
			}
		}
		return n;
	}
}
