/*
 * Holds one parsed restriction on a feature value; toString prefixes "~" only when polarity is
 * false.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

public class FeatureValueRestriction {
	public String feature;
	public String value;
	public boolean polarity;
	
	@Override
	public String toString() {
		if (polarity) {
			return value.toString();
		} else {
			return "~" + value.toString();
		}
	}
}
