/*
 * Wraps a Properties object and converts values on request. Every typed getter goes through
 * getPropertyString, which rejects a missing key and trims the value, and then parses it, turning
 * parse failures into PropertiesException. Nothing is cached, so each call reads and parses the
 * value again.
 */
package info.jonclark.properties;

import info.jonclark.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * Typed access to properties. Every getter fails with a PropertiesException naming the key when
 * the key is missing or its value has the wrong form. Relative file names are left relative, so
 * they resolve against the working directory.
 */
public class SmartProperties {

	private final Properties props;

	public SmartProperties(Properties props) {
		this.props = props;
	}

	public SmartProperties(File file) throws IOException {
		this(PropertyUtils.getProperties(file));
	}

	public SmartProperties(String path) throws IOException {
		this(PropertyUtils.getProperties(path));
	}

	/**
	 * @return the trimmed value of key
	 */
	public String getPropertyString(String key) {
		final String value = props.getProperty(key);
		if (value == null)
			throw new PropertiesException("Property not found: " + key);
		// Trimming here means the typed getters never see surrounding whitespace; " 42 " reads as
		// 42.
		return value.trim();
	}

	public int getPropertyInt(String key) {
		final String value = getPropertyString(key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PropertiesException("Property " + key + " is not an integer: " + value, e);
		}
	}

	public float getPropertyFloat(String key) {
		final String value = getPropertyString(key);
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new PropertiesException("Property " + key + " is not a number: " + value, e);
		}
	}

	/**
	 * Accepts "true" or "false", ignoring case.
	 */
	public boolean getPropertyBoolean(String key) {
		final String value = getPropertyString(key);
		// This is stricter than Boolean.parseBoolean, which would read any other text as false.
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		throw new PropertiesException("Property " + key + " is not true or false: " + value);
	}

	/**
	 * The file need not exist; output files and directories are named this way too.
	 */
	public File getPropertyFile(String key) {
		return new File(getPropertyString(key));
	}

	/**
	 * Splits the value on commas and whitespace; an empty value gives an empty array.
	 */
	public String[] getPropertyStringArray(String key) {
		return StringUtils.tokenize(getPropertyString(key), ", \t");
	}

	public Set<String> getAllPropertyKeys() {
		// The set includes keys from the defaults of the wrapped Properties, and only entries
		// whose key and value are both strings.
		return props.stringPropertyNames();
	}
}
