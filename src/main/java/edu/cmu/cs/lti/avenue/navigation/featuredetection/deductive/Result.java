/*
 * Declares what a rule result exposes: the sentence pattern matches behind it, long and short
 * traces, a size trim, and free-text comments that can be appended and read back.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import java.util.ArrayList;

public interface Result {
	public abstract ArrayList<SentencePatternMatch> getPatternMatches();

	public abstract String getFullTrace();

	public abstract String getShortTrace();

	public abstract void trimToSize();

	public void addComment(String comment);
	
	public String getComments();

}
