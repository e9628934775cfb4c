/*
 * Holds one seed as a public, mutable tree node that SeedManager fills in.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1.tables;

import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

public class Seed {

	public TreeNode value;

}
