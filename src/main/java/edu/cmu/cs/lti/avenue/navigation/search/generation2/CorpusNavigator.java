/*
 * Chooses which sentences of an elicitation corpus to have translated and aligned, so that a
 * feature expression graph can learn how features are expressed from as few elicited sentences as
 * possible. The constructor loads a heuristic and an elicitor by reflection, reads the corpora and
 * precomputes minimal-pair mappings for every sentence. Each askNext call does one of two steps:
 * it aligns the oldest queued translation and feeds it to the graph manager and the heuristic, or,
 * when no translation is waiting, it picks a new sentence and asks for its translation. A new
 * sentence comes from a random draw, from the opening book in order, or from a lookahead beam
 * search that simulates observing candidate sequences. main repeats askNext while wantsToContinue
 * holds, rewrites the feature detection report after new alignments, and finally saves the aligned
 * pairs as a corpus.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.elicitation.ElicitationException;
import edu.cmu.cs.lti.avenue.navigation.elicitation.ElicitationInterface;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedThemeManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraph;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.InductiveResultsEvaluator;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.LexicalCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.LexicalClusterManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.MinimalPairManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.MinimalPairMapping;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ObservableSentencePair;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.PlateauFunction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.RulelessFeatureDetector;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports.CsvFeatureDetectionReport;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports.FeatureDetectionReport;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulationResult;
import edu.cmu.cs.lti.avenue.navigation.search.generation1.tables.ConfigurationException;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.HeuristicException;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.NavigationHeuristic;

import info.jonclark.lang.Pair;
import info.jonclark.log.LogUtils;
import info.jonclark.properties.PropertiesException;
import info.jonclark.properties.PropertyUtils;
import info.jonclark.properties.SmartProperties;
import info.jonclark.stat.TaskListener;
import info.jonclark.stat.TextProgressBar;
import info.jonclark.util.FileUtils;
import info.jonclark.util.FormatUtils;
import info.jonclark.util.StringUtils;
import info.jonclark.util.TransformException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CorpusNavigator {

	private static final Logger log = LogUtils.getLogger();

	/**
	 * Passed both to the minimal pair mapping and to the feature expression graph manager, so the
	 * two agree on this setting.
	 */
	private static final int nInteractions = 1;

	/**
	 * Sentences asked before any search runs, polled in file order; once it is empty, askNext
	 * switches to beam search unless random mode is on.
	 */
	private final Queue<ObservableSentencePair> openingBook = new LinkedList<ObservableSentencePair>();
	/**
	 * Pool for random draws and for beam search; a sentence chosen by search is removed so it is
	 * not offered again.
	 */
	private final ArrayList<ObservableSentencePair> candidates = new ArrayList<ObservableSentencePair>();

	/**
	 * Translations waiting for an alignment; askNext aligns one per call, first in first out,
	 * before it will ask for any new translation.
	 */
	private final Queue<ObservableSentencePair> translatedOnly = new LinkedList<ObservableSentencePair>();

	/**
	 * Fully elicited pairs; they become the navigated corpus, and their count is compared with the
	 * target sentence count.
	 */
	private final ArrayList<ObservableSentencePair> alignedTranslated = new ArrayList<ObservableSentencePair>();
	private final Corpus elicitationCorpus;

	/**
	 * Keyed by makePrimaryKey, so a later translation with the same normalized source and target
	 * reuses the stored alignment and only needs confirmation.
	 */
	private final HashMap<String, ObservableSentencePair> alignmentHash = new HashMap<String, ObservableSentencePair>();

	private final ElicitationInterface elicitor;

	private final ArrayList<NavigationListener> navigationListeners = new ArrayList<NavigationListener>();

	private double motivationToContinue = 1; // TODO: implement this sometime?

	private final NavigationHeuristic heuristic;

	private final MinimalPairManager minPairMan;

	private final ExpressedThemeManager themeMan;

	private final Random rand = new Random();

	private final boolean randomMode;

	/**
	 * Holds the observed state that askNext updates, and runs the begin/simulate/end simulations
	 * used to score hypotheses.
	 */
	private final FeatureExpressionGraphManager fegMan;

	// parameters
	private int nTargetSentenceCount;
	/**
	 * Maximum number of sequences kept in each of the two beams built by getNBestList.
	 */
	private int beamSize;
	/**
	 * Number of search rounds, which bounds how many sentences a hypothesis sequence can hold.
	 */
	private int nLookahead;
	/**
	 * Whitelist and blacklist shared by the graph manager, the minimal pair manager and the
	 * report, so all three filter features the same way.
	 */
	private final HashSet<String> includedFeatures;
	private final HashSet<String> excludedFeatures;

	/**
	 * Heuristic and elicitor are loaded first; minPairMan must exist before precomputeMinimalPairs
	 * runs, because that method uses it for every sentence.
	 */
	public CorpusNavigator(Properties props, String namespace) throws IOException, SAXException,
			ParserConfigurationException, ConfigurationException, ParseException, HeuristicException,
			ElicitationException, SegmenterException, CorpusException, PropertiesException {

		namespace = StringUtils.forceSuffix(namespace, ".");
		// The namespace now ends in a dot, so with "navigation" the keys read are
		// "navigation.beamSize", "navigation.targetSentenceCount" and so on.
		SmartProperties smartProps = new SmartProperties(props);

		// load heuristics and elicitor objects
		heuristic = loadHeuristic(props, namespace);
		elicitor = loadElicitor(props, namespace);

		nTargetSentenceCount = smartProps.getPropertyInt(namespace + "targetSentenceCount");
		beamSize = smartProps.getPropertyInt(namespace + "beamSize");
		nLookahead = smartProps.getPropertyInt(namespace + "lookaheadWindowSize");

		// setup corpus utilities
		String encoding = smartProps.getPropertyString("global.encoding");
		File elicitationCorpusFile = smartProps.getPropertyFile(namespace + "elicitationCorpusFile");
		elicitationCorpus = Serializer.loadSentencePairs(elicitationCorpusFile, true, encoding);

		File openingBookFile = smartProps.getPropertyFile(namespace + "openingBookCorpusFile");
		// This local corpus shares the field's name; its sentences are wrapped and copied into the
		// field by precomputeMinimalPairs below.
		Corpus openingBook = Serializer.loadSentencePairs(openingBookFile, true, encoding);

		FeatureStructureManager fsMan = new FeatureStructureManager(smartProps.getPropertyFile("paths.featureSpec"));

		String[] featureWhitelist = smartProps.getPropertyStringArray("inference.featureWhitelist");
		String[] featureBlacklist = smartProps.getPropertyStringArray("inference.featureBlacklist");
		excludedFeatures = new HashSet<String>(Arrays.asList(featureBlacklist));
		includedFeatures = new HashSet<String>(Arrays.asList(featureWhitelist));

		HashSet<String> stopwords = RulelessFeatureDetector.initStopwords(smartProps);

		double inferenceExpressionThreshold = smartProps.getPropertyFloat("inference.expressionThreshold");
		boolean considerFeatureContext = smartProps.getPropertyBoolean("inference.considerFeatureContext");
		Segmenter segmenter = RulelessFeatureDetector.loadSegmenter(props);
		boolean useExactMinimalPairs = smartProps.getPropertyBoolean("inference.useExactMinimalPairs");
		LexicalCluster.LexClusterScores lexicalThresholds = RulelessFeatureDetector.readLexicalThresholds(smartProps);
		int noPenaltyDistance = smartProps.getPropertyInt("inference.noPenaltyDistance");
		int somePenaltyDistance = smartProps.getPropertyInt("inference.somePenaltyDistance");

		LexicalClusterManager lexMan = new LexicalClusterManager(lexicalThresholds, stopwords);

		PlateauFunction distancePenalty = new PlateauFunction(noPenaltyDistance, somePenaltyDistance);

		this.fegMan = new FeatureExpressionGraphManager(inferenceExpressionThreshold, fsMan, segmenter, distancePenalty, lexMan,
				includedFeatures, excludedFeatures, nInteractions, considerFeatureContext);

		// setup minimal pair utilities
		minPairMan = new MinimalPairManager(includedFeatures, excludedFeatures, fsMan, useExactMinimalPairs);

		// precompute minimal pair mappings
		precomputeMinimalPairs(openingBook.getSentences(), this.openingBook);
		// Both lists keep the corpus order; the opening book order decides which sentence is asked
		// first.
		precomputeMinimalPairs(elicitationCorpus.getSentences(), candidates);

		// setup theme detection
		double themeExpressionThreshold = smartProps.getPropertyFloat("themes.expressionThreshold");
		boolean minPairsWithMoreChangesAreLessReliable = smartProps
				.getPropertyBoolean("inference.minPairsWithMoreChangesAreLessReliable");
		boolean scoreThemesWithInvertedVocabulary = smartProps.getPropertyBoolean("inference.scoreThemesWithInvertedVocabulary");
		boolean normalizeWeightedFrequencies = smartProps.getPropertyBoolean("inference.normalizeWeightedFrequencies");

		// Frequencies and the inverted vocabulary come from the elicitation corpus only, not from
		// the opening book.
		HashMap<String, Integer> corpusCounts = RulelessFeatureDetector.analyzeFrequencies(elicitationCorpus);
		HashMap<String, ArrayList<SentencePair>> invertedCorpusVocabulary = RulelessFeatureDetector
				.invertCorpusVocabulary(elicitationCorpus);
		InductiveResultsEvaluator gold = new InductiveResultsEvaluator(new SmartProperties(props));

		themeMan = new ExpressedThemeManager(corpusCounts, invertedCorpusVocabulary, themeExpressionThreshold,
				minPairsWithMoreChangesAreLessReliable, scoreThemesWithInvertedVocabulary, normalizeWeightedFrequencies, gold);

		// configure where feature markings may be found
		boolean allowMarkingsOnMe = smartProps.getPropertyBoolean("inference.markings.allowMarkingsOnMe");
		boolean allowMarkingsOnMyDependends = smartProps.getPropertyBoolean("inference.markings.allowMarkingsOnMyDependends");
		boolean allowMarkingsOnMyGovernor = smartProps.getPropertyBoolean("inference.markings.allowMarkingsOnMyGovernor");
		boolean allowMarkingsOnOthers = smartProps.getPropertyBoolean("inference.markings.allowMarkingsOnOthers");
		// FeatureMarking is configured through a static init call, so the settings apply to every
		// user of that class.
		FeatureMarking.init(allowMarkingsOnMe, allowMarkingsOnMyDependends, allowMarkingsOnMyGovernor, allowMarkingsOnOthers);

		randomMode = smartProps.getPropertyBoolean(namespace + "randomMode");
	}

	/**
	 * Creates the class named by the "<namespace>heuristic" property, calling its (Properties,
	 * String) constructor with that same key, such as "navigation.heuristic", as its namespace.
	 * Each reflection failure becomes a HeuristicException; a missing constructor or class is
	 * reported with a message and no cause.
	 */
	private static NavigationHeuristic loadHeuristic(Properties props, String namespace) throws HeuristicException {

		SmartProperties smartProps = new SmartProperties(props);

		String heuristicClass = smartProps.getPropertyString(namespace + "heuristic");

		try {
			return (NavigationHeuristic) Class.forName(heuristicClass).getConstructor(Properties.class, String.class)
					.newInstance(props, namespace + "heuristic");
		} catch (IllegalArgumentException e) {
			throw new HeuristicException("Error loading heuristic: " + heuristicClass, e);
		} catch (SecurityException e) {
			throw new HeuristicException("Error loading heuristic: " + heuristicClass, e);
		} catch (InstantiationException e) {
			throw new HeuristicException("Error loading heuristic: " + heuristicClass, e);
		} catch (IllegalAccessException e) {
			throw new HeuristicException("Error loading heuristic: " + heuristicClass, e);
		} catch (InvocationTargetException e) {
			throw new HeuristicException("Error loading heuristic: " + heuristicClass, e);
		} catch (NoSuchMethodException e) {
			throw new HeuristicException("Heuristic class " + heuristicClass
					+ " must define constructor parameterized by (Properties props, String namespace)");
		} catch (ClassNotFoundException e) {
			throw new HeuristicException("Heuristic class not found: " + heuristicClass);
		}
	}

	/**
	 * Same reflective loading as loadHeuristic, using the "<namespace>elicitor" key; every failure
	 * is wrapped in an ElicitationException.
	 */
	private static ElicitationInterface loadElicitor(Properties props, String namespace) throws ElicitationException {

		SmartProperties smartProps = new SmartProperties(props);

		String elicitorClass = smartProps.getPropertyString(namespace + "elicitor");

		try {
			return (ElicitationInterface) Class.forName(elicitorClass).getConstructor(Properties.class, String.class)
					.newInstance(props, namespace + "elicitor");
		} catch (IllegalArgumentException e) {
			throw new ElicitationException("Error loading elicitor: " + elicitorClass, e);
		} catch (SecurityException e) {
			throw new ElicitationException("Error loading elicitor: " + elicitorClass, e);
		} catch (InstantiationException e) {
			throw new ElicitationException("Error loading elicitor: " + elicitorClass, e);
		} catch (IllegalAccessException e) {
			throw new ElicitationException("Error loading elicitor: " + elicitorClass, e);
		} catch (InvocationTargetException e) {
			throw new ElicitationException("Error loading elicitor: " + elicitorClass, e);
		} catch (NoSuchMethodException e) {
			throw new ElicitationException("Elicitor class " + elicitorClass
					+ " must define constructor parameterized by (Properties props, String namespace)");
		} catch (ClassNotFoundException e) {
			throw new ElicitationException("Elicitator class not found: " + elicitorClass);
		}
	}

	/**
	 * Appends one ObservableSentencePair per sentence, carrying the minimal-pair mappings of its
	 * feature structure, so later steps never recompute them.
	 */
	private void precomputeMinimalPairs(Collection<SentencePair> sents, Collection<ObservableSentencePair> result)
			throws CorpusException {

		for (SentencePair sent : sents) {

			ArrayList<MinimalPairMapping> mappings = minPairMan.mapToMinimalPairs(sent.getFeatureStructure(), nInteractions,
					true);
			ObservableSentencePair os = new ObservableSentencePair(sent, mappings);

			result.add(os);
		}
	}

	/**
	 * Listeners are called in the order they were added, on the calling thread.
	 */
	protected void fireNavigationStatusChanged(String status) {
		for (NavigationListener l : navigationListeners) {
			l.statusChanged(status);
		}
	}

	public void addNavigationListener(NavigationListener l) {
		navigationListeners.add(l);
	}

	/**
	 * The key joins the untokenized normalized source and target tokens with " ||| ", so two pairs
	 * match only when both sides match after normalization.
	 */
	private static String makePrimaryKey(ObservableSentencePair os) {
		SentencePair pair = os.getSentencePair();
		return StringUtils.untokenize(pair.getNormalizedSourceTokens()) + " ||| "
				+ StringUtils.untokenize(pair.getNormalizedTargetTokens());
	}

	/**
	 * The graph manager must observe the pair before the heuristic is updated, because the
	 * heuristic reads its new state from fegMan.
	 */
	public void updateCurrentState(ObservableSentencePair osAligned) throws CorpusException, SegmenterException {
		// update current state of FEG
		fegMan.observe(osAligned.getSentencePair(), osAligned.getMinPairMappings());

		// update current state of heuristic
		heuristic.updateCurrentState(fegMan);
	}

	public double getMotivationToContinue() {

		// Once either condition holds, the motivation is set to 0 and nothing in this class raises
		// it again, so stopping is final. The target counts aligned pairs, including those from
		// the opening book; the last candidate's translation is aligned before stopping.
		if ((candidates.size() == 0 && translatedOnly.size() == 0) || alignedTranslated.size() >= nTargetSentenceCount) {
			motivationToContinue = 0;
		}

		return motivationToContinue;
	}

	/**
	 * Also sets the stored motivation to 0 through getMotivationToContinue once a stop condition
	 * holds.
	 */
	public boolean wantsToContinue() {

		if (getMotivationToContinue() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOpeningBookExhausted() {
		return openingBook.isEmpty();
	}

	/**
	 * Returns true only on a call that aligned a translation; a new sentence needs two calls, one
	 * for its translation and one for its alignment. Call it only while wantsToContinue is true:
	 * in random mode an empty candidate list would make the random draw throw.
	 */
	public boolean askNext() throws ParseException, CorpusException, SegmenterException, HeuristicException {

		boolean gotNewAlignedTranslated = false;

		// check if any translated sentences are awaiting alignment
		if (translatedOnly.size() > 0) {

			// Aligning before asking for anything new keeps at most one translation waiting in
			// normal use.
			ObservableSentencePair unaligned = translatedOnly.poll();

			ObservableSentencePair previouslyAligned = alignmentHash.get(makePrimaryKey(unaligned));

			ObservableSentencePair osAligned;
			if (previouslyAligned != null) {

				// The translated sentence has been previously aligned, so carry
				// over its alignments and get confirmation from the user
				fireNavigationStatusChanged("Requesting alignment confirmation for "
						+ unaligned.getSentencePair().getDisplaySourceSentence());

				// The earlier pair's alignment is copied onto the new translation, so the elicitor
				// only has to confirm or correct it.
				unaligned.getSentencePair().setAlignments(previouslyAligned.getSentencePair().getDisplayAlignment());
				SentencePair aligned = elicitor.confirmAlignment(unaligned.getSentencePair());
				osAligned = new ObservableSentencePair(aligned, unaligned.getMinPairMappings());
				// The confirmed pair is not written back to alignmentHash, so the hash keeps the
				// first alignment stored for this key.
				alignedTranslated.add(osAligned);

				gotNewAlignedTranslated = true;
			} else {

				fireNavigationStatusChanged("Requesting new alignment for "
						+ unaligned.getSentencePair().getDisplaySourceSentence());

				SentencePair aligned = elicitor.elicitAlignment(unaligned.getSentencePair());
				osAligned = new ObservableSentencePair(aligned, unaligned.getMinPairMappings());
				alignedTranslated.add(osAligned);

				alignmentHash.put(makePrimaryKey(osAligned), osAligned);

				gotNewAlignedTranslated = true;
			}

			fireNavigationStatusChanged("Updating current state...");
			// Runs for both branches, so every aligned pair reaches the graph and the heuristic
			// exactly once.
			updateCurrentState(osAligned);

		} else {

			// no translated sentences are awaiting alignment, so ask
			// for a new translation
			ObservableSentencePair nextSentence;
			if (randomMode) {

				// Random mode ignores the opening book and draws uniformly from the whole
				// candidate list.
				nextSentence = candidates.get(rand.nextInt(candidates.size()));
				fireNavigationStatusChanged("Requesting translation for random sentence: "
						+ nextSentence.getSentencePair().getDisplaySourceSentence());

			} else if (openingBook.size() <= 0) {

				// The first sentence of the best-scoring sequence is asked; the rest of the
				// sequence serves only as lookahead for the score.
				Beam<HypothesisSequence> nBest = getNBestList();
				nextSentence = nBest.getBest().getFirstHypothesis().sent;

				// Printing nbest list
				System.out.println(nBest.currentSize() + " hypothesis sequences found.");
				for (Pair<Double, HypothesisSequence> entry : nBest.getAll()) {
					double score = entry.first;
					HypothesisSequence seq = entry.second;
					System.out.println("[" + score + "] " + seq.toString());
				}

				// Removed here so later searches cannot choose this sentence again.
				candidates.remove(nextSentence);
				fireNavigationStatusChanged("Requesting translation for top best sentence from search: "
						+ nextSentence.getSentencePair().getDisplaySourceSentence());
			} else {
				nextSentence = openingBook.poll();
				fireNavigationStatusChanged("Requesting translation for next sentence in Opening Book ("
						+ openingBook.size() + " remaining): "
						+ nextSentence.getSentencePair().getDisplaySourceSentence());
			}

			// The minimal-pair mappings are carried over from the source sentence, since
			// translating does not change its feature structure.
			SentencePair translation = elicitor.elicitTranslation(nextSentence.getSentencePair());
			ObservableSentencePair osTranslated = new ObservableSentencePair(translation, nextSentence.getMinPairMappings());
			translatedOnly.add(osTranslated);
		}

		return gotNewAlignedTranslated;
	}

	public Corpus getNavigatedCorpus() {

		Corpus corpus = new Corpus();

		corpus.encoding = elicitationCorpus.encoding;
		corpus.srcLang = elicitationCorpus.srcLang;
		corpus.tgtLang = elicitationCorpus.tgtLang;

		for (ObservableSentencePair s : alignedTranslated) {
			corpus.addSentence(s.getSentencePair());
		}

		return corpus;
	}

	/**
	 * Round 1 scores every candidate alone, and each later round extends the sequences in both
	 * beams by one more candidate. For example, nLookahead=3 gives one creation round and two
	 * extension rounds, so sequences hold up to three sentences. The two beams are kept apart so
	 * that candidates that add nothing to the graph do not crowd out those that do.
	 */
	protected Beam<HypothesisSequence> getNBestList() throws CorpusException, SegmenterException, HeuristicException {

		// split into two beams: one for hypotheses that are expected to expand
		// FEG, and one for those that are not
		Beam<HypothesisSequence> contiguousBeam = new Beam<HypothesisSequence>(beamSize);
		Beam<HypothesisSequence> disjointBeam = new Beam<HypothesisSequence>(beamSize);

		System.out.println("Starting search...");
		for (int i = 1; i <= nLookahead; i++) {

			if (i == 1) {

				fireNavigationStatusChanged("Creating hypotheses for i=1...");
				createHypotheses(contiguousBeam, disjointBeam);

			} else {

				fireNavigationStatusChanged("Extending hypotheses for i=" + i + "...");
				contiguousBeam = extendHypotheses(contiguousBeam);
				disjointBeam = extendHypotheses(disjointBeam);
			}
		}

		// join beams for final output
		for (Pair<Double, HypothesisSequence> pair : disjointBeam.getAll()) {
			// The disjoint sequences are added to the contiguous beam so that the caller picks the
			// best one from both groups.
			contiguousBeam.add(pair.first, pair.second);
		}

		return contiguousBeam;
	}

	/**
	 * Every candidate is simulated once against the current graph state; a hypothesis counts as
	 * disjoint when its simulation creates no arcs and no nodes.
	 */
	private void createHypotheses(Beam<HypothesisSequence> contiguousBeam, Beam<HypothesisSequence> disjointBeam)
			throws CorpusException, HeuristicException, SegmenterException {

		for (ObservableSentencePair candidate : candidates) {

			// update current state through simulation
			fegMan.beginSimulation();
			fegMan.simulateObserving(candidate.getSentencePair(), candidate.getMinPairMappings());
			SimulationResult simulationResult = fegMan.getSimulationResult();
			fegMan.endSimulation();

			// calculation score/priority according to heuristic
			Hypothesis hyp = new Hypothesis();
			hyp.sent = candidate;
			hyp.simulationResult = simulationResult;
			hyp.isDisjoint = simulationResult.getCreatedArcs().size() == 0 && simulationResult.getCreatedNodes().size() == 0;
			hyp.score = heuristic.scoreHypothesis(hyp);

			HypothesisSequence seq = new HypothesisSequence(this.nLookahead);
			seq.addHypothesis(hyp);
			// A one-sentence sequence simply takes its hypothesis score.
			seq.score = hyp.score;

			if (hyp.isDisjoint) {
				disjointBeam.add(seq.score, seq);
			} else {
				contiguousBeam.add(seq.score, seq);
			}
		}
	}

	/**
	 * For each kept sequence and each candidate not yet in it, the sequence's sentences are
	 * replayed in a fresh simulation before the candidate, so the candidate is scored against the
	 * state the sequence would produce. Each round therefore runs about beamSize times the
	 * candidate count simulations, each replaying the whole sequence.
	 */
	private Beam<HypothesisSequence> extendHypotheses(Beam<HypothesisSequence> prevBeam) throws CorpusException,
			SegmenterException, HeuristicException {

		Beam<HypothesisSequence> newBeam = new Beam<HypothesisSequence>(prevBeam.maxSize());

		for (HypothesisSequence seq : prevBeam) {

			for (ObservableSentencePair candidate : candidates) {

				if (seq.containsSentence(candidate)) {
					// there's no point in including the same sentence multiple
					// times in the same hypothesis sequence
					continue;
				}

				Hypothesis hyp = new Hypothesis();
				hyp.sent = candidate;

				// update current state through simulation, replaying the
				// hypotheses already in this sequence
				fegMan.beginSimulation();
				for (Hypothesis prevHyp : seq.getHypotheses()) {
					fegMan.simulateObserving(prevHyp.sent.getSentencePair(), prevHyp.sent.getMinPairMappings());
				}
				fegMan.simulateObserving(candidate.getSentencePair(), candidate.getMinPairMappings());
				hyp.simulationResult = fegMan.getSimulationResult();
				fegMan.endSimulation();

				// calculation score/priority according to heuristic
				hyp.isDisjoint = false;
				hyp.score = heuristic.scoreHypothesis(hyp);

				// calculate new score sequence score according to heuristic
				double newSeqScore = heuristic.combineHypothesisScores(seq.score, hyp.score);

				// A copy of the sequence is made only when the combined score is not below the new
				// beam's current worst score.
				if (newSeqScore >= newBeam.getWorstScore()) {
					HypothesisSequence newSeq = new HypothesisSequence(seq);
					newSeq.addHypothesis(hyp);
					newSeq.score = newSeqScore;

					newBeam.add(newSeq.score, newSeq);
				}
			}
		}

		// When no sequence could be extended, for example because every sequence already holds
		// every candidate, the shorter sequences are kept rather than returning an empty beam.
		if (newBeam.currentSize() == 0) {
			// no longer seqs are possible, so keep the previous beam
			return prevBeam;
		}

		return newBeam;
	}

	/**
	 * Rewrites the whole report from the current graphs. Each graph is calculated with at most 8
	 * iterations before it is added, and its memory is released only after addFEG has used it.
	 */
	public void writeFeatureDetectionReport(File resultsFile) throws IOException, SegmenterException, CorpusException,
			ParseException, TransformException {

		FeatureDetectionReport report = new CsvFeatureDetectionReport(resultsFile, false, themeMan, excludedFeatures,
				includedFeatures);

		for (FeatureExpressionGraph feg : fegMan.getFeatureExpressionGraphs()) {
			final int maxIter = 8;
			feg.calculate(maxIter);
			report.addFEG(feg);
			feg.releaseStrangleHoldOnMemory();
		}

		// Closing the report is needed before the evaluator reads the results file in main.
		report.close();
	}

	/**
	 * Takes one argument, the properties file; configuration keys are read under the "navigation"
	 * namespace and under global, inference and progress-bar keys.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("Usage: program <properties_file>");
			System.exit(1);
		}

		Properties props = PropertyUtils.getProperties(args[0]);
		SmartProperties smartProps = new SmartProperties(props);
		File navigatedCorpusFile = smartProps.getPropertyFile("navigation.navigatedCorpusFile");
		File resultsFile = smartProps.getPropertyFile("inference.eval.actualResults");
		int nScreenWidth = smartProps.getPropertyInt("progressBar.screenWidth");
		File logDir = smartProps.getPropertyFile("global.logDir");
		Date startTime = new Date();

		CorpusNavigator navigator = new CorpusNavigator(props, "navigation");
		navigator.addNavigationListener(new NavigationListener() {
			@Override
			public void statusChanged(String status) {
				System.out.println("STATUS: " + status);
			}
		});

		InductiveResultsEvaluator gold = new InductiveResultsEvaluator(smartProps);

		int nWindowSize = 100; // TODO: move this to a configuration file?
		TaskListener bar = new TextProgressBar(System.err, "sent", nWindowSize, nScreenWidth);
		// Outside random mode the bar's total leaves out the opening book, since events are only
		// recorded once the opening book is exhausted; with a target of 50 and 10 opening book
		// sentences the bar expects 40.
		if (navigator.randomMode) {
			bar.beginTask(navigator.nTargetSentenceCount); // don't subtract opening book in random mode
		} else {
			bar.beginTask(navigator.nTargetSentenceCount - navigator.openingBook.size());
		}

		while (navigator.wantsToContinue()) {
			boolean gotNewAlignedTranslated = navigator.askNext();

			// After each new alignment outside the opening book, the report is rewritten and
			// evaluated, and the evaluation is logged.
			if (gotNewAlignedTranslated && (navigator.randomMode || navigator.isOpeningBookExhausted())) {
				bar.recordEventCompletion();

				navigator.writeFeatureDetectionReport(resultsFile);
				String morphemeReport = gold.evaluateMorphemes(resultsFile);
				String expressionReport = gold.evaluateExpression(resultsFile);

				// All logs of one run go to a directory named after the start time; mkdir's result
				// is ignored because later iterations find the directory already there.
				File dir = new File(logDir + "/navigation-" + FormatUtils.formatDateTimeShort(startTime));
				dir.mkdir();
				// Each log file is named by the aligned pair count, padded to length 4 by
				// forceNumberLength, so files list in the order they were written.
				File logFile = new File(dir, "sentence"
						+ StringUtils.forceNumberLength("" + navigator.alignedTranslated.size(), 4) + ".results");
				PrintWriter permenantRecord = new PrintWriter(logFile);
				// The log starts with a copy of the properties file, then a "#####" separator,
				// then the morpheme and expression reports.
				FileUtils.insertFile(new File(args[0]), permenantRecord);
				permenantRecord.append("#####\n");
				permenantRecord.append(morphemeReport + "\n");
				permenantRecord.append(expressionReport + "\n");

				permenantRecord.close();
			}
		}
		bar.endTask();

		// The saved corpus holds every aligned pair, including those from the opening book, in the
		// order they were aligned.
		Corpus navigatedCorpus = navigator.getNavigatedCorpus();
		log.info("Selected " + navigatedCorpus.getSentences().size() + " sentences.");

		Serializer.saveSentencePairs(navigatedCorpus, navigatedCorpusFile);

		System.exit(0);
	}
}
