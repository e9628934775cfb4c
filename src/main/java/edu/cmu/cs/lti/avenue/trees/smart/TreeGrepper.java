/*
 * Matches a pattern subtree against a tree node. Values are compared position by position,
 * variables bind through copies of the bindings array, and children are paired one to one by a
 * backtracking search. Bindings flow from each matched pattern child into the next, so a variable
 * bound in one child constrains the rest of the match.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import java.util.ArrayList;

/**
 * Matches a pattern tree against a tree, anchored at the given node. The values of the pattern
 * node must equal those of the tree node position by position, where a value naming a variable
 * matches any value that variable still allows and binds it. Every child of the pattern must then
 * match a different child of the tree node; further tree children are ignored, so (actor) matches
 * (actor ((np-person person-third))).
 */
public class TreeGrepper {

	/**
	 * @param bindings
	 *            the current bindings, indexed as in the symbol table; not changed
	 * @return the bindings after the match, or null if the pattern does not match
	 */
	public static Variable[] matchesRecursively(TreeNode pattern, TreeNode target,
			Variable[] bindings, SymbolTable symbols) {

		final ArrayList<String> patternValues = pattern.getValues();
		final ArrayList<String> targetValues = target.getValues();
		if (patternValues.size() != targetValues.size())
			return null;

		Variable[] result = bindings;
		for (int i = 0; i < patternValues.size(); i++) {
			final String patternValue = patternValues.get(i);
			final String targetValue = targetValues.get(i);
			final int var = symbols.getIndex(patternValue);
			if (var == -1) {
				if (!patternValue.equals(targetValue))
					return null;
			} else {
				// A variable bound earlier now allows only its bound value, so a variable used
				// twice must meet the same value both times.
				if (!result[var].allows(targetValue))
					return null;
				// The array is copied on the first write, so the caller's array stays as it was
				// and backtracking can retry with it.
				if (result == bindings)
					result = bindings.clone();
				result[var] = result[var].bindTo(targetValue);
			}
		}

		return matchChildren(pattern.getChildren(), 0, target.getChildren(),
				new boolean[target.getChildren().size()], result, symbols);
	}

	// tries each unused tree child for pattern child i, backtracking over earlier choices
	private static Variable[] matchChildren(ArrayList<TreeNode> patternChildren, int i,
			ArrayList<TreeNode> targetChildren, boolean[] used, Variable[] bindings,
			SymbolTable symbols) {

		// All pattern children are placed at this point; a pattern without children matches a node
		// with any children.
		if (i == patternChildren.size())
			return bindings;

		for (int j = 0; j < targetChildren.size(); j++) {
			if (used[j])
				continue;
			Variable[] childBindings = matchesRecursively(patternChildren.get(i),
					targetChildren.get(j), bindings, symbols);
			if (childBindings != null) {
				// The mark holds only for the deeper search and is cleared afterwards, so the next
				// candidate sees the same free children. For example, pattern children (a) (a)
				// fail against tree children (a) (b), since the second (a) finds only (b) free.
				used[j] = true;
				Variable[] result = matchChildren(patternChildren, i + 1, targetChildren, used,
						childBindings, symbols);
				used[j] = false;
				if (result != null)
					return result;
			}
		}
		return null;
	}
}
