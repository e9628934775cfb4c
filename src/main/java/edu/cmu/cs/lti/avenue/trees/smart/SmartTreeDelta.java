/*
 * Builds a comparison key for a feature structure in which chosen nodes are masked. Masked nodes
 * print "*" as their second value and children are ordered by text, so the key ignores both the
 * masked values and child order. Equality and hashing use only that key.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A feature structure with some of its feature nodes (feature-name value) turned into wildcards.
 * Two deltas are equal when their structures are the same apart from the values of the wildcard
 * features, whatever the order of children; the feature names still count. Sentences with equal
 * deltas form a minimal pair.
 * <p>
 * With useExactMinimalPairs the whole feature structure is compared. Without it only the local
 * feature structure of each wildcard is: the labeled node holding it (a clause or participant
 * content list) with everything beneath it.
 */
public class SmartTreeDelta {

	private final int[] wildcardIndices;
	private final String key;

	/**
	 * @param wildcardIndices
	 *            absolute tree indices of the wildcard nodes in fs; the array is copied
	 */
	public SmartTreeDelta(SmartTree fs, int[] wildcardIndices, boolean useExactMinimalPairs) {
		this.wildcardIndices = wildcardIndices.clone();

		final Set<TreeNode> masked = Collections.newSetFromMap(new IdentityHashMap<TreeNode, Boolean>());
		for (int index : this.wildcardIndices)
			masked.add(fs.getByAbsoluteTreeIndex(index));

		if (useExactMinimalPairs) {
			// For example, masking the tense node in (f (tense past)) and in (f (tense present))
			// gives the same key, (f (tense *)).
			this.key = fs.getRootNode().canonical(masked, false);
		} else {
			final StringBuilder builder = new StringBuilder();
			// Keys are joined in the order of wildcardIndices, so the same wildcards given in
			// another order give a different key. Each wildcard needs a parent node, since the
			// root's parent is null.
			for (int index : this.wildcardIndices)
				builder.append(fs.getByAbsoluteTreeIndex(index).getParentNode().canonical(masked, false));
			this.key = builder.toString();
		}
	}

	/**
	 * @return the absolute tree indices of the wildcard nodes
	 */
	public int[] getWildcardNodes() {
		return wildcardIndices;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SmartTreeDelta && key.equals(((SmartTreeDelta) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
