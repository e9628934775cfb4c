/*
 * Groups a named section's notes and the feature specs it declares.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

public class Section {
	public String name;
	public String[] notes;
	public FeatureSpec[] features;
}
