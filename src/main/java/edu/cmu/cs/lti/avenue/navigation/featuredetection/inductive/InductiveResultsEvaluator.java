/*
 * Loads a gold results file into a map keyed by value name when constructed, then scores a results
 * file against it in two ways: shared morphemes, as precision, recall and F1 summed over all
 * values, and agreeing status. Both scores loop only over gold values, so values found only in the
 * results never count. The map keeps the gold file's row order for the report lines.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import info.jonclark.properties.SmartProperties;
import info.jonclark.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Compares inductive results with a gold file in the same CSV format (see InductiveResultRow),
 * named by the property inference.eval.goldResults. Without that property or file the gold
 * standard is empty, so every lookup misses.
 */
public class InductiveResultsEvaluator {

	public static final String GOLD_KEY = "inference.eval.goldResults";

	private final LinkedHashMap<String, InductiveResultRow> gold;

	public InductiveResultsEvaluator(SmartProperties props) throws IOException {
		// The key must be present before getPropertyFile is asked for it, and a missing file falls
		// back to an empty gold map rather than failing.
		if (props.getAllPropertyKeys().contains(GOLD_KEY) && props.getPropertyFile(GOLD_KEY).exists()) {
			gold = read(props.getPropertyFile(GOLD_KEY));
		} else {
			gold = new LinkedHashMap<String, InductiveResultRow>();
		}
	}

	/**
	 * @return the rows keyed by value name
	 */
	private static LinkedHashMap<String, InductiveResultRow> read(File file) throws IOException {
		final LinkedHashMap<String, InductiveResultRow> rows = new LinkedHashMap<String, InductiveResultRow>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final InductiveResultRow row = InductiveResultRow.parse(line);
			if (row != null) {
				// A later row with the same value name replaces the earlier one, so each value is
				// scored once.
				rows.put(row.value, row);
			}
		}
		return rows;
	}

	/**
	 * @return the gold row for the value, or null if the gold standard has none
	 */
	public InductiveResultRow getRowForFeatureValue(String featureValueName) {
		return gold.get(featureValueName);
	}

	/**
	 * Per gold value: the gold and the found morphemes, then precision over all found morphemes,
	 * recall over all gold morphemes, and F1.
	 */
	public String evaluateMorphemes(File actualResults) throws IOException {
		final LinkedHashMap<String, InductiveResultRow> actual = read(actualResults);
		final StringBuilder report = new StringBuilder("MORPHEMES:\n");
		int nCorrect = 0;
		int nGold = 0;
		int nActual = 0;
		for (InductiveResultRow goldRow : gold.values()) {
			final InductiveResultRow actualRow = actual.get(goldRow.value);
			// A gold value absent from the results counts as finding no morphemes, which lowers
			// recall but not precision.
			final List<String> found = (actualRow == null) ? new ArrayList<String>() : Arrays.asList(actualRow.morphemes);
			// nCorrect counts distinct shared morphemes, while nGold and nActual count array
			// entries, duplicates included.
			final HashSet<String> correct = new HashSet<String>(found);
			correct.retainAll(Arrays.asList(goldRow.morphemes));
			nCorrect += correct.size();
			nGold += goldRow.morphemes.length;
			nActual += found.size();
			report.append(goldRow.value + ": gold " + Arrays.toString(goldRow.morphemes) + " found " + found + "\n");
		}
		// Example: 3 found, 2 of them among 4 gold, give precision 0.67, recall 0.5 and F1 0.57. A
		// zero denominator gives 0 instead of NaN.
		final double precision = (nActual == 0) ? 0 : (double) nCorrect / nActual;
		final double recall = (nGold == 0) ? 0 : (double) nCorrect / nGold;
		final double f1 = (precision + recall == 0) ? 0 : 2 * precision * recall / (precision + recall);
		report.append("PRECISION: " + FormatUtils.formatDouble2(precision) + " RECALL: "
				+ FormatUtils.formatDouble2(recall) + " F1: " + FormatUtils.formatDouble2(f1));
		return report.toString();
	}

	/**
	 * Per gold value: the expected and the actual status (missing when the value is not in the
	 * results), then the share that agree.
	 */
	public String evaluateExpression(File actualResults) throws IOException {
		final LinkedHashMap<String, InductiveResultRow> actual = read(actualResults);
		final StringBuilder report = new StringBuilder("EXPRESSION:\n");
		int nCorrect = 0;
		for (InductiveResultRow goldRow : gold.values()) {
			final InductiveResultRow actualRow = actual.get(goldRow.value);
			// A value missing from the results gets the status missing, so it counts as wrong
			// unless the gold status itself reads missing.
			final String status = (actualRow == null) ? "missing" : actualRow.status;
			final boolean correct = status.equals(goldRow.status);
			if (correct) {
				nCorrect++;
			}
			report.append(goldRow.value + ": gold " + goldRow.status + " actual " + status
					+ (correct ? "" : " <<WRONG") + "\n");
		}
		// The denominator is the gold size, so with an empty gold map the line reads 0/0.
		report.append("ACCURACY: " + nCorrect + "/" + gold.size());
		return report.toString();
	}
}
