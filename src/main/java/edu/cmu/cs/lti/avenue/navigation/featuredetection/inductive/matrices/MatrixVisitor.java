/*
 * Per-cell callback for matrix walks; a thrown CorpusException ends the walk.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;

public interface MatrixVisitor
{
	public void visit(int source, int target) throws CorpusException;
}
