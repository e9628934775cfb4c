/*
 * Reads a properties file into a new Properties object and closes the stream even when loading
 * fails.
 */
package info.jonclark.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties files.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	public static Properties getProperties(String path) throws IOException {
		return getProperties(new File(path));
	}

	public static Properties getProperties(File f) throws IOException {
		final Properties props = new Properties();
		final InputStream in = new FileInputStream(f);
		try {
			// Properties.load(InputStream) reads the file as ISO 8859-1 and decodes backslash
			// escapes.
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}
}
