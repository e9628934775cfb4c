/*
 * Represents a rule variable as a list of allowed values. Matching calls allows() and then puts
 * the one-value Variable from bindTo() into the bindings, leaving the original untouched.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import java.util.ArrayList;

/**
 * A rule variable: the set of values it may still take. A match binds it by narrowing the set to
 * the single value found in the tree; the original Variable is never changed.
 */
public class Variable {

	private final ArrayList<String> possibleValues;

	/**
	 * @param valuesNode
	 *            the list of allowed values, e.g. (person-first person-second); its values are
	 *            interned by the parser
	 */
	public Variable(TreeNode valuesNode) {
		// The node's own value list is kept, not a copy.
		this.possibleValues = valuesNode.getValues();
	}

	private Variable(ArrayList<String> possibleValues) {
		this.possibleValues = possibleValues;
	}

	protected boolean allows(String value) {
		return possibleValues.contains(value);
	}

	protected Variable bindTo(String value) {
		// This does not consult the current values, so callers check allows() first, as
		// TreeGrepper does.
		ArrayList<String> bound = new ArrayList<String>(1);
		bound.add(value);
		return new Variable(bound);
	}
}
