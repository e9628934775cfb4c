/*
 * Collects sentence-pair observations for one feature interaction and works out, in numbered
 * stages, which of its crossed values the target language marks alike and which it marks
 * differently. Observations are put in buckets under a packed key of lexical cluster, minimal pair
 * and feature context, and inside each bucket they are grouped by crossed-value index. Within a
 * bucket, pairing observations of two different values gives a similarity arc when their
 * normalized target tokens are equal and a difference arc otherwise. calculate(n) runs the stages
 * up to n in order, each guarded by its own flag: it builds the triangular matrices, weighs arcs
 * into a percent-different per value pair, merges and splits FeatureValueClusters against the
 * expression threshold, lists values never paired, and attaches added words and morphemes to
 * clusters. A separate simulation mode stores hypothetical observations apart from the real ones
 * and counts the arcs and node totals they would add.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureException;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureSimilarity;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.NodeEvidence;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices.MatrixVisitor;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices.TriangularMatrixEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices.TriangularMatrixFloat;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulatedArc;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulatedNode;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulationResult;

import info.jonclark.io.StringTable;
import info.jonclark.util.ArrayUtils;
import info.jonclark.util.DebugUtils;
import info.jonclark.util.FormatUtils;
import info.jonclark.util.StringUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectRBTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * FeatureExpressionGraph recieves edges for evidence for or against the
 * similarity in marking of certain feature values, then calculates whether a
 * feature is expressed and which edges need breaking or merging to find the
 * right number of clusters in one feature.
 */
public class FeatureExpressionGraph {
    /**
     * Flags for stages 1 through 7 of calculate(int); each stage method sets its own flag on
     * entry, so a stage runs once until releaseStrangleHoldOnMemory clears them all.
     * addObservation resets only calculated, not these.
     */
    private boolean calculated1 = false;
    private boolean calculated2 = false;
    private boolean calculated3 = false;
    private boolean calculated4 = false;
    private boolean calculated5 = false;
    private boolean calculated6 = false;
    private boolean calculated7 = false;

    /**
     * Passed to every append on the evidence matrices in stage 2; how it scales evidence is
     * decided in the matrix and PlateauFunction classes.
     */
    private final PlateauFunction distancePenalty;

    private FeatureInteraction featureInteraction;
    private final String[] values; // the crossed values of this interaction
    /**
     * Index-aligned with values; stage 2 sets both entries whenever a bucket holds observations
     * for both indices, and stage 5 reads it to list unobserved values. Null until stage 1 and
     * again after releaseStrangleHoldOnMemory.
     */
    private boolean[] valuesObserved;
    /**
     * Difference arcs per value pair; also used to enumerate index pairs in stages 2, 3 and 4 and
     * in the simulation count.
     */
    private TriangularMatrixEvidenceCluster<FeatureMarking> timesObservedAsDifferent;
    /**
     * Similarity arcs per value pair, appended when two observations have identical normalized
     * target tokens.
     */
    private TriangularMatrixEvidenceCluster<FeatureSimilarity> timesObservedAsSame;
    /**
     * Weighted fraction of difference evidence per pair, starting as NaN from stage 1. Stage 3
     * writes only pairs that have some evidence, so a NaN left here means no data, which stage 4
     * treats as not splittable and the matrix table prints as X.
     */
    private TriangularMatrixFloat percentObservedDifferent;
    /**
     * Real observations keyed by CompatibleObservations.makeKey; only observations sharing a key
     * are ever compared with each other.
     */
    private final Long2ObjectRBTreeMap<CompatibleObservations> observations = new Long2ObjectRBTreeMap<CompatibleObservations>();

    /**
     * True after a calculate run; cleared by addObservation and releaseStrangleHoldOnMemory, and
     * checked by the cluster accessors to decide whether to run calculate() again.
     */
    private boolean calculated = false;
    /**
     * A pair whose percent different is below this is merged in stage 3, and at or above it the
     * pair is split in stage 4. For example, with 0.5 a pair at 0.75 is kept apart.
     */
    private final double expressionThreshold;

    /**
     * Hypothetical observations added between beginSimulation and endSimulation; they are never
     * copied into observations and no calculation stage reads them.
     */
    private final Long2ObjectRBTreeMap<CompatibleObservations> simulatedObservations = new Long2ObjectRBTreeMap<CompatibleObservations>();
    private boolean inSimulation = false;

    /**
     * Initial capacity of each per-value observation list in CompatibleObservations.
     */
    private static final int SMALL_SIZE = 1;

    /**
     * Current partition of observed values into clusters. The helper methods take a cluster out of
     * the set before changing it and put it back afterwards, and each value is expected to sit in
     * at most one cluster.
     */
    private HashSet<FeatureValueCluster> valueClusters = new HashSet<FeatureValueCluster>();
    /**
     * Filled by stage 5 with values whose flag in valuesObserved stayed false; the summary,
     * toString and getAllValueClusters report these as unobserved.
     */
    private ArrayList<FeatureValueInteraction> unobservedValues = new ArrayList<FeatureValueInteraction>();

    /**
     * Used only in stage 7, to get the morphemes of added words.
     */
    private final Segmenter segmenter;

    /**
     * Static, so shared by all graphs; each stage-2 run resets both and counts the similarity and
     * difference arcs it appends, for its console report.
     */
    public static int nSim = 0;
    public static int nDif = 0;

    /**
     * True when assertions are disabled for this class. getAndRemoveFeatureCluster uses it to
     * throw its duplicate error only when assertions are on.
     */
    private static final boolean ASSERTIONS_OFF = (FeatureExpressionGraph.class
            .desiredAssertionStatus() == false);

    /**
     * Number of bits needed to write n in binary, used by makeKey's overflow checks. For example,
     * for n = 5 highestOneBit is 4, which has 2 trailing zeros, giving 3. For a negative n the
     * highest bit is the sign bit, giving 32.
     */
    private static int width(int n) {
        int high = Integer.highestOneBit(n);
        // Only n = 0 has no set bit, so it has no width.
        if (high == 0)
            return 0; // zero bits wide
        return Integer.numberOfTrailingZeros(high) + 1;
    }

    /**
     * The graph is bound to one feature interaction, and that interaction's crossed values fix the
     * size of every matrix built in stage 1.
     */
    public FeatureExpressionGraph(FeatureInteraction featureInteraction,
            double expressionThreshold, Segmenter segmenter, PlateauFunction distancePenalty) {
        super();
        this.expressionThreshold = expressionThreshold;
        this.featureInteraction = featureInteraction;
        // Keeps the interaction's own array; the stages use the same index i into values and into
        // featureValueInteractions.
        this.values = featureInteraction.crossedValues;
        this.segmenter = segmenter;
        this.distancePenalty = distancePenalty;
    }

    /**
     * Records a real observation and marks the graph as needing recalculation. The stage flags
     * stay set, so the next calculate does not rerun stages that have already completed.
     */
    public void addObservation(SentencePair sentence, String[] featureValues,
            int nLexCluster, int nMinPair, int nFeatureContext,
            MinimalPairMapping minPairMapping) throws FeatureStructureException {
        calculated = false;
        observe(sentence, featureValues, nLexCluster, nMinPair,
                nFeatureContext, minPairMapping, false);
    }

    /**
     * Shared path for real and simulated observations. It finds the crossed value's index, checks
     * it and the feature context, then appends the sentence under that index in the bucket for the
     * packed key, creating the bucket on first use. The simulate flag only selects which map
     * receives the observation.
     */
    private void observe(SentencePair sentence, String[] featureValues,
            int nLexCluster, int nMinPair, int nFeatureContext,
            MinimalPairMapping minPairMapping, boolean simulate)
            throws FeatureStructureException {

        // Joins the feature values with X to form the crossed-value name that is then looked up in
        // values.
        String strCrossed = StringUtils.untokenize(featureValues, "X");
        // A -1 here means the combination is not one of this graph's crossed values, and the
        // sanity check rejects it.
        int index = ArrayUtils.findInUnsortedArray(values, strCrossed);
        checkObservationSanity(nFeatureContext, strCrossed, index);

        Long2ObjectRBTreeMap<CompatibleObservations> observations;
        if (simulate) {
            observations = simulatedObservations;
        } else {
            observations = this.observations;
        }

        // Observations from the same lexical cluster, minimal pair and feature context share one
        // bucket; makeKey's comment gives the bit layout.
        long searchKey = CompatibleObservations.makeKey(nLexCluster, nMinPair,
                nFeatureContext);
        CompatibleObservations cluster = observations.get(searchKey);
        if (cluster == null) {
            cluster = new CompatibleObservations();
            observations.put(searchKey, cluster);
        }

        cluster.addObservation(index, sentence, minPairMapping);
    }

    /**
     * Throws FeatureStructureException for an unknown crossed value, and RuntimeException when the
     * graph is bound to a specific feature context that differs from the observation's context.
     */
    private void checkObservationSanity(int nFeatureContext, String strCrossed,
            int index) throws FeatureStructureException {
        if (index == -1) {
            throw new FeatureStructureException(
                    "No match found for feature value interaction: "
                            + strCrossed);
        }

        // A graph typed for FeatureContext.ANY accepts observations from every context.
        if (featureInteraction.featureContext.id != FeatureContext.ANY.id
                && featureInteraction.featureContext.id != nFeatureContext) {
            throw new RuntimeException(
                    "This FEG is not typed for featureContext: "
                            + nFeatureContext + " (expected: "
                            + featureInteraction.featureContext.id + ")");
        }
    }

    /**
     * Opens simulation mode; simulateObserving is rejected until this has been called.
     */
    public void beginSimulation() {
        inSimulation = true;
    }

    /**
     * Discards all simulated observations and leaves simulation mode; real observations and
     * computed stages are not touched.
     */
    public void endSimulation() {
        simulatedObservations.clear();
        inSimulation = false;
    }

    /**
     * Adds a hypothetical observation to the simulated map only, so it neither marks the graph for
     * recalculation nor changes any matrix.
     */
    public void simulateObserving(SentencePair sentence, String[] featureValues,
            int nLexCluster, int nMinPair, int nFeatureContext,
            MinimalPairMapping minPairMapping) throws FeatureStructureException {
        if (inSimulation == false) {
            throw new RuntimeException(
                    "Must be in simulation mode to carry out this operation.");
        }

        observe(sentence, featureValues, nLexCluster, nMinPair,
                nFeatureContext, minPairMapping, true);
    }

    /**
     * Estimates what the simulated observations would add. For each simulated bucket whose key
     * also has real observations, and for each index pair the difference matrix visits, it counts
     * the new pairings that involve at least one simulated observation. Pairs with a nonzero count
     * become SimulatedArcs, and the same count is added to both values' node totals, which become
     * SimulatedNodes.
     */
    public SimulationResult getSimulationResult() throws SegmenterException,
            CorpusException {

        // Only stage 1 is needed here, so that a matrix exists whose visitor supplies the value
        // index pairs; no evidence is read.
        final int INIT_MATRICES = 1;
        calculate(INIT_MATRICES);

        final int[] createdNodes = new int[values.length];
        final ArrayList<SimulatedArc> simulatedArcs = new ArrayList<SimulatedArc>();

        for (Map.Entry<Long, CompatibleObservations> entry : simulatedObservations
                .entrySet()) {

            final long key = entry.getKey();
            final CompatibleObservations realCompatibleObservations = this.observations
                    .get(key);
            // A simulated bucket with no real bucket under the same key is skipped, so pairings
            // among purely simulated data under a new key are not counted.
            if (realCompatibleObservations == null)
                continue; // nothing to do in this case

            final CompatibleObservations simCompatibleObservations = entry
                    .getValue();

            // The difference matrix serves only to enumerate index pairs here; its contents are
            // not read.
            timesObservedAsDifferent.visit(new MatrixVisitor() {

                public void visit(int i, int j) {

                    if (i == j)
                        return;

                    ArrayList<Observation> realSentencesI = realCompatibleObservations
                            .getObservations(i);
                    ArrayList<Observation> realSentencesJ = realCompatibleObservations
                            .getObservations(j);
                    ArrayList<Observation> simSentencesI = simCompatibleObservations
                            .getObservations(i);
                    ArrayList<Observation> simSentencesJ = simCompatibleObservations
                            .getObservations(j);

                    // create any arcs that will be formed by adding new data
                    int nSimulatedArcs = 0;
                    // Real-with-real pairings already exist and are left out. For example, with 2
                    // real and 1 simulated observations for i, and 1 real and 3 simulated for j:
                    // 1*3 + 2*3 + 1*1 = 10 new arcs.
                    nSimulatedArcs += (simSentencesI.size() * simSentencesJ
                            .size());
                    nSimulatedArcs += (realSentencesI.size() * simSentencesJ
                            .size());
                    nSimulatedArcs += (simSentencesI.size() * realSentencesJ
                            .size());

                    // Both end values are credited with every arc that touches them, so a node
                    // total is the sum over all of its pairs and buckets.
                    createdNodes[i] += nSimulatedArcs;
                    createdNodes[j] += nSimulatedArcs;

                    if (nSimulatedArcs > 0) {
                        SimulatedArc arc = new SimulatedArc(
                                featureInteraction.getName(), values[i],
                                values[j], nSimulatedArcs);
                        simulatedArcs.add(arc);
                    }
                }
            });
        }

        // Only values touched by at least one simulated arc are reported.
        ArrayList<SimulatedNode> simulatedNodes = new ArrayList<SimulatedNode>();
        assert (createdNodes.length == values.length) : "createNodes to values array length mismatch";
        for (int i = 0; i < createdNodes.length; i++) {
            if (createdNodes[i] > 0) {
                SimulatedNode simulatedNode = new SimulatedNode(featureInteraction
                        .getName(), values[i], createdNodes[i]);
                simulatedNodes.add(simulatedNode);
            }
        }

        return new SimulationResult(simulatedArcs, simulatedNodes);
    }

    /**
     * Performs calculations to find out what things are expressed and all
     * linguistic information that can be learned from that.
     * 
     * @throws CorpusException
     */
    public void calculate() throws SegmenterException, CorpusException {

        // Runs stages 1 to 5; the morpheme stage 7 runs only when requested explicitly through
        // calculate(int).
        calculate(5);
    }

    /**
     * Performs calculations to find out what things are expressed and all
     * linguistic information that can be learned from that. The calculations
     * are not started over from the beginning any time a new set of data
     * arrives, but rather left as deluge matrices until explicitly called for.
     * 
     * @param nStep
     *            The calculation step you wish to complete. Earlier will also
     *            be performend;
     * @throws SegmenterException
     * @throws CorpusException
     */
    public void calculate(int nStep) throws SegmenterException, CorpusException {
        // Stage 1 allocates fresh matrices sized to values; it runs only once until the flags are
        // cleared.
        if (nStep >= 1 && calculated1 == false) {
            initializeUpperTriangularMatrices();
        }

        if (nStep >= 2) {
            // Each later stage asserts that the one before it has run. A call with a higher nStep
            // still runs every earlier unfinished stage first, because the checks go from 1
            // upward.
            assert (!ASSERTIONS_OFF && calculated1 == true) : "step 1 not calculated";

            if (calculated2 == false) {
                analyzeAndCountObservations();
            }
        }

        if (nStep >= 3) {
            assert (!ASSERTIONS_OFF && calculated2 == true) : "step 2 not calculated";

            if (calculated3 == false) {
                // Stage 3 rebuilds the partition from scratch.
                valueClusters.clear();
                calculatePercentagesAndCluster();
            }
        }

        if (nStep >= 4) {
            assert (!ASSERTIONS_OFF && calculated3 == true) : "step 3 not calculated";

            if (calculated4 == false) {
                // Splitting replaces each cluster it touches with two, so the cluster count is
                // expected never to shrink.
                int before = valueClusters.size();
                breakClusters();
                int after = valueClusters.size();
                assert (!ASSERTIONS_OFF && after >= before) : "lost value clusters";
            }

            // Consistency check only
            if (DebugUtils.isAssertEnabled()) {
                for (FeatureValueCluster cluster : valueClusters) {
                    assert (ASSERTIONS_OFF || cluster.getFeatureInteractions()
                            .size() > 0) : "zero length cluster";
                }
            }
        }

        if (nStep >= 5) {
            assert (!ASSERTIONS_OFF && calculated4 == true) : "step 4 not calculated";

            if (calculated5 == false) {
                findUnobservedValues();
            }
        }

        if (nStep >= 6) {
            assert (!ASSERTIONS_OFF && calculated5 == true) : "step 5 not calculated";

            if (calculated6 == false) {
                createEvidenceClusters();
            }
        }

        if (nStep >= 7) {
            assert (!ASSERTIONS_OFF && calculated6 == true) : "step 6 not calculated";

            if (calculated7 == false) {
                analyzeMorphemes();
            }
        }

        // Set for every nStep, including the stage-1-only call from getSimulationResult. After
        // that, the accessors skip calculate() until addObservation or releaseStrangleHoldOnMemory
        // clears it.
        calculated = true;
    }

    /**
     * Load up all matrices with evidence for or against FeatureValue
     * similarity.
     * 
     * @throws CorpusException
     */
    private void analyzeAndCountObservations() throws CorpusException {

        // The flag is set on entry, and the counters, including the matrix class's static entry
        // count, are reset so the printed totals cover this run only.
        calculated2 = true;
        nSim = 0;
        nDif = 0;
        TriangularMatrixEvidenceCluster.nEntries = 0;

        // Stage 2 pairs each observation of value i with each observation of value j inside one
        // bucket, so a bucket with 2 and 3 observations yields 6 arcs for that pair. Observations
        // in different buckets are never paired.
        for (final CompatibleObservations minPairCluster : observations.values()) {

            timesObservedAsDifferent.visit(new MatrixVisitor() {

                public void visit(int i, int j) throws CorpusException {
                    if (i == j)
                        return; // nothing to compare against itself

                    for (final Observation pairA : minPairCluster
                            .getObservations(i)) {
                        for (final Observation pairB : minPairCluster
                                .getObservations(j)) {

                            // This value was observed by the system so lets
                            // remember that.
                            valuesObserved[i] = true;
                            // The flags are set only inside the inner loop, so a value counts as
                            // observed only if some bucket also holds an observation of another
                            // value.
                            valuesObserved[j] = true;

                            final FeatureValueInteraction valueA = featureInteraction.featureValueInteractions[i];
                            final FeatureValueInteraction valueB = featureInteraction.featureValueInteractions[j];

                            // Determine if its really okay to label this as
                            // different
                            String[] sentenceA = pairA.sent
                                    .getNormalizedTargetTokens();
                            String[] sentenceB = pairB.sent
                                    .getNormalizedTargetTokens();
                            // Exact token-for-token equality decides the arc type. Any difference
                            // in tokens, including length, makes the arc a FeatureMarking that
                            // carries both minimal-pair mappings.
                            if (Arrays.equals(sentenceA, sentenceB)) {
                                FeatureSimilarity similarity = new FeatureSimilarity(
                                        pairA.sent, pairB.sent, valueA, valueB);
                                timesObservedAsSame.append(i, j, similarity,
                                        distancePenalty);
                                nSim += 1;
                            } else {
                                FeatureMarking marking = new FeatureMarking(
                                        pairA.sent, pairB.sent, valueA, valueB,
                                        pairA.mapping, pairB.mapping);
                                timesObservedAsDifferent.append(i, j, marking,
                                        distancePenalty);
                                nDif += 1;
                            }
                        }
                    }
                }
            });
        }

        System.out.println("MATRIX ARC ENTRIES: "
                + TriangularMatrixEvidenceCluster.nEntries);
        System.out.println("FEATURE SIMILARITY ARCS: " + nSim);
        System.out.println("FEATURE DIFFERENCE ARCS: " + nDif);
    }

    /**
     * Analyzes all of the data in the matrices and merges feature values that
     * have a ratio of differentness below the merge threshold.
     * 
     * @throws CorpusException
     */
    private void calculatePercentagesAndCluster() throws CorpusException {

        // Merges are transitive: if A is merged with B and later B with C, all three end up in one
        // cluster, because each merge absorbs the whole clusters found for its two values.
        calculated3 = true;

        timesObservedAsDifferent.visit(new MatrixVisitor() {

            public void visit(int i, int j) {
                if (i == j)
                    return; // can't compare itself
                final Collection<ArcEvidenceCluster<FeatureMarking>> differenceEvidence = timesObservedAsDifferent
                        .get(i, j);
                final Collection<ArcEvidenceCluster<FeatureSimilarity>> similarityEvidence = timesObservedAsSame
                        .get(i, j);

                // Weighted frequencies are summed, not raw arc counts.
                float nDiff = 0;
                for (ArcEvidenceCluster<FeatureMarking> cluster : differenceEvidence) {
                    nDiff += cluster.getWeightedFrequency();
                }

                float nSame = 0;
                for (ArcEvidenceCluster<FeatureSimilarity> cluster : similarityEvidence) {
                    nSame += cluster.getWeightedFrequency();
                }

                float nTotal = nDiff + nSame;
                // For example, nDiff 3 and nSame 1 give 0.75. With no evidence at all this is 0/0,
                // a NaN, which is printed before the no-data branch below.
                float percent = nDiff / nTotal;

                System.out.print("MERGING: For nodes " + values[i] + " & "
                        + values[j] + ", percentDifferent = "
                        + FormatUtils.formatDouble2(percent) + "... ");

                if (nTotal == 0) {
                    System.out.println("Not merged (no data)");
                    // No observations for this pair, so nothing is merged or
                    // recorded.
                } else if (nTotal > 0) {
                    // Only pairs with evidence get a value; the others keep the NaN from stage 1.
                    percentObservedDifferent.set(i, j, percent);

                    final FeatureValueInteraction valueA = featureInteraction.featureValueInteractions[i];
                    final FeatureValueInteraction valueB = featureInteraction.featureValueInteractions[j];

                    // A NaN or infinite ratio is stored but changes no cluster.
                    if (Double.isNaN(percent) || Double.isInfinite(percent))
                        return;

                    // Below the threshold, the two values' clusters are combined together with the
                    // pair's evidence. Otherwise each value keeps or gets its own cluster and
                    // receives the difference evidence.
                    if (percent < expressionThreshold) {
                        System.out.println("Mering.");
                        // If A and B already share a cluster, that cluster is returned and removed
                        // for A, so the lookup for B yields null and the cluster is not added
                        // twice.
                        FeatureValueCluster clusterA = getAndRemoveFeatureCluster(valueA);
                        FeatureValueCluster clusterB = getAndRemoveFeatureCluster(valueB);

                        FeatureValueCluster merged = new FeatureValueCluster();

                        if (clusterA != null) {
                            merged.addCluster(clusterA);
                        }
                        if (clusterB != null) {
                            merged.addCluster(clusterB);
                        }
                        merged.addSimilarityEvidence(similarityEvidence,
                                valueA, valueB);
                        merged.addSimilarityCounterEvidence(differenceEvidence);

                        assert (ASSERTIONS_OFF || merged
                                .getFeatureInteractions().size() > 0) : "zero length cluster: merged";

                        valueClusters.add(merged);
                    } else {
                        System.out.println("Not merged.");
                        // This branch never separates values that are already together; stage 4
                        // does that.
                        FeatureValueCluster clusterA = getAndRemoveFeatureCluster(valueA);
                        if (clusterA == null) {
                            clusterA = new FeatureValueCluster();
                        }
                        clusterA.addDifferenceEvidence(differenceEvidence,
                                valueA);
                        clusterA
                                .addDifferenceCounterEvidence(similarityEvidence);

                        assert (ASSERTIONS_OFF || clusterA
                                .getFeatureInteractions().size() > 0) : "zero length cluster: clusterA";

                        valueClusters.add(clusterA);

                        FeatureValueCluster clusterB = getAndRemoveFeatureCluster(valueB);
                        if (clusterB == null) {
                            clusterB = new FeatureValueCluster();
                        }
                        clusterB.addDifferenceEvidence(differenceEvidence,
                                valueB);
                        clusterB
                                .addDifferenceCounterEvidence(similarityEvidence);

                        assert (ASSERTIONS_OFF || clusterB
                                .getFeatureInteractions().size() > 0) : "zero length cluster: clusterB";

                        valueClusters.add(clusterB);
                    }
                }
            }
        });
    }

    /**
     * Analyzes all of the data in the matrices and splits FeatureValues that
     * have a ratio of differentness above the merge threshold. The difference
     * with this method is that it only splits FeatureValues that currently sit
     * together from the previous step. This is subtle but important.
     * 
     * @throws CorpusException
     */
    private void breakClusters() throws CorpusException {

        // Stage 4 pulls apart pairs at or above the threshold that ended up in one cluster through
        // other merges. A NaN percent compares false, so pairs without data are never split.
        calculated4 = true;

        timesObservedAsDifferent.visit(new MatrixVisitor() {

            public void visit(int i, int j) {
                if (i == j)
                    return; // can't compare with itself

                // Reads the ratio that stage 3 stored for this pair.
                final double percentDifferent = percentObservedDifferent.get(i,
                        j);

                System.out.print("SPLITTING: For nodes " + values[i] + " & "
                        + values[j] + ", percentDifferent = "
                        + FormatUtils.formatDouble2(percentDifferent) + "... ");

                if (percentDifferent >= expressionThreshold) {

                    System.out.println("Split.");

                    final FeatureValueInteraction valueA = featureInteraction.featureValueInteractions[i];
                    final FeatureValueInteraction valueB = featureInteraction.featureValueInteractions[j];

                    // grab any clusters that contain both feature values and
                    // yank out any FeatureValues that differ according to the
                    // evidence between them.
                    ArrayList<FeatureValueCluster> offendingClusters = getAndRemoveFeatureClusters(
                            valueA, valueB);
                    // Each cluster holding both values is replaced by two: the result of
                    // subtracting valueA and the result of subtracting valueB.
                    for (FeatureValueCluster offendingCluster : offendingClusters) {
                        FeatureValueCluster subtractedA = offendingCluster
                                .subtract(valueA);
                        FeatureValueCluster subtractedB = offendingCluster
                                .subtract(valueB);
                        assert (ASSERTIONS_OFF || subtractedA
                                .getFeatureInteractions().size() > 0) : "zero length cluster: subtractedA";
                        assert (ASSERTIONS_OFF || subtractedB
                                .getFeatureInteractions().size() > 0) : "zero length cluster: subtractedB";
                        valueClusters.add(subtractedA);
                        valueClusters.add(subtractedB);
                    }
                } else {
                    System.out.println("Not splittable.");
                }
            }
        });
    }

    private void findUnobservedValues() {

        calculated5 = true;

        unobservedValues.clear();
        // Reads the flags set in stage 2, so it lists values that never met another value within
        // one bucket, including values that were observed only alone.
        for (int i = 0; i < valuesObserved.length; i++) {
            if (valuesObserved[i] == false) {
                final FeatureValueInteraction value = featureInteraction.featureValueInteractions[i];
                unobservedValues.add(value);
            }
        }
    }

    /**
     * Find the FeatureValueCluster that knows about a FeatureValue. If one
     * exists, remove it from the value cluster list and return it. It will then
     * be re-added later after it has been modified.
     * 
     * @param value
     * @return Null if none foudn.
     */
    private FeatureValueCluster getAndRemoveFeatureCluster(
            FeatureValueInteraction value) {
        // Each value is expected in at most one cluster; with assertions on, a second match
        // throws.
        FeatureValueCluster found = null;
        for (FeatureValueCluster c : valueClusters) {
            if (c.contains(value)) {
                if (!ASSERTIONS_OFF && found != null)
                    throw new AssertionError(
                            "duplicate feature cluster encountered");
                found = c;
            }
        }
        // With no match, found is null, and HashSet.remove(null) then does nothing.
        valueClusters.remove(found);
        return found;
    }

    /**
     * Find all FeatureValueClusters that contain both FeatureValues in
     * question. If any exist, remove them from the value cluster list and
     * return them. They will then be re-added later after they have been
     * modified.
     * 
     * @param valueA
     * @param valueB
     */
    private ArrayList<FeatureValueCluster> getAndRemoveFeatureClusters(
            FeatureValueInteraction valueA, FeatureValueInteraction valueB) {
        // Unlike the single-value lookup, this may return several clusters, or an empty list.
        ArrayList<FeatureValueCluster> clusters = new ArrayList<FeatureValueCluster>();
        for (FeatureValueCluster c : valueClusters) {
            if (c.contains(valueA) && c.contains(valueB)) {
                clusters.add(c);
            }
        }
        valueClusters.removeAll(clusters);
        return clusters;
    }

    private void initializeUpperTriangularMatrices() {
        calculated1 = true;
        assert (ASSERTIONS_OFF || values.length > 0) : "no values for feature";
        // The array and matrices are recreated, discarding any evidence from an earlier run.
        valuesObserved = new boolean[values.length];
        timesObservedAsDifferent = new TriangularMatrixEvidenceCluster<FeatureMarking>(
                values.length);
        timesObservedAsSame = new TriangularMatrixEvidenceCluster<FeatureSimilarity>(
                values.length);
        // NaN marks pairs that have no computed ratio.
        percentObservedDifferent = new TriangularMatrixFloat(Float.NaN,
                values.length);
    }

    private void analyzeMorphemes() throws SegmenterException, CorpusException {

        // Stage 7 goes through each cluster's difference arcs and credits the words added on side
        // A and side B to the cluster when that side's value belongs to it. Words are keyed by
        // joining them with _, so identical added words share one NodeEvidence that gathers every
        // marking.
        calculated7 = true;

        // Inside calculate(7), this accessor may call calculate() again, which finds stages 1 to 5
        // done. It returns the live cluster set.
        for (FeatureValueCluster cluster : this.getObservedValueClusters()) {
            for (final ArcEvidenceCluster<FeatureMarking> arcEvidence : cluster
                    .getDifferenceEvidence()) {

                if (cluster.getFeatureInteractions().contains(
                        arcEvidence.getFeatureValueA())) {
                    String addedWordsString = StringUtils.untokenize(arcEvidence
                            .getAddedWordsA(), "_");
                    NodeEvidence nodeEvidence = cluster.getWords().get(
                            addedWordsString);

                    // add word evidence to cluster
                    if (nodeEvidence == null) {
                        // The first arc seen for a word string supplies that string's words,
                        // morphemes and sentence pair.
                        nodeEvidence = new NodeEvidence(arcEvidence
                                .getAddedWordsA(), arcEvidence
                                .getAddedMorphemesA(segmenter), arcEvidence
                                .getPairA());
                        cluster.getWords().put(addedWordsString, nodeEvidence);
                    }
                    nodeEvidence.addFeatureMarking(arcEvidence);
                }

                // Both sides can apply when both values are in this cluster.
                if (cluster.getFeatureInteractions().contains(
                        arcEvidence.getFeatureValueB())) {
                    String addedWordsString = StringUtils.untokenize(arcEvidence
                            .getAddedWordsB(), "_");
                    NodeEvidence nodeEvidence = cluster.getWords().get(
                            addedWordsString);

                    // add word evidence to cluster
                    if (nodeEvidence == null) {
                        nodeEvidence = new NodeEvidence(arcEvidence
                                .getAddedWordsB(), arcEvidence
                                .getAddedMorphemesB(segmenter), arcEvidence
                                .getPairB());
                        cluster.getWords().put(addedWordsString, nodeEvidence);
                    }
                    nodeEvidence.addFeatureMarking(arcEvidence);
                }
            }
        }
    }

    private void createEvidenceClusters() {
        // Stage 6 does nothing beyond setting its flag.
        calculated6 = true;
    }

    @SuppressWarnings("unused")
    private void clusterFeatureMarking(FeatureMarking marking) {
    }

    /**
     * @return All of the clustered FeatureValues that are observed in the data
     *         we have observed so far.
     * @throws CorpusException
     * @throws SegmenterException
     */
    public Collection<FeatureValueCluster> getObservedValueClusters()
            throws SegmenterException, CorpusException {

        // Returns the internal set itself, not a copy, so a caller that changes it changes the
        // graph's clusters.
        if (calculated == false) {
            calculate();
        }

        return valueClusters;
    }

    /**
     * @return All of the clustered FeatureValues and all of the unobserved
     *         FeatureValues.
     * @throws CorpusException
     * @throws SegmenterException
     */
    public Collection<FeatureValueCluster> getAllValueClusters()
            throws SegmenterException, CorpusException {

        if (calculated == false) {
            calculate();
        }

        // Builds a fresh list on each call: the observed clusters are shared with the graph, while
        // each unobserved value is wrapped in a new single-value cluster marked unobserved.
        ArrayList<FeatureValueCluster> list = new ArrayList<FeatureValueCluster>();
        list.addAll(valueClusters);

        for (FeatureValueInteraction interaction : unobservedValues) {
            FeatureValueCluster cluster = new FeatureValueCluster();
            cluster.setUnobserved(true);
            cluster.addInteraction(interaction);
            list.add(cluster);
        }

        return list;
    }

    /**
     * @return The feature that is graphed here.
     */
    public FeatureInteraction getFeatureInteraction() {
        return featureInteraction;
    }

    public ArrayList<SentencePair> getSentencesForFeatureValue(
            String featureValue) {
        throw new Error("unsupported");
    }

    /**
     * Drops computed state so the next calculate starts again from stage 1. The real observations
     * are kept, so the results can be rebuilt. Requires stage 1 to have run, since the matrices
     * are used here. unobservedValues is left as it is until stage 5 refills it.
     */
    public void releaseStrangleHoldOnMemory() {
        calculated = false;
        calculated1 = false;
        calculated2 = false;
        calculated3 = false;
        calculated4 = false;
        calculated5 = false;
        calculated6 = false;
        calculated7 = false;
        valuesObserved = null;
        timesObservedAsDifferent.clear();
        timesObservedAsSame.clear();
        percentObservedDifferent.clear();
        valueClusters.clear();
    }

    public StringTable getExpressionMatrixAsStringTable()
            throws CorpusException {
        // One extra row and column hold headers. For example, three values give a 4 by 4 table
        // whose first row is blank, (1), (2), (3).
        final String[][] rows = new String[values.length + 1][values.length + 1];

        rows[0][0] = "";
        for (int i = 1; i < rows[0].length; i++) {
            rows[0][i] = "(" + i + ")";
        }

        // Every data cell starts as --, and only cells the matrix visitor reaches are overwritten.
        for (int i = 1; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                if (j == 0) {
                    rows[i][0] = "(" + i + ") " + values[i - 1];
                } else {
                    rows[i][j] = "--";
                }
            }
        }

        // Requires stage 1. Matrix index i maps to row and column i + 1. Missing ratios print as
        // X, and the others are scaled to percent, so 0.75 is formatted from 75.
        percentObservedDifferent.visit(new MatrixVisitor() {

            public void visit(int i, int j) {
                if (i == j)
                    return;

                double perc = percentObservedDifferent.get(i, j);

                if (Double.isNaN(perc) || Double.isInfinite(perc)) {
                    rows[i + 1][j + 1] = "X";
                } else {
                    rows[i + 1][j + 1] = FormatUtils.formatDouble2(perc * 100);
                }
            }
        });

        StringTable table = new StringTable();
        for (int i = 0; i < rows.length; i++) {
            table.addRow(rows[i]);
        }

        return table;
    }

    public StringTable getExpressionSummary() throws SegmenterException,
            CorpusException {
        // Runs calculate() if needed. Each row counts the evidence clusters of each kind behind
        // one value cluster.
        Collection<FeatureValueCluster> clusters = getObservedValueClusters();

        StringTable table = new StringTable();
        table.addRow(new String[] { "Value Cluster", "Expression", "ForDiff",
                "ForSame", "NotDiff", "NotSame" });

        for (FeatureValueCluster cluster : clusters) {
            String diff = "" + cluster.getDifferenceEvidence().size();
            String same = "" + cluster.getSimilarityEvidence().size();
            String diffX = "" + cluster.getDifferenceCounterEvidence().size();
            String sameX = "" + cluster.getSimilarityCounterEvidence().size();

            StringBuilder featureValues = new StringBuilder();

            for (FeatureValueInteraction spec : cluster
                    .getFeatureInteractions()) {
                featureValues.append(spec.getName() + ", ");
            }
            // Drops the trailing comma and space; this relies on every cluster holding at least
            // one value, as stage 4 asserts.
            featureValues.delete(featureValues.length() - 2, featureValues
                    .length());

            // A single-value cluster means its value is marked apart from the others (full), while
            // several values in one cluster share their marking (joint).
            if (cluster.getFeatureInteractions().size() == 1) {
                table.addRow(new String[] { featureValues.toString(), "full",
                        diff, same, diffX, sameX });
            } else {
                table.addRow(new String[] { featureValues.toString(), "joint",
                        diff, same, diffX, sameX });
            }
        }

        for (FeatureValueInteraction value : unobservedValues) {
            table.addRow(new String[] { value.getName(), "unobserved", "0",
                    "0", "0", "0" });
        }

        return table;
    }

    @Override
    public String toString() {

        try {
            Collection<FeatureValueCluster> clusters = getObservedValueClusters();
            // A single cluster with nothing unobserved means every value was marked alike.
            if (clusters.size() == 1 && unobservedValues.size() == 0) {
                return featureInteraction.getName()
                        + " is completely unexpressed.\n";
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(featureInteraction.getName() + ":\n");

                for (FeatureValueCluster cluster : clusters) {
                    if (cluster.getFeatureInteractions().size() != 1) {

                        for (FeatureValueInteraction spec : cluster
                                .getFeatureInteractions()) {
                            builder.append(spec.getName() + ", ");
                        }

                        builder.append("are jointly expressed.");

                    } else {
                        // Takes the only member of the one-value cluster.
                        FeatureValueInteraction value = cluster
                                .getFeatureInteractions().toArray(
                                        new FeatureValueInteraction[1])[0];
                        String name = value.getName();

                        builder.append(name + " is fully expressed.");
                    }
                    builder.append("(" + cluster.getDifferenceEvidence().size()
                            + " support difference, "
                            + cluster.getSimilarityEvidence().size()
                            + " support similar, "
                            + cluster.getDifferenceCounterEvidence().size()
                            + " not different, "
                            + cluster.getSimilarityCounterEvidence().size()
                            + " not similar)\n");
                }

                for (FeatureValueInteraction value : unobservedValues) {
                    builder.append(value.getName() + " is unobserved.\n");
                }

                return builder.toString();

            }
        } catch (SegmenterException e) {
            // toString cannot throw checked exceptions, so calculation failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        } catch (CorpusException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * One bucket of observations sharing a packed key, grouped by crossed-value index in a sorted
     * map.
     */
    private static class CompatibleObservations {
        private final Int2ObjectRBTreeMap<ArrayList<Observation>> observations = new Int2ObjectRBTreeMap<ArrayList<Observation>>();
        /**
         * Shared empty list returned for indices that have no observations; callers must only read
         * it.
         */
        private static final ArrayList<Observation> EMPTY_LIST = new ArrayList<Observation>(
                0);

        /*
         * Packs three integer values into one 64-bit key: lexCluster is
         * shifted to bit 40 (24 bits), minPair to bit 14 (26 bits), and
         * featureContext occupies the low 14 bits.
         */
        public static long makeKey(int lexCluster, int minPair,
                int featureContext) {
            if (DebugUtils.isAssertEnabled()) {
                // Each field's width must fit its slot so that the three fields never overlap in
                // the key.
                int lexSize = width(lexCluster);
                int mpSize = width(minPair);
                int fcSize = width(featureContext);
                assert (lexSize <= 24) : "lexCluster overflow";
                assert (mpSize <= 26) : "mpSize overflow";
                assert (fcSize <= 14) : "fsSize overflow";
            }

            // Worked example: lexCluster 1, minPair 1 and featureContext 3 give (1 << 40) | (1 <<
            // 14) | 3 = 1099511644163. Each int is widened to long before shifting, so the shift
            // by 40 is not cut down to a 32-bit shift.
            return ((long) lexCluster << 40) | ((long) minPair << 14)
                    | featureContext;
        }

        public void addObservation(int nValueIndex, SentencePair sentence,
                MinimalPairMapping minPairMapping) {
            ArrayList<Observation> list = observations.get(nValueIndex);
            if (list == null) {
                // Creates the list for an index on its first observation.
                list = new ArrayList<Observation>(SMALL_SIZE);
                observations.put(nValueIndex, list);
            }
            list.add(new Observation(sentence, minPairMapping));
        }

        public ArrayList<Observation> getObservations(int nValueIndex) {
            ArrayList<Observation> result = observations.get(nValueIndex);
            if (result != null) {
                return result;
            } else {
                return EMPTY_LIST;
            }
        }
    }

    /**
     * Pairs a sentence with the minimal-pair mapping it arrived with; stage 2 passes both
     * observations' mappings to each FeatureMarking.
     */
    private static class Observation {
        public SentencePair sent;
        public MinimalPairMapping mapping;

        public Observation(SentencePair sent,
                MinimalPairMapping mapping) {
            super();
            this.sent = sent;
            this.mapping = mapping;
        }
    }
}// class
