/*
 * Holds one feature from the specification: its name, owning section, notes, value specs, and a
 * cached list of value names.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

import java.util.ArrayList;

public class FeatureSpec {
	public String name;
	public Section section;
	public String notes = "";
	public FeatureValueSpec[] values; // TODO: does this need to be sorted?
	private ArrayList<String> strings = null;

	
	public ArrayList<String> getStringValues() {
		// The list is built once, so later changes to values are not reflected in it.
		if (strings == null) {
			strings = new ArrayList<String>(values.length);
			
			for (FeatureValueSpec spec : values) {
				strings.add(spec.getName());
			}
		}
			
		return strings;
	}
	
	public String toString() {
		return name;
	}
}
