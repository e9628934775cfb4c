/*
 * A comparison result that also carries an integer count, which reads as -1 until setCountValue is
 * called.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

public class NumericResult extends ComparisonResult {
	public NumericResult(int operands) {
		super(operands);
	}
	
	private int countValue = -1;
	
	public void setCountValue(int countValue) {
		this.countValue = countValue;
	}
	
	public int getCountValue() {
		return countValue;
	}
}
