package edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A trie over mask longs, from the highest array index down to index 0. Groups are stored at
 * terminal nodes, keyed by compositeMask[0].
 */
public class FeatureGroupSet<T> {

	private class FeatureGroupNode {
		public final boolean isTerminal;
		public final long maskBits;
		public final int arrayIndex;
		public final HashMap<Long, FeatureGroupSet<T>.FeatureGroupNode> nonTerminals;
		public final HashMap<Long, FeatureGroup<T>> terminals;

		/**
		 * A node at arrayIndex k carries the group long at index k as maskBits. Only arrayIndex 1
		 * is terminal, and its map is keyed by the long at index 0.
		 */
		public FeatureGroupNode(int arrayIndex, long maskBits) {
			this.isTerminal = (arrayIndex == 1);
			this.maskBits = maskBits;
			this.arrayIndex = arrayIndex;

			if(isTerminal) {
				this.terminals = new HashMap<Long, FeatureGroup<T>>();
				this.nonTerminals = null;
			}
			else {
				this.nonTerminals = new HashMap<Long, FeatureGroupSet<T>.FeatureGroupNode>();
				this.terminals = null;
			}
		}

		public <X> boolean containsSubsetOf(FeatureGroup<X> superset) {
			if(this.arrayIndex < superset.compositeMask.length) {
				if((superset.compositeMask[arrayIndex] & maskBits) == maskBits) {
					return true;
				}
				else {
					return false;
				}
			}
			else {
				// This part of the set doesn't exist in the superset, so
				// it's only a subset if it's also empty
				if(maskBits == 0) {
					return true;
				}
				else {
					return false;
				}
			}
		}

	}

	private FeatureGroupNode root = new FeatureGroupNode(1, 0L);

	/**
	 * Adds the given FeatureGroup into the FeatureGroupSet, creating a node for
	 * it if necessary.
	 * 
	 * @param group
	 */
	public void add(FeatureGroup<T> group) {
		// Raises the root until it covers every long of the group. The old root hangs under key 0,
		// which is correct because groups added earlier are shorter and therefore zero in the new
		// higher long.
		while(group.compositeMask.length > root.arrayIndex) {
			FeatureGroupNode oldRoot = root;
			this.root = new FeatureGroupNode(root.arrayIndex + 1, 0L);
			root.nonTerminals.put(oldRoot.maskBits, oldRoot);
		}

		addToExisting(group, root);
	}

	private void addToExisting(FeatureGroup<T> group, FeatureGroupNode parentNode) {
		if(parentNode.isTerminal) {
			assert parentNode.arrayIndex == 1;
			assert group.compositeMask.length >= parentNode.arrayIndex - 1;

			// A group whose masks match a stored one replaces it, so equal groups are kept once
			// and the later value wins.
			parentNode.terminals.put(group.compositeMask[0], group);
		}
		else {
			// differentiate between a node that has reached the end of a
			// composite mask array and one that's just been missing
			long childMask;
			// A shorter group is treated as zero in its higher longs, matching how the root grows.
			if(parentNode.arrayIndex - 1 >= group.compositeMask.length) {
				// Reached end of array
				childMask = 0;
			}
			else {
				childMask = group.compositeMask[parentNode.arrayIndex - 1];
			}

			FeatureGroupNode childNode = parentNode.nonTerminals.get(childMask);
			if(childNode == null) {
				childNode = new FeatureGroupNode(parentNode.arrayIndex - 1, childMask);
				parentNode.nonTerminals.put(childMask, childNode);
			}

			addToExisting(group, childNode);
		}
	}

	/**
	 * Returns a subset of the FeatureSets stored in the FeatureSetTree,
	 * including the original set.
	 * 
	 * @param superset
	 */
	public <X> ArrayList<FeatureGroup<T>> getSubsetsOf(FeatureGroup<X> superset) {
		ArrayList<FeatureGroup<T>> matches = new ArrayList<FeatureGroup<T>>();
		findSubsets(superset, matches, root);
		return matches;
	}

	/**
	 * Prunes at non-terminal nodes using containsSubsetOf. Candidates at terminal nodes still pass
	 * the full isSubsetOf test.
	 */
	private <X> void findSubsets(FeatureGroup<X> superset, ArrayList<FeatureGroup<T>> matches, FeatureGroupNode parentNode) {
		if(parentNode.isTerminal) {
			for(FeatureGroup<T> group : parentNode.terminals.values()) {
				if(group.isSubsetOf(superset)) {
					matches.add(group);
				}
			}
		}
		else {
			for(FeatureGroupNode childNode : parentNode.nonTerminals.values()) {
				if(childNode.containsSubsetOf(superset)) {
					findSubsets(superset, matches, childNode);
				}
			}
		}
	}
}
