/*
 * Gives each rule variable a slot from 0 to n-1, so that matching can keep bindings in an array
 * and look up a token's slot by name.
 */
package edu.cmu.cs.lti.avenue.trees.smart;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the variables of a rule, so that a pattern token naming a variable can be mapped to its
 * slot in a Variable[] of bindings.
 */
public class SymbolTable {

	/**
	 * The unbound variables; index i belongs to the variable with index i in this table.
	 */
	public final Variable[] variablePossibleValues;

	private final HashMap<String, Integer> indices;

	public SymbolTable(HashMap<String, Variable> variables) {
		this.variablePossibleValues = new Variable[variables.size()];
		this.indices = new HashMap<String, Integer>(variables.size());
		// Slots follow the HashMap's iteration order, not the order the variables were added.
		// indices.size() is read before each put, so the entries get 0, 1, 2 in turn.
		for (Map.Entry<String, Variable> entry : variables.entrySet()) {
			variablePossibleValues[indices.size()] = entry.getValue();
			indices.put(entry.getKey(), indices.size());
		}
	}

	/**
	 * @return the slot of the variable with this name, or -1 if the token is not a variable
	 */
	protected int getIndex(String token) {
		Integer index = indices.get(token);
		return (index == null) ? -1 : index;
	}
}
