/*
 * The constructor reads the whole file into one row of strings per language plus two name-to-index
 * maps. Callers turn names into indices with the two getters and read cells by index, while
 * getMostCommonFeatureValue counts over one column of all rows.
 */
package edu.cmu.cs.lti.avenue.navigation.wals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The World Atlas of Language Structures as one table, read from the file datapoints.tsv (UTF-8)
 * in the given folder. The first line holds the feature names (e.g. 81A) after a first column
 * header; every further line holds a language name and its value for each feature, all separated
 * by tabs. Values are written as the rules write them (spaces as underscores, e.g. SOV or
 * Tense-aspect_suffixes); an empty or missing cell is read as NO_DATA.
 */
public class WALS {

	public static final String NO_DATA = "NO_DATA";

	private final HashMap<String, Integer> languageIndices = new HashMap<String, Integer>();
	private final HashMap<String, Integer> featureIndices = new HashMap<String, Integer>();
	private final ArrayList<String[]> values = new ArrayList<String[]>();

	public WALS(File walsDir) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
				walsDir, "datapoints.tsv")), "UTF-8"));
		String[] header = in.readLine().split("\t");
		// The first header cell is the language column, so file column i is index i - 1 in each
		// row.
		for (int i = 1; i < header.length; i++)
			featureIndices.put(header[i], i - 1);

		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0)
				continue;
			String[] cells = line.split("\t");
			// Each row has exactly one cell per feature: extra cells are ignored, and short lines
			// are filled with NO_DATA, including lines whose trailing empty cells String.split
			// drops.
			String[] row = new String[header.length - 1];
			for (int i = 0; i < row.length; i++) {
				String cell = (i + 1 < cells.length) ? cells[i + 1].trim() : "";
				row[i] = (cell.length() == 0) ? NO_DATA : cell;
			}
			// A language listed twice maps to its last row; the earlier row stays in values and
			// still counts in getMostCommonFeatureValue.
			languageIndices.put(cells[0], values.size());
			values.add(row);
		}
		in.close();
	}

	/**
	 * @return the row of the language, or -1 if it is not in the table
	 */
	public int getLanguageIndex(String language) {
		Integer index = languageIndices.get(language);
		return (index == null) ? -1 : index;
	}

	/**
	 * @return the column of the feature, or -1 if it is not in the table
	 */
	public int getFeatureIndex(String featureName) {
		Integer index = featureIndices.get(featureName);
		return (index == null) ? -1 : index;
	}

	public String getFeatureValueForLanguage(int languageIndex, int featureIndex) {
		return values.get(languageIndex)[featureIndex];
	}

	/**
	 * @return the value most languages with data have for this feature (on a tie, the one
	 *         that reached that count first), or NO_DATA if none has data
	 */
	public String getMostCommonFeatureValue(int featureIndex) {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		String best = NO_DATA;
		int bestCount = 0;
		for (String[] row : values) {
			String value = row[featureIndex];
			if (value.equals(NO_DATA))
				continue;
			Integer count = counts.get(value);
			count = (count == null) ? 1 : count + 1;
			counts.put(value, count);
			// Strict > keeps the earlier leader on a tie: values A, B, B, A make B lead at 2
			// before A reaches 2, so B is returned.
			if (count > bestCount) {
				best = value;
				bestCount = count;
			}
		}
		return best;
	}
}
