/*
 * Compares the target-side translations of two sentence pairs that differ in one feature value,
 * and finds which target words were added and which were reordered between them. The constructor
 * needs the static init() to have run first, because the four static flags it sets decide which
 * added words count as markings. Each query method first runs calculate(), which fills a
 * per-instance Cache: token sets give the raw additions, findMarkedOn projects source structure
 * onto target positions to filter them, and a parallel walk finds reorderings. Added words and
 * morphemes are built lazily from those arrays and stay cached until clearCache().
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.morphology.Paradigm;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueInteraction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.MinimalPairMapping;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.LatexUtils;
import info.jonclark.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FeatureMarking extends ArcEvidence {

	// regular stuff
	private final SentencePair pairA;
	private final SentencePair pairB;
	private final FeatureValueInteraction featureValueA;
	private final FeatureValueInteraction featureValueB;
	/**
	 * Its wildcard feature-structure nodes are the starting points that findMarkedOn projects into
	 * the target sentence of pair A; minPairB does the same for pair B.
	 */
	private final MinimalPairMapping minPairA;
	private final MinimalPairMapping minPairB;

	/**
	 * These four flags are static, so every instance reads the values from the most recent init()
	 * call. Each flag lets added words on one kind of projected position survive filtering in
	 * findMarkedOn.
	 */
	private static boolean allowMarkingsOnMe = false;
	private static boolean allowMarkingsOnMyDependends = false;
	private static boolean allowMarkingsOnMyGovernor = false;
	private static boolean allowMarkingsOnOthers = false;

	// the static init() method MUST be called before any instance is created
	private static boolean initDone = false;

	public static void init(boolean allowMarkingsOnMe, boolean allowMarkingsOnMyDependends,
			boolean allowMarkingsOnMyGovernor, boolean allowMarkingsOnOthers) {
		FeatureMarking.allowMarkingsOnMe = allowMarkingsOnMe;
		FeatureMarking.allowMarkingsOnMyDependends = allowMarkingsOnMyDependends;
		FeatureMarking.allowMarkingsOnMyGovernor = allowMarkingsOnMyGovernor;
		FeatureMarking.allowMarkingsOnOthers = allowMarkingsOnOthers;
		initDone = true;
	}

	// cache stuff
	private static final List<Paradigm> EMPTY_LIST = new ArrayList<Paradigm>(0);
	/**
	 * The value -1 means the hash has not been computed yet; hashCode() fills it on first use.
	 */
	int hashCode = -1;
	private Cache cache;

	/**
	 * Each boolean array is indexed by 0-based target token position and sized to that side's
	 * target token count, so A and B arrays can differ in length. The sets stay null until the
	 * matching lazy initializer runs.
	 */
	private static class Cache {
		// list of what words were added/removed
		private boolean[] additionsA, additionsB;

		// list of what words were in a reverse order
		private boolean[] reorderingsA, reorderingsB;

		// list of words marked on me and where
		private boolean[] meA, meB;
		// list of words marked on my dependent and where
		private boolean[] depA, depB;
		// list of words marked on my governor and where
		private boolean[] govA, govB;

		// the words themselves
		private TreeSet<String> addedWordsA, addedWordsB;
		// morphology
		private TreeSet<ObservedMorpheme> addedMorphemesA, addedMorphemesB;
		
		// reorderings
		private TreeSet<String> reorderedWords;
	}

	public FeatureMarking(SentencePair pairA, SentencePair pairB, FeatureValueInteraction featureValueA,
			FeatureValueInteraction featureValueB, MinimalPairMapping minPairA, MinimalPairMapping minPairB) {
		// Refuses to build an instance until init() has run, so the marking flags are never left
		// at their defaults without being chosen.
		if (!initDone) {
			throw new RuntimeException("You must first call the static " + "init() method before using this class.");
		}

		this.pairA = pairA;
		this.pairB = pairB;
		this.featureValueA = featureValueA;
		this.featureValueB = featureValueB;
		this.minPairA = minPairA;
		this.minPairB = minPairB;
		analyze();
	}

	private void analyze() {
	}

	@Override
	public SentencePair getPairA() {
		return pairA;
	}

	@Override
	public SentencePair getPairB() {
		return pairB;
	}

	@Override
	public FeatureValueInteraction getFeatureValueA() {
		return featureValueA;
	}

	@Override
	public FeatureValueInteraction getFeatureValueB() {
		return featureValueB;
	}

	private static void mapSourceToTargetIndices(SentencePair sent, int sourceIndex, boolean[] targetArray)
			throws CorpusException {
		// The alignment uses 1-based positions on both sides, so the 0-based source index is
		// shifted up before the lookup and each target index is shifted down before use. For
		// example, source 0 queries position 1, and an aligned target 3 sets targetArray[2].
		int[] targetIndices = sent.getNormalizedAlignment().getTargetIndices(1 + sourceIndex);
		for (int targetIndex : targetIndices) {
			targetIndex--;
			targetArray[targetIndex] = true;
			String sourceWord = sent.getNormalizedSourceTokens()[sourceIndex];
			String targetWord = sent.getNormalizedTargetTokens()[targetIndex];

			System.out.println("FEATURE MARKING PROJECTION: sent #" + sent.getId() + " " + sourceWord + " --> "
					+ targetWord);
		}
	}

	/**
	 * @return the 0-based source position of the lexical head of a 0-based c-node index of the
	 *         phi-plus mapping: the first terminal under the end of its head chain
	 */
	private static int getHeadSourceIndex(SentencePair sent, int cNodeIndex) {
		// The c-node index is converted to 1-based for the mapping, and the returned head is
		// converted back to 0-based to index the node list. The first terminal's 1-based index is
		// then made 0-based, so cNodeIndex 0 asks about c-node 1.
		int headIndex = sent.getPhiPlusMapping().getUltimateHead(1 + cNodeIndex);
		TreeNode head = sent.getSourceConstituentStructure().getAllNodes().get(headIndex - 1);
		return head.getTerminalIndices().get(0) - 1;
	}

	private static void findMarkedOn(SentencePair sent, MinimalPairMapping mapping, boolean[] additions, boolean[] me,
			boolean[] dep, boolean[] gov) throws CorpusException {
		// In order to count as a projection, only the shared terminal node
		// must be marked, not the lhs. This is because there is a feature
		// value
		// added to the target nodes on a specific LHS. But anything under
		// it
		// would be able to match that feature value.

		for (int wildcardNodeAbsoluteTreeIndex : mapping.wildcardFeatureStructure.getWildcardNodes()) {
			// Each wildcard index is resolved in this sentence's own feature structure, and its
			// parent's labeling index is the terminal used for phi inverse.
			TreeNode wildcardNode = sent.getFeatureStructure().getByAbsoluteTreeIndex(wildcardNodeAbsoluteTreeIndex);
			TreeNode contextNode = wildcardNode.getParentNode();
			int wildcardTerminalNodeIndex = contextNode.getTreeLabelingIndex();
			assert wildcardTerminalNodeIndex != -1 : "Not a labeled node";

			// mark the actual position pointed to by this array
			for (int meSourceIndex : sent.getPhiPlusMapping().getPhiInverse(wildcardTerminalNodeIndex)) {
				assert meSourceIndex != -1 : "phi inverse returned -1";
				// C-node indices equal to 999 are skipped, so nothing is projected for them.
				if (meSourceIndex == 999) {
					continue;
				}
				System.out.println("FEATURE MARKING ME: " + Arrays.toString(mapping.featureNames) + ":");
				// Projects the head word of the marked c-node onto target positions in me.
				mapSourceToTargetIndices(sent, getHeadSourceIndex(sent, meSourceIndex), me);

				System.out.println("FEATURE MARKING GOV: " + Arrays.toString(mapping.featureNames) + ":");
				// The immediate head is asked for with a 1-based index and returned as 1-based, so
				// the subtraction gives the 0-based c-node index of the governor.
				int govSourceIndex = sent.getPhiPlusMapping().getImmediateHead(1 + meSourceIndex) - 1;
				mapSourceToTargetIndices(sent, getHeadSourceIndex(sent, govSourceIndex), gov);

				System.out.println("FEATURE MARKING DEP: " + Arrays.toString(mapping.featureNames) + ":");
				// Each immediate dependent is used as a 0-based c-node index, and its head word is
				// projected into dep.
				for (int depSourceIndex : sent.getPhiPlusMapping().getImmediateDependents(meSourceIndex)) {
					mapSourceToTargetIndices(sent, getHeadSourceIndex(sent, depSourceIndex), dep);
				}
			}
		}

		// Filtering runs after all projections so an added word is judged against every marked
		// position. An addition survives if it lies on an allowed me, dep or gov position, or if
		// allowMarkingsOnOthers is set, which keeps every addition. For example, with only
		// allowMarkingsOnMe set, an addition at 2 with me[2] false is cleared.
		for (int i = 0; i < additions.length; i++) {
			if (additions[i]) {
				if ((me[i] && allowMarkingsOnMe) || (dep[i] && allowMarkingsOnMyDependends)
						|| gov[i] && allowMarkingsOnMyGovernor) {
					// do nothing... already set to true
				} else if (allowMarkingsOnOthers) {
					// do nothing... already set to true
				} else {
					// do not consider it a marking
					additions[i] = false;
				}
			}
		}
	}

	/**
	 * Runs at most once per cache. Later calls return at once until clearCache() sets the cache
	 * back to null.
	 */
	private void calculate() throws CorpusException {
		if (cache != null) {
			return;
		}

		cache = new Cache();

		String[] arrTargetA = pairA.getNormalizedTargetTokens();
		String[] arrTargetB = pairB.getNormalizedTargetTokens();

		cache.additionsA = new boolean[arrTargetA.length];
		cache.additionsB = new boolean[arrTargetB.length];

		cache.reorderingsA = new boolean[arrTargetA.length];
		cache.reorderingsB = new boolean[arrTargetB.length];

		cache.meA = new boolean[arrTargetA.length];
		cache.meB = new boolean[arrTargetB.length];

		cache.depA = new boolean[arrTargetA.length];
		cache.depB = new boolean[arrTargetB.length];

		cache.govA = new boolean[arrTargetA.length];
		cache.govB = new boolean[arrTargetB.length];

		// Token sets allow membership checks by string, so a token counts as added only if its
		// spelling appears nowhere on the other side, wherever it sits.
		TreeSet<String> hsTargetA = new TreeSet<String>();
		TreeSet<String> hsTargetB = new TreeSet<String>();

		for (String token : arrTargetA) {
			hsTargetA.add(token);
		}

		for (String token : arrTargetB) {
			hsTargetB.add(token);
		}

		// For example, A = [la, casa, roja] and B = [el, casa, roja] give additionsA[0] and
		// additionsB[0] as true, and every other position false.
		for (int i = 0; i < arrTargetA.length; i++) {
			if (!hsTargetB.contains(arrTargetA[i])) {
				cache.additionsA[i] = true;
			}
		}

		for (int i = 0; i < arrTargetB.length; i++) {
			if (!hsTargetA.contains(arrTargetB[i])) {
				cache.additionsB[i] = true;
			}
		}

		// do alignment projection to map markings on shared structure from
		// source to target sentences
		findMarkedOn(pairA, minPairA, cache.additionsA, cache.meA, cache.depA, cache.govA);
		findMarkedOn(pairB, minPairB, cache.additionsB, cache.meB, cache.depB, cache.govB);

		// Reorderings are looked for only when both targets have the same token count. Otherwise
		// every reordering flag stays false.
		if (arrTargetA.length == arrTargetB.length) {
			int i = 0;
			int j = 0;
			// Two cursors step through the sides and skip each side's additions independently, so
			// the tokens that remain are compared in order. For example, A = [x, y, z] and B = [y,
			// x, z] mark x and y on both sides, while z matches. The loop stops when either side
			// runs out.
			while (i < arrTargetA.length && j < arrTargetB.length) {
				if (cache.additionsA[i]) {
					// skip
					i++;
					continue;
				}
				if (cache.additionsB[j]) {
					// skip
					j++;
					continue;
				}

				if (!arrTargetA[i].equals(arrTargetB[j])) {
					// mark as switched
					cache.reorderingsA[i] = true;
					cache.reorderingsB[j] = true;
				}
				i++;
				j++;
			}
		}

	}

	@Override
	public TreeSet<String> getReorderedWords() throws CorpusException {
		calculate();

		// Built once per cache from the reordering flags of both sides. A word reordered on both
		// sides appears only once, because the set removes duplicates.
		if (cache.reorderedWords == null) {
			cache.reorderedWords = new TreeSet<String>();
			String[] arrTargetA = pairA.getNormalizedTargetTokens();
			String[] arrTargetB = pairB.getNormalizedTargetTokens();

			for (int i = 0; i < cache.reorderingsA.length; i++) {
				if (cache.reorderingsA[i]) {
					cache.reorderedWords.add(arrTargetA[i]);
				}
			}
			for (int i = 0; i < cache.reorderingsB.length; i++) {
				if (cache.reorderingsB[i]) {
					cache.reorderedWords.add(arrTargetB[i]);
				}
			}
		}

		return cache.reorderedWords;
	}

	/**
	 * Needs calculate() to have run, because it reads the cached flag arrays. The reordering
	 * arrays are used only for their lengths, which equal the addition array lengths.
	 */
	private void initAddedWords() {
		if (cache.addedWordsA != null) {
			// these have already been initialized
			return;
		}

		cache.addedWordsA = new TreeSet<String>();
		cache.addedWordsB = new TreeSet<String>();

		String[] arrTargetA = pairA.getNormalizedTargetTokens();
		String[] arrTargetB = pairB.getNormalizedTargetTokens();

		for (int i = 0; i < cache.reorderingsA.length; i++) {
			if (cache.additionsA[i]) {
				cache.addedWordsA.add(arrTargetA[i]);
			}
		}
		for (int i = 0; i < cache.reorderingsB.length; i++) {
			if (cache.additionsB[i]) {
				cache.addedWordsB.add(arrTargetB[i]);
			}
		}
	}

	private static void generateMorphemeListWithoutSegmenting(Set<ObservedMorpheme> morphemes, SentencePair pair,
			boolean[] additions, boolean[] me, boolean[] dep, boolean[] gov) {
		// get all the words that were added and add them as morphemes with
		// no real morphology
		for (int i = 0; i < additions.length; i++) {
			if (additions[i]) {
				String word = pair.getNormalizedTargetTokens()[i];
				// Without a segmenter, each added word becomes one morpheme whose segmentation is
				// the word itself, with no paradigms.
				morphemes.add(new ObservedMorpheme(EMPTY_LIST, word, new String[] { word }, me[i], dep[i], gov[i]));
			}
		}
	}

	private static void generateSegmentedMorphemes(Segmenter segmenter, Set<ObservedMorpheme> morphemes,
			SentencePair pair, boolean[] additions, boolean[] me, boolean[] dep, boolean[] gov)
			throws SegmenterException {

		// get all the words that were added and then get their paradigms
		// and try to segment them into morphemes
		for (int i = 0; i < additions.length; i++) {
			if (additions[i]) {
				String word = pair.getNormalizedTargetTokens()[i];
				List<Paradigm> paradigms = segmenter.getParadigms(word);

				// Each segment of the added word becomes its own morpheme. All segments share the
				// word's paradigms, its full segmentation, and the me, dep and gov flags of its
				// position.
				String[] segmentedWord = segmenter.getCombinedSegmentation(word);

				for (String strMorpheme : segmentedWord) {
					ObservedMorpheme addedMorpheme = new ObservedMorpheme(paradigms, strMorpheme, segmentedWord,
							me[i], dep[i], gov[i]);
					morphemes.add(addedMorpheme);
				}
			}
		}
	}

	/**
	 * The segmenter passed on the first call decides both morpheme sets. Later calls return the
	 * cached sets whatever segmenter they pass, until clearCache().
	 */
	private void initAddedMorphemes(Segmenter segmenter) throws SegmenterException {
		if (cache.addedMorphemesA != null) {
			// these have already been initialized
			return;
		}

		cache.addedMorphemesA = new TreeSet<ObservedMorpheme>();
		cache.addedMorphemesB = new TreeSet<ObservedMorpheme>();

		if (segmenter != null) {
			// use morphological segmentation
			generateSegmentedMorphemes(segmenter, cache.addedMorphemesA, pairA, cache.additionsA, cache.meA,
					cache.depA, cache.govA);
			generateSegmentedMorphemes(segmenter, cache.addedMorphemesB, pairB, cache.additionsB, cache.meB,
					cache.depB, cache.govB);

			// Remove morphemes that are identical across both sides
			ArrayList<ObservedMorpheme> intersection = new ArrayList<ObservedMorpheme>();
			for (ObservedMorpheme morph : cache.addedMorphemesA) {
				if (cache.addedMorphemesB.contains(morph)) {
					intersection.add(morph);
				}
			}
			cache.addedMorphemesA.removeAll(intersection);
			cache.addedMorphemesB.removeAll(intersection);

			String[] arrTargetA = pairA.getNormalizedTargetTokens();
			String[] arrTargetB = pairB.getNormalizedTargetTokens();

			// Adds to the added-word sets, so initAddedWords must already have created them. The
			// morpheme getters call it first for this reason.
			for (int i = 0; i < cache.reorderingsA.length; i++) {
				if (cache.additionsA[i]) {
					cache.addedWordsA.add(arrTargetA[i]);
				}
			}
			for (int i = 0; i < cache.reorderingsB.length; i++) {
				if (cache.additionsB[i]) {
					cache.addedWordsB.add(arrTargetB[i]);
				}
			}

		} else {
			// don't use morphological segmentation but just put the whole
			// word as one morpheme
			generateMorphemeListWithoutSegmenting(cache.addedMorphemesA, pairA, cache.additionsA, cache.meA,
					cache.depA, cache.govA);
			generateMorphemeListWithoutSegmenting(cache.addedMorphemesB, pairB, cache.additionsB, cache.meB,
					cache.depB, cache.govB);
		}
	}

	@Override
	public TreeSet<String> getAddedWordsA() throws CorpusException {
		calculate();
		initAddedWords();
		// Returns the cached set itself, so a caller's changes to it stay until clearCache().
		return cache.addedWordsA;
	}

	@Override
	public TreeSet<String> getAddedWordsB() throws CorpusException {
		calculate();
		initAddedWords();
		return cache.addedWordsB;
	}

	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesA(Segmenter segmenter) throws SegmenterException,
			CorpusException {
		calculate();
		initAddedWords();
		// initAddedWords must run before initAddedMorphemes, because the segmenting branch adds to
		// the added-word sets.
		initAddedMorphemes(segmenter);
		return cache.addedMorphemesA;
	}

	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesB(Segmenter segmenter) throws SegmenterException,
			CorpusException {
		calculate();
		initAddedWords();
		initAddedMorphemes(segmenter);
		return cache.addedMorphemesB;
	}

	@Override
	public int hashCode() {
		// The key joins both pairs' line values and both feature value names. It is computed once
		// and then reused.
		if (hashCode == -1) {
			String str = String.valueOf(pairA.getMyLine()) + String.valueOf(pairB.getMyLine())
					+ String.valueOf(featureValueA.getName()) + String.valueOf(featureValueB.getName());
			hashCode = str.hashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the pairs and feature values by reference rather than by value, and accepts any
		// ArcEvidence implementation as the other object.
		if (obj instanceof ArcEvidence) {
			ArcEvidence other = (ArcEvidence) obj;

			// sufficient for unique identification
			return (pairA == other.getPairA() && pairB == other.getPairB()
					&& featureValueA == other.getFeatureValueA() && featureValueB == other.getFeatureValueB());

		} else {
			return false;
		}
	}

	@Override
	public String toLatexString() throws CorpusException {
		calculate();

		String[] arrTargetA = pairA.getNormalizedTargetTokens();
		String[] arrTargetB = pairB.getNormalizedTargetTokens();

		// The two extra columns hold the feature value label and the source sentence with its id.
		// For example, targets of 3 and 5 tokens give 7 columns.
		int nColumns = Math.max(arrTargetA.length, arrTargetB.length) + 2;

		StringBuilder builder = new StringBuilder();

		builder.append("\\begin{tabular}{" + StringUtils.duplicateCharacter('c', nColumns) + "}\n");
		builder.append(featureValueA.getName() + ": & ");

		// An added word is printed in bold and a reordered word in italics. When a word is both,
		// the added style is used.
		for (int i = 0; i < arrTargetA.length; i++) {
			if (cache.additionsA[i]) {
				builder.append("\\textbf{" + clean(arrTargetA[i]) + "}");
			} else if (cache.reorderingsA[i]) {
				builder.append("\\emph{" + clean(arrTargetA[i]) + "}");
			} else {
				builder.append(clean(arrTargetA[i]));
			}

			builder.append(" & ");
		}
		// Pads the shorter row with empty cells so both rows have nColumns cells. In the 3-and-5
		// example, the A row gets two extra separators.
		for (int i = arrTargetA.length; i < nColumns - 2; i++) {
			builder.append(" & ");
		}
		builder.append("(" + pairA.getDisplaySourceSentence() + ") sentnum: " + pairA.getId() + " \\\\ \n");

		builder.append(featureValueB.getName() + ": & ");

		for (int i = 0; i < arrTargetB.length; i++) {
			if (cache.additionsB[i]) {
				builder.append("\\textbf{" + clean(arrTargetB[i]) + "}");
			} else if (cache.reorderingsB[i]) {
				builder.append("\\emph{" + clean(arrTargetB[i]) + "}");
			} else {
				builder.append(clean(arrTargetB[i]));
			}

			builder.append(" & ");
		}
		for (int i = arrTargetB.length; i < nColumns - 2; i++) {
			builder.append(" & ");
		}
		builder.append("(" + pairB.getDisplaySourceSentence() + ") sentnum: " + pairB.getId() + " \\\\ \n");

		builder.append("\\hline");
		builder.append("\\end{tabular}\n");
		return builder.toString();
	}

	private static String clean(String s) {
		// Each token is passed through the LaTeX helper before it goes into the table, so
		// characters that would break the LaTeX markup are handled first.
		return LatexUtils.replaceLatexKillers(s);
	}

	public void clearCache() {
		// Drops all cached results, so the next query recomputes everything from the pairs, the
		// mappings and the current static flags.
		cache = null;
	}

	@Override
	public String toString() {
		return featureValueA.getName() + ": " + pairA.toString() + " is different than " + featureValueB.getName()
				+ ": " + pairB.toString();
	}
}
