/*
 * Reads whole files into strings in a given or the default charset, and copies a file's text into
 * a writer.
 */
package info.jonclark.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * Static file helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Reads the whole file in the platform's default charset, keeping line breaks.
	 */
	public static String getFileAsString(File f) throws IOException {
		return getFileAsString(f, Charset.defaultCharset());
	}

	/**
	 * Reads the whole file in the given charset, keeping line breaks.
	 */
	public static String getFileAsString(File f, Charset cs) throws IOException {
		final InputStream in = new FileInputStream(f);
		try {
			// The whole file is loaded into memory at once, and the finally closes the stream even
			// if reading fails.
			return new String(in.readAllBytes(), cs);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the file's text into out, which is left open.
	 */
	public static void insertFile(File src, PrintWriter out) throws IOException {
		// The text is decoded in the default charset before it is appended.
		out.append(getFileAsString(src));
	}
}
