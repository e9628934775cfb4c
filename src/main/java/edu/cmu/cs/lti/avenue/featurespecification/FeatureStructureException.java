package edu.cmu.cs.lti.avenue.featurespecification;

/**
 * Checked exception for feature names or values missing from the loaded specification.
 */
public class FeatureStructureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an instance of <code>FeatureStructureException</code> with the
	 * specified detail message.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	public FeatureStructureException(String msg) {
		super(msg);
	}

	public FeatureStructureException(String msg, Throwable e) {
		super(msg, e);
	}

	public FeatureStructureException(Throwable e) {
		super(e);
	}
}
