/*
 * Runs a feature-detection pipeline from the command line, driven entirely by one properties file.
 * It loads a feature specification and an elicited corpus, then derives token counts and a
 * token-to-sentence index from the normalized target tokens. For each sentence it builds
 * minimal-pair mappings and feeds every mapping into a FeatureExpressionGraphManager. Each
 * resulting graph is calculated at step 8 and added to a LaTeX or CSV report. Finally it saves
 * morphological-analyzer tagging data from the same ExpressedThemeManager the report used. The
 * steps run in this order because each one consumes what the previous one built, and several
 * static counters are printed along the way.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.morphanalyzer.MorphologicalAnalyzer;
import edu.cmu.cs.lti.avenue.morphology.ParaMor;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices.TriangularMatrixEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports.CsvFeatureDetectionReport;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports.FeatureDetectionReport;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports.LatexFeatureDetectionReport;
import edu.cmu.cs.lti.avenue.navigation.search.generation1.tables.ConfigurationException;
import edu.cmu.cs.lti.avenue.navigation.tools.UtfUtils;

import info.jonclark.lang.Pair;
import info.jonclark.properties.PropertyUtils;
import info.jonclark.properties.SmartProperties;
import info.jonclark.stat.RemainingTimeEstimator;
import info.jonclark.stat.SecondTimer;
import info.jonclark.stat.TaskListener;
import info.jonclark.stat.TextProgressBar;
import info.jonclark.util.FileUtils;
import info.jonclark.util.FormatUtils;
import info.jonclark.util.HashUtils;
import info.jonclark.util.MemoryMonitor;
import info.jonclark.util.StringUtils;
import info.jonclark.util.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RulelessFeatureDetector {

	/**
	 * Expects exactly one argument, the properties file path; any other argument count prints
	 * usage to stderr and exits with status 1 before anything is loaded.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("Usage: program <properties_file>");
			System.exit(1);
		}

		Properties props = PropertyUtils.getProperties(new File(args[0]));
		SmartProperties smartProps = new SmartProperties(props);

		// read all properties
		String sourceLanguageName = smartProps
				.getPropertyString("global.sourceLanguage");
		String targetLanguageName = smartProps
				.getPropertyString("global.targetLanguage");
		String encoding = smartProps.getPropertyString("global.encoding");
		int screenWidth = smartProps.getPropertyInt("progressBar.screenWidth");

		int nInteractions = smartProps
				.getPropertyInt("inference.numFeatureInteractions");
		double inferenceExpressionThreshold = smartProps
				.getPropertyFloat("inference.expressionThreshold");
		boolean considerFeatureContext = smartProps
				.getPropertyBoolean("inference.considerFeatureContext");
		boolean useExactMinimalPairs = smartProps
				.getPropertyBoolean("inference.useExactMinimalPairs");
		double themeExpressionThreshold = smartProps
				.getPropertyFloat("themes.expressionThreshold");
		File xmlFeatureSpec = smartProps.getPropertyFile("paths.featureSpec");
		File elicitedCorpusFile = smartProps
				.getPropertyFile("paths.mergedCorpus");

		String[] featureWhitelist = smartProps
				.getPropertyStringArray("inference.featureWhitelist");
		String[] featureBlacklist = smartProps
				.getPropertyStringArray("inference.featureBlacklist");

		// read inference and deduction properties
		boolean minPairsWithMoreChangesAreLessReliable = smartProps
				.getPropertyBoolean("inference.minPairsWithMoreChangesAreLessReliable");
		boolean scoreThemesWithInvertedVocabulary = smartProps
				.getPropertyBoolean("inference.scoreThemesWithInvertedVocabulary");

		boolean normalizeWeightedFrequencies = smartProps
				.getPropertyBoolean("inference.normalizeWeightedFrequencies");

		// Collects the lexical clustering thresholds into one object that LexicalClusterManager
		// receives further down.
		LexicalCluster.LexClusterScores lexicalThresholds = readLexicalThresholds(smartProps);

		// read and init the feature marking rules
		boolean allowMarkingsOnMe = smartProps
				.getPropertyBoolean("inference.markings.allowMarkingsOnMe");
		boolean allowMarkingsOnMyDependends = smartProps
				.getPropertyBoolean("inference.markings.allowMarkingsOnMyDependends");
		boolean allowMarkingsOnMyGovernor = smartProps
				.getPropertyBoolean("inference.markings.allowMarkingsOnMyGovernor");
		boolean allowMarkingsOnOthers = smartProps
				.getPropertyBoolean("inference.markings.allowMarkingsOnOthers");
		// Sets static marking rules on FeatureMarking from the four flags; this runs before any
		// manager below is constructed.
		FeatureMarking.init(allowMarkingsOnMe, allowMarkingsOnMyDependends,
				allowMarkingsOnMyGovernor, allowMarkingsOnOthers);

		// A single merged set of lowercased function words, stopwords and names, handed to
		// LexicalClusterManager.
		HashSet<String> stopwords = initStopwords(smartProps);

		// Blacklist and whitelist become sets so the graph manager, the minimal-pair manager and
		// the report can each test feature names against them.
		HashSet<String> excludedFeatures = new HashSet<String>(
				Arrays.asList(featureBlacklist));
		HashSet<String> includedFeatures = new HashSet<String>(
				Arrays.asList(featureWhitelist));

		FeatureStructureManager fsMan = loadFeatureSpec(xmlFeatureSpec);

		// The Unicode replacement on target tokens happens inside loadCorpus, before the counts
		// and the inverted index below are computed from those tokens.
		Corpus elicitationCorpus = loadCorpus(encoding, elicitedCorpusFile);

		HashMap<String, Integer> corpusCounts = analyzeFrequencies(elicitationCorpus);
		// Maps each normalized target token to the sentences containing it; the theme manager
		// receives this together with the raw counts.
		HashMap<String, ArrayList<SentencePair>> invertedCorpusVocabulary = invertCorpusVocabulary(elicitationCorpus);

		InductiveResultsEvaluator gold = new InductiveResultsEvaluator(smartProps);

		// The same theme manager is later passed to the report and used to build the morphological
		// analyzer, so any state it gathers during graph calculation reaches both outputs.
		ExpressedThemeManager themeMan = new ExpressedThemeManager(
				corpusCounts, invertedCorpusVocabulary,
				themeExpressionThreshold, minPairsWithMoreChangesAreLessReliable,
				scoreThemesWithInvertedVocabulary, normalizeWeightedFrequencies, gold);

		// May be null when segmentation is disabled; the null is passed on unchanged to the graph
		// manager and to writeMorphAnalyzer.
		Segmenter segmenter = loadSegmenter(props);

		int noPenaltyDistance = smartProps
				.getPropertyInt("inference.noPenaltyDistance");
		int somePenaltyDistance = smartProps
				.getPropertyInt("inference.somePenaltyDistance");

		LexicalClusterManager lexMan = new LexicalClusterManager(
				lexicalThresholds, stopwords);
		// Built from two distances read from the properties file, then given to the graph manager
		// as the distance penalty.
		PlateauFunction distancePenalty = new PlateauFunction(
				noPenaltyDistance, somePenaltyDistance);
		FeatureExpressionGraphManager fegMan = new FeatureExpressionGraphManager(
				inferenceExpressionThreshold, fsMan, segmenter,
				distancePenalty, lexMan, includedFeatures, excludedFeatures,
				nInteractions, considerFeatureContext);
		MinimalPairManager minMan = new MinimalPairManager(includedFeatures,
				excludedFeatures, fsMan, useExactMinimalPairs);

		int sentenceCountCutoff = elicitationCorpus.getSentences().size();
		// The value from the properties file is what buildMinPairs compares against the zero-based
		// sentence index.
		sentenceCountCutoff = smartProps.getPropertyInt("inference.sentenceCountCutoff");

		// build minimal pairs
		RemainingTimeEstimator est = new RemainingTimeEstimator(100);

		// Filled by buildMinPairs with one entry per processed sentence, then read by buildFEGs in
		// the same order.
		ArrayList<Pair<SentencePair, ArrayList<MinimalPairMapping>>> mappings = new ArrayList<Pair<SentencePair, ArrayList<MinimalPairMapping>>>();

		int nMinPairs = 0;
		// The running total starts at 0 and comes back as the number of minimal-pair mappings over
		// all processed sentences; it is only used in buildFEGs' progress message.
		nMinPairs = buildMinPairs(nInteractions, elicitationCorpus, minMan,
				sentenceCountCutoff, est, mappings, nMinPairs, screenWidth);

		// calculate FEG's
		buildFEGs(fegMan, est, mappings, nMinPairs, screenWidth);

		// do inference and write results
		doInferenceAndWriteResults(smartProps, sourceLanguageName,
				targetLanguageName, excludedFeatures, includedFeatures, fsMan,
				themeMan, fegMan, screenWidth);

		// Reports static counters that accumulate across the whole run; the same three counters
		// are also printed if graph calculation runs out of memory.
		System.out.println("LEXICAL CLUSTERING: CLUSTER COUNT = "
				+ lexMan.getNumClusters());
		System.out.println("THEMES: PERCENT KEPT: "
				+ FormatUtils.formatDouble2(themeMan.getPercentOfThemesKept())
				+ "%");
		System.out.println("ENTRIES: "
				+ TriangularMatrixEvidenceCluster.nEntries);
		System.out.println("SIM: " +
				FeatureExpressionGraph.nSim);
		System.out.println("DIF: " +
				FeatureExpressionGraph.nDif);

		// Runs last because the analyzer is built from the theme manager after every graph has
		// been calculated.
		writeMorphAnalyzer(smartProps, themeMan, segmenter);

	}

	/**
	 * @param smartProps
	 * @return
	 */
	public static LexicalCluster.LexClusterScores readLexicalThresholds(
			SmartProperties smartProps) {
		// A mode string equal to "hard", in any letter case, turns on hard thresholds; any other
		// value leaves them off while the numeric fields are still filled.
		LexicalCluster.LexClusterScores lexicalThresholds = new LexicalCluster.LexClusterScores();
		lexicalThresholds.useHardThresholds = smartProps
				.getPropertyString("inference.lexicalThresholds.mode")
				.equalsIgnoreCase("hard");

		lexicalThresholds.vocabHits = smartProps
				.getPropertyInt("inference.lexicalThresholds.vocabHits");
		lexicalThresholds.stemmedQuerySize = smartProps
				.getPropertyInt("inference.lexicalThresholds.stemmedQuerySize");
		lexicalThresholds.lengthRatio = smartProps
				.getPropertyFloat("inference.lexicalThresholds.lengthRatio");

		lexicalThresholds.vocabHitPercent = smartProps
				.getPropertyFloat("inference.lexicalThresholds.vocabHitPercent");
		lexicalThresholds.stemmedVocabHitPercent = smartProps
				.getPropertyFloat("inference.lexicalThresholds.stemmedVocabHitPercent");
		lexicalThresholds.cameFromSameFStructFile = smartProps
				.getPropertyFloat("inference.lexicalThresholds.cameFromSameFStructFile");
		lexicalThresholds.hasSameStemmedHead = smartProps
				.getPropertyFloat("inference.lexicalThresholds.hasSameStemmedHead");
		lexicalThresholds.interpolatedScore = smartProps
				.getPropertyFloat("inference.lexicalThresholds.interpolatedScore");

		return lexicalThresholds;
	}

	/**
	 * @param smartProps
	 * @param themeMan
	 * @param segmenter
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SegmenterException
	 */
	private static void writeMorphAnalyzer(SmartProperties smartProps,
			ExpressedThemeManager themeMan, Segmenter segmenter)
			throws FileNotFoundException, IOException, SegmenterException {
		System.out.println("Writing morphological analyzer...");

		// Output location for the tagger data, taken from the properties file.
		File tagData = smartProps.getPropertyFile("morphAnalyzer.tagSaveFile");

		// The segmenter passed here is the one from loadSegmenter and may be null.
		MorphologicalAnalyzer morphAnalyzer = themeMan
				.makeMorphologicalAnalyzer(segmenter);
		morphAnalyzer.saveTaggerData(tagData);

		System.out.println("Wrote morphological analyzer tagging data to : "
				+ tagData.getAbsolutePath());
	}

	/**
	 * This function assumes that corpus sentences have been normalized already
	 * 
	 * @param elicitationCorpus
	 * @return
	 */
	public static HashMap<String, ArrayList<SentencePair>> invertCorpusVocabulary(
			Corpus elicitationCorpus) {
		// Each occurrence of a token appends the sentence again, so a sentence containing "a"
		// twice lists under "a" twice.
		HashMap<String, ArrayList<SentencePair>> result = new HashMap<String, ArrayList<SentencePair>>();

		for (SentencePair sent : elicitationCorpus.getSentences()) {
			for (String tok : sent.getNormalizedTargetTokens()) {
				HashUtils.append(result, tok, sent);
			}
		}

		return result;
	}

	/**
	 * @param smartProps
	 * @param sourceLanguageName
	 * @param targetLanguageName
	 * @param excludedFeatures
	 * @param includedFeatures
	 * @param fsMan
	 * @param themeMan
	 * @param fegMan
	 * @param screenWidth
	 * @throws IOException
	 * @throws ParseException
	 * @throws TransformException
	 * @throws SegmenterException
	 * @throws OutOfMemoryError
	 * @throws FileNotFoundException
	 * @throws InterruptedException
	 * @throws CorpusException
	 */
	private static void doInferenceAndWriteResults(SmartProperties smartProps,
			String sourceLanguageName, String targetLanguageName,
			HashSet<String> excludedFeatures, HashSet<String> includedFeatures,
			FeatureStructureManager fsMan, ExpressedThemeManager themeMan,
			FeatureExpressionGraphManager fegMan, int screenWidth)
			throws IOException, ParseException, TransformException,
			SegmenterException, OutOfMemoryError, FileNotFoundException,
			InterruptedException, CorpusException {
		// The LaTeX flag picks between two report kinds; the text results file is only used by the
		// CSV report, and the template and output directory and prefix are only used by the LaTeX
		// report.
		boolean doLatexOutput = smartProps
				.getPropertyBoolean("inference.doLatexOutput");
		File textResultsFile = smartProps
				.getPropertyFile("inference.textResultsFile");
		File latexTemplate = smartProps
				.getPropertyFile("inference.latexTemplate");
		String latexOutputDir = smartProps
				.getPropertyString("inference.latexOutputDir");
		String latexOutputPrefix = smartProps
				.getPropertyString("inference.latexOutputPrefix");
		int nMaxDiffEvidence = smartProps
				.getPropertyInt("inference.maxReportedDifferences");
		int nMaxSimEvidence = smartProps
				.getPropertyInt("inference.maxReportedSimilarities");
		int nMaxDiffCEvidence = smartProps
				.getPropertyInt("inference.maxReportedCounterDifferences");
		int nMaxSimCEvidence = smartProps
				.getPropertyInt("inference.maxReportedCounterSimilarities");

		boolean reportEmptyCategories = smartProps
				.getPropertyBoolean("inference.reportEmptyCategories");

		// Graphs exist only after buildFEGs has fed every mapping to the manager; calling this
		// earlier would give graphs built from none or only part of the mappings.
		ArrayList<FeatureExpressionGraph> fegs = fegMan
				.getFeatureExpressionGraphs();

		FeatureDetectionReport report;
		if (doLatexOutput) {
			report = new LatexFeatureDetectionReport(latexTemplate,
					sourceLanguageName, targetLanguageName, fsMan, fegMan,
					themeMan, latexOutputDir, latexOutputPrefix,
					nMaxDiffEvidence, nMaxSimEvidence, nMaxDiffCEvidence,
					nMaxSimCEvidence, reportEmptyCategories, excludedFeatures,
					includedFeatures);
		} else {
			report = new CsvFeatureDetectionReport(textResultsFile,
					reportEmptyCategories, themeMan, excludedFeatures,
					includedFeatures);
		}

		// The progress bar counts one event per graph, so 40 graphs give a task of 40 completions.
		TaskListener bar = new TextProgressBar(System.err, "FEG", 100,
				screenWidth);
		bar.beginTask(fegs.size());

		// only the final step is calculated
		for (int step = 8; step <= 8; step++) {

			RemainingTimeEstimator calcEst = new RemainingTimeEstimator(100);
			MemoryMonitor calcMonitor = new MemoryMonitor();
			SecondTimer calcTimer = new SecondTimer(true, true);
			System.out.println("Calculating step " + step
					+ " of expression for " + fegs.size() + " FEG's...");

			int j = 0;
			for (FeatureExpressionGraph feg : fegs) {
                // The counter is printed before it is incremented, so with 40 graphs the lines
                // read 0/40 through 39/40.
                System.out.println( j + "/" + fegs.size() + ": " + feg.getFeatureInteraction().getName() );
				try {
					feg.calculate(step);
					if (step == 8) {
						// The graph is added to the report right after its calculation and before
						// its memory is released, so the report sees it while it is still
						// complete.
						report.addFEG(feg);
						System.out.println("Calculated step 8 of FEG " + feg.getFeatureInteraction().getName() + " in " + calcTimer.getSecondsFormatted() + " seconds using " + calcMonitor.getUsageDelta());
						
					    // Releasing each graph's memory and requesting a collection after
					    // reporting keeps only one fully calculated graph alive at a time; the
					    // next line prints the usage change measured after this.
					    feg.releaseStrangleHoldOnMemory();
					    System.gc();
					    
						System.out.println("Freed " + calcMonitor.getUsageDelta() );
					}
				} catch (OutOfMemoryError e) {
					System.out.println("ENTRIES: "
							+ TriangularMatrixEvidenceCluster.nEntries);
					System.out.println("SIM: " +
							FeatureExpressionGraph.nSim);
					System.out.println("DIF: " +
							FeatureExpressionGraph.nDif);
					throw e;
				}

				bar.recordEventCompletion();
				calcEst.recordEvent();
				j++;
			}

			calcTimer.pause();
			System.out.println("Calculated step " + step + " of expressions in "
					+ calcTimer.getSecondsFormatted() + " seconds using "
					+ calcMonitor.getUsageDelta());
		}
		bar.endTask();

		// Closing the report is the final step and only happens after every graph has been added.
		report.close();
	}

	/**
	 * @param fegMan
	 * @param est
	 * @param mappings
	 * @param nMinPairs
	 * @param screenWidth
	 * @throws CorpusException
	 */
	private static void buildFEGs(FeatureExpressionGraphManager fegMan,
			RemainingTimeEstimator est,
			ArrayList<Pair<SentencePair, ArrayList<MinimalPairMapping>>> mappings,
			int nMinPairs, int screenWidth) throws CorpusException {
		// The monitor and timer start here, so the closing message covers only the observation
		// loop.
		MemoryMonitor buildMonitor = new MemoryMonitor();
		SecondTimer buildTimer = new SecondTimer(true, true);

		System.out.println("Building feature expression graphs for "
				+ nMinPairs + " minimal pairs...");

		TaskListener bar = new TextProgressBar(System.err, "minPair", 10000,
				screenWidth);
		bar.beginTask(mappings.size());

		// init FEGs
		for (Pair<SentencePair, ArrayList<MinimalPairMapping>> pair : mappings) {
			// Each sentence is observed together with all of its minimal-pair mappings, in the
			// order buildMinPairs added them.
			fegMan.observe(pair.first, pair.second);

			// The bar was started with the number of mapped sentences, so it advances once per
			// sentence, not once per minimal pair.
			bar.recordEventCompletion();
		}

		bar.endTask();

		System.out.println("Built feature expression graphs in "
				+ buildTimer.getSecondsFormatted() + " seconds using "
				+ buildMonitor.getUsageDelta());
	}

	/**
	 * @param nInteractions
	 * @param elicitationCorpus
	 * @param minMan
	 * @param sentenceCountCutoff
	 * @param est
	 * @param mappings
	 * @param nMinPairs
	 * @param screenWidth
	 * @return
	 * @throws CorpusException
	 */
	private static int buildMinPairs(int nInteractions,
			Corpus elicitationCorpus, MinimalPairManager minMan, int sentenceCountCutoff,
			RemainingTimeEstimator est,
			ArrayList<Pair<SentencePair, ArrayList<MinimalPairMapping>>> mappings,
			int nMinPairs, int screenWidth) throws CorpusException {
		MemoryMonitor minPairMonitor = new MemoryMonitor();
		SecondTimer minPairTimer = new SecondTimer(true, true);

		TaskListener bar = new TextProgressBar(System.err, "sent", 10000,
				screenWidth);
		bar.beginTask(elicitationCorpus.getSentences().size());

		// The sentence list is fetched again on each use, so its size is re-read on every
		// iteration.
		for (int i = 0; i < elicitationCorpus.getSentences().size(); i++) {
			ArrayList<MinimalPairMapping> minPairs = new ArrayList<MinimalPairMapping>();
			// Interaction sizes run from 1 through nInteractions inclusive; with nInteractions 2
			// each sentence gets its size-1 and size-2 mappings concatenated, and with 0 it gets
			// an empty list that is still added.
			for (int j = 1; j <= nInteractions; j++) {
				minPairs.addAll(minMan.mapToMinimalPairs(elicitationCorpus
						.getSentences().get(i).getFeatureStructure(), j, true));
			}
			// Adds this sentence's mapping count to the running total that was passed in, which is
			// then returned.
			nMinPairs += minPairs.size();

			mappings.add(new Pair<SentencePair, ArrayList<MinimalPairMapping>>(
					elicitationCorpus.getSentences().get(i), minPairs));

			bar.recordEventCompletion();

			// The check runs after the sentence is added, so sentence sentenceCountCutoff itself is included.
			// The progress bar was started with the full corpus size, so it stays short of
			// complete when this break is taken.
			if (i == sentenceCountCutoff) {
				break;
			}
		}
		bar.endTask();
		minPairTimer.pause();

		System.out.println("Built minimal pairs in "
				+ minPairTimer.getSecondsFormatted() + " seconds using "
				+ minPairMonitor.getUsageDelta());
		return nMinPairs;
	}

	/**
	 * @param props
	 * @return
	 * @throws IOException
	 * @throws SegmenterException
	 */
	public static Segmenter loadSegmenter(Properties props) throws IOException,
			SegmenterException {
		// Wraps the raw properties again so typed getters are available; the raw object itself is
		// what ParaMor receives.
		SmartProperties smartProps = new SmartProperties(props);

		// load the segmenter, if using
		boolean doSegmentation = smartProps
				.getPropertyBoolean("inference.doSegmentation");
		Segmenter segmenter = null;
		// When segmentation is off, no segmenter files are read and null is returned.
		if (doSegmentation) {
			System.out.println("Loading segmenter...");

			segmenter = new ParaMor(props);
			File segmenterData = smartProps
					.getPropertyFile("morphAnalyzer.segmenterSaveFile");
			// Loads a saved segmentation model from the configured file, so that file must already
			// exist.
			segmenter.loadSegmentationModel(segmenterData);

			System.out.println("Using induction corpus as evidence corpus.");
			// The evidence corpus is the whole induction corpus file, decoded with the global
			// encoding and split into tokens.
			segmenter.setEvidenceCorpus(Arrays.asList(StringUtils.tokenize(FileUtils
					.getFileAsString(smartProps.getPropertyFile("morphology.inductionCorpus"),
							Charset.forName(smartProps.getPropertyString("global.encoding"))))));
		}
		return segmenter;
	}

	/**
	 * @param xmlFeatureSpec
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws ConfigurationException
	 */
	private static FeatureStructureManager loadFeatureSpec(File xmlFeatureSpec)
			throws IOException, SAXException, ParserConfigurationException,
			ConfigurationException {
		// Times only the feature specification parse; the elapsed seconds go to stderr.
		SecondTimer fsTimer = new SecondTimer(true, true);

		FeatureStructureManager fsMan = new FeatureStructureManager(
				xmlFeatureSpec);

		fsTimer.pause();
		System.err.println("Loaded feature specification in "
				+ fsTimer.getSecondsFormatted() + " seconds.");

		return fsMan;
	}

	/**
	 * @param encoding
	 * @param elicitedCorpusFile
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	private static Corpus loadCorpus(String encoding, File elicitedCorpusFile)
			throws IOException, ParseException {
		// Reads the corpus with the configured encoding; the second argument is passed as true.
		Corpus elicitationCorpus = Serializer.loadSentencePairs(
				elicitedCorpusFile, true, encoding);

		// replace unicode characters in the normalized target language
		for (SentencePair pair : elicitationCorpus.getSentences()) {
			String[] sentence = pair.getNormalizedTargetTokens();
			for (int i = 0; i < sentence.length; i++) {
				// Each token has its Unicode characters replaced with 'x', and the result is
				// written back into the array returned for that pair.
				sentence[i] = UtfUtils.replaceUnicodeCharsWith(sentence[i], 'x');
			}
		}
		return elicitationCorpus;
	}

	/**
	 * @param elicitationCorpus
	 * @return
	 */
	public static HashMap<String, Integer> analyzeFrequencies(
			Corpus elicitationCorpus) {
		// Counts every occurrence of each normalized target token across all sentences, so a token
		// used three times in one sentence adds 3.
		HashMap<String, Integer> corpusCounts = new HashMap<String, Integer>();
		for (SentencePair sent : elicitationCorpus.getSentences()) {
			for (String word : sent.getNormalizedTargetTokens()) {
				HashUtils.increment(corpusCounts, word);
			}
		}
		return corpusCounts;
	}

	/**
	 * @param smartProps
	 * @return
	 * @throws IOException
	 */
	public static HashSet<String> initStopwords(SmartProperties smartProps)
			throws IOException {
		File functionWordsFile = smartProps
				.getPropertyFile("paths.functionWordsFile");
		File femaleNamesFile = smartProps
				.getPropertyFile("paths.femaleNamesFile");
		File maleNamesFile = smartProps.getPropertyFile("paths.maleNamesFile");
		File stopwordsFile = smartProps
				.getPropertyFile("inference.stopwordsFile");

		// All four files are lowercased before tokenizing, and they share one set, so a word
		// listed in several files is stored once.
		HashSet<String> stopwords = new HashSet<String>(
				Arrays.asList(StringUtils.tokenize(FileUtils.getFileAsString(
						functionWordsFile).toLowerCase())));

		stopwords.addAll(Arrays.asList(StringUtils.tokenize(FileUtils
				.getFileAsString(stopwordsFile).toLowerCase())));

		stopwords.addAll(Arrays.asList(StringUtils.tokenize(FileUtils
				.getFileAsString(maleNamesFile).toLowerCase())));
		stopwords.addAll(Arrays.asList(StringUtils.tokenize(FileUtils
				.getFileAsString(femaleNamesFile).toLowerCase())));
		return stopwords;
	}

}
