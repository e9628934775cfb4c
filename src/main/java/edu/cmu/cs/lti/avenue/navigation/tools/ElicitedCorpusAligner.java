/*
 * loadMeaningFixes fills one static map shared by the whole process; every call adds to it, so
 * loading several files merges them and a later entry for the same sentence wins.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Aligns elicited sentences with the sentences they were elicited from. Where an elicitation
 * sentence was reworded to preserve its meaning, the meaning fixes map the original wording to
 * the fixed one.
 */
public class ElicitedCorpusAligner {

	/**
	 * Key: the original sentence. Value: the sentence with its meaning fixed.
	 */
	private static final HashMap<String, String> meaningFixes = new HashMap<String, String>();

	/**
	 * Reads one fix per line, "original sentence<TAB>fixed sentence", in the platform charset.
	 * Blank lines are skipped, and a later fix of the same sentence replaces an earlier one.
	 * 
	 * @return all fixes loaded so far
	 * @throws IOException
	 *             if a non-blank line has no tab
	 */
	public static HashMap<String, String> loadMeaningFixes(File meaningFixesFile) throws IOException {
		final BufferedReader in = new BufferedReader(new FileReader(meaningFixesFile));
		String line;
		int nLine = 0;
		while ((line = in.readLine()) != null) {
			nLine++;
			if (line.trim().equals("")) {
				continue;
			}
			final int tab = line.indexOf('\t');
			if (tab == -1) {
				// The reader is closed before throwing; the message gives the file name and the
				// 1-based line number.
				in.close();
				throw new IOException("No tab in meaning fix " + meaningFixesFile.getName() + ":" + nLine + ": " + line);
			}
			// Only the first tab splits the line, so the second sentence may itself hold tabs;
			// both sides are trimmed.
			meaningFixes.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
		}
		in.close();
		// Returns the static map itself, not a copy, so later loads change what callers already
		// hold.
		return meaningFixes;
	}
}
