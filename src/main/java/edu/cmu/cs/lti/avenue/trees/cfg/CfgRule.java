/*
 * Holds one context-free rule with value equality over its left side and its ordered right side,
 * so rules can serve as map keys.
 */
package edu.cmu.cs.lti.avenue.trees.cfg;

import java.util.Arrays;

/**
 * A context-free rule such as NP -> DT NN. Equal rules have equal text.
 */
public class CfgRule {

	private final String lhs;
	private final String[] rhs;

	public CfgRule(String lhs, String[] rhs) {
		this.lhs = lhs;
		// The array is copied so that later changes to the caller's array cannot alter equality or
		// the hash code.
		this.rhs = rhs.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CfgRule && lhs.equals(((CfgRule) obj).lhs) && Arrays.equals(rhs, ((CfgRule) obj).rhs);
	}

	@Override
	public int hashCode() {
		return 31 * lhs.hashCode() + Arrays.hashCode(rhs);
	}

	/**
	 * @return e.g. "NP -> DT NN"
	 */
	@Override
	public String toString() {
		return rhs.length == 0 ? lhs + " ->" : lhs + " -> " + String.join(" ", rhs);
	}
}
