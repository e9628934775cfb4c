/*
 * A mutable bean: each field has a plain getter and setter with no checks, and toString gives the
 * name, which is null until setName is called.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

/**
 * One value of a feature in the feature specification, with its notes and restrictions.
 */
public class FeatureValueSpec {
	private FeatureSpec parent;
	private String name;
	/**
	 * notes starts as an empty string, while parent, name and restrictions start as null.
	 */
	private String notes = "";
	private FeatureValueRestriction[] restrictions;

	public FeatureSpec getParent() {
		return parent;
	}

	public void setParent(FeatureSpec parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public FeatureValueRestriction[] getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(FeatureValueRestriction[] restrictions) {
		this.restrictions = restrictions;
	}

	public String toString() {
		return name;
	}
}
