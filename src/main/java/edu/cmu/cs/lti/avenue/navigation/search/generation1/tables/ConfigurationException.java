/*
 * Carries a message and, in the two-argument form, the underlying cause, so callers must catch or
 * declare it.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1.tables;

/**
 * Checked exception for configuration or seed files that cannot be read as expected.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(String msg, Throwable e) {
		super(msg, e);
	}
}
