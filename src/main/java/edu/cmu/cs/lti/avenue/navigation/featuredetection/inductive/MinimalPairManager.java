/*
 * Enumerates every combination of nInteractions distinct features in a feature structure. Each
 * combination becomes a MinimalPairMapping holding the features and values, a SmartTreeDelta built
 * from their tree indices, a feature context and an id. createWildcardNodes recurses one level per
 * chosen feature and backtracks its shared arrays and locks. Ids come from a counter kept across
 * calls.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTreeDelta;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MinimalPairManager {

	private int id = 0;
	/**
	 * An id is stored for a delta only when useSentenceInLaterDeltas is true at that time, so
	 * equal deltas from later calls share that id.
	 */
	private final Object2IntOpenHashMap<SmartTreeDelta> globalMinPairs = new Object2IntOpenHashMap<SmartTreeDelta>();
	private final HashSet<String> excludedFeatures;
	private final HashSet<String> includedFeatures;
	private final FeatureStructureManager fsMan;
	private final boolean useExactMinimalPairs;

	public MinimalPairManager(HashSet<String> includedFeatures, HashSet<String> excludedFeatures,
	    FeatureStructureManager fsMan, boolean useExactMinimalPairs) {
		this.excludedFeatures = excludedFeatures;
		this.includedFeatures = includedFeatures;
		this.fsMan = fsMan;
		this.useExactMinimalPairs = useExactMinimalPairs;
	}

	public ArrayList<MinimalPairMapping> mapToMinimalPairs(SmartTree featureStructure, int nInteractions,
	    boolean useSentenceInLaterDeltas) throws CorpusException {
		ArrayList<MinimalPairMapping> minPairs = new ArrayList<MinimalPairMapping>();

		// Slot d holds the choice made at recursion depth d; the arrays are reused for every
		// combination.
		String[] wildcardFeatures = new String[nInteractions];
		String[] wildcardValues = new String[nInteractions];
		int[] wildcardIndices = new int[nInteractions];

		HashSet<String> featureLocks = new HashSet<String>();

		createWildcardNodes(featureStructure, minPairs, featureLocks, wildcardFeatures, wildcardValues, wildcardIndices, 0,
		    0, useSentenceInLaterDeltas);

		featureStructure.clearCache();

		return minPairs;
	}

	/**
	 * Picks nodes in increasing index order, recursing from i+1, so each set is produced once.
	 * With eligible nodes A, B and C and nInteractions 2, the output is (A,B), (A,C), (B,C).
	 */
	private void createWildcardNodes(SmartTree featureStructure, ArrayList<MinimalPairMapping> minPairs,
	    HashSet<String> featureLocks, String[] wildcardFeatures, String[] wildcardValues, int[] wildcardIndices,
	    int firstNode, int nDepth, boolean useSentenceInLaterDeltas) throws CorpusException {

		featureStructure.sort();

		List<TreeNode> allNodes = featureStructure.getAllNodes();
		for (int i = firstNode; i < allNodes.size(); i++) {
			TreeNode node = allNodes.get(i);

			ArrayList<String> values = node.getValues();
			// From its use below, value 0 is the feature name and value 1 its value.
			if (values.size() != 2) {
				// TODO: Determine whether or not to exclude features with more than one value.
				continue;
			}

			wildcardFeatures[nDepth] = values.get(0);
			// An empty includedFeatures admits every feature. featureLocks stops one feature name
			// from filling two slots, even at different nodes.
			if ((includedFeatures.isEmpty() || includedFeatures.contains(wildcardFeatures[nDepth]))
			    && !excludedFeatures.contains(wildcardFeatures[nDepth])
			    && !featureLocks.contains(wildcardFeatures[nDepth])) {
				wildcardValues[nDepth] = values.get(1);
				
				// get index in feature structure tree. Note that some features may have mulitple values.
				final int treeIndex = node.getAbsoluteTreeIndex();
				wildcardIndices[nDepth] = treeIndex;
				
				featureLocks.add(wildcardFeatures[nDepth]);
				if (nDepth < wildcardFeatures.length - 1) {
					createWildcardNodes(featureStructure, minPairs, featureLocks, wildcardFeatures, wildcardValues, wildcardIndices, i+1, nDepth + 1, useSentenceInLaterDeltas);
				} else {
					SmartTreeDelta wildcardFeatureStructure = new SmartTreeDelta(featureStructure, wildcardIndices, useExactMinimalPairs);
					
					// Copied because later combinations overwrite the shared arrays.
					String[] wildcardFeaturesCopy = new String[wildcardFeatures.length];
					String[] wildcardValuesCopy = new String[wildcardValues.length];
					System.arraycopy(wildcardFeatures, 0, wildcardFeaturesCopy, 0, wildcardFeatures.length);
					System.arraycopy(wildcardValues, 0, wildcardValuesCopy, 0, wildcardValues.length);
					
					// An equal delta recorded earlier reuses its id; otherwise the counter
					// advances even when nothing is recorded.
					Integer minPairId = globalMinPairs.get(wildcardFeatureStructure);
					if (minPairId == null) {
						minPairId = id;
						if (useSentenceInLaterDeltas) {
							globalMinPairs.put(wildcardFeatureStructure, id);
						}
						id++;
					}
					
					// The context comes from the node chosen last, at the deepest level.
					FeatureContext featureContext = getFeatureContext(node);
					
					assert (minPairs != null) : "null minPairs list";
					assert (minPairId != null) : "null minPairId";
					assert (wildcardFeaturesCopy != null) : "null wildcardFeaturesCopy";
					assert (wildcardValuesCopy != null) : "null wildcardValuesCopy";
					assert (featureContext != null) : "null featureContext";

					minPairs.add(new MinimalPairMapping(minPairId, wildcardFeaturesCopy, wildcardValuesCopy, wildcardFeatureStructure, featureContext));
				}
				
				// Undoing this choice lets the next node at this depth start from the caller's
				// state.
				wildcardIndices[nDepth] = -1;
				featureLocks.remove(wildcardFeatures[nDepth]);
			}
		}
	}

	/**
	 * The root and its children map to ROOT. Clause features use the grandparent's first value as
	 * context. Other features join it as "outer/inner" with the great-grandparent's first value,
	 * or with ROOT's name when that node has no values.
	 */
	private FeatureContext getFeatureContext(TreeNode node) throws CorpusException {
		if (node.getParentNode() == null) {
			return FeatureContext.ROOT;
		}
		final String strFeature = node.getValues().get(0);
		int depth;
		if (fsMan.isClauseFeature(strFeature)) {
			// depth of context would be 1
			depth = 1;
		} else {
			// depth of context will be 2
			depth = 2;
		}

		final TreeNode parent1 = node.getParentNode();
		if (parent1.getParentNode() == null) {
			return FeatureContext.ROOT;
		}

		final String strContext1 = parent1.getParentNode().getValues().get(0);

		if (depth == 1) {
			return fsMan.getFeatureContextFor(strContext1);
		} else {
			final TreeNode parent2 = parent1.getParentNode().getParentNode();
			if (parent2.getValues().size() == 0) {
				return fsMan.getFeatureContextFor(FeatureContext.ROOT.name + "/" + strContext1);
			}
			final String strContext2 = parent2.getValues().get(0);
			return fsMan.getFeatureContextFor(strContext2 + "/" + strContext1);
		}
	}
}
