/*
 * Scores a feature detector's output against WALS for one target language. The file paths and the
 * language come from a properties file. Each result line pairs a feature name with a detected
 * value, and only features listed in the evaluation file are scored. Each scored feature is
 * compared to the language's WALS value and also to the most common WALS value for that feature,
 * which serves as a baseline. Per-feature verdicts go to standard output, followed by coverage,
 * precision, recall and F1 for both the detector and the baseline.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.navigation.wals.WALS;

import info.jonclark.properties.SmartProperties;
import info.jonclark.util.ArrayUtils;
import info.jonclark.util.FileUtils;
import info.jonclark.util.FormatUtils;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

public class FeatureDetectionEvaluator {
	public static void main(String[] args) throws Exception {
		if(args.length != 1) { 
			System.err.println("Usage: program <properties_config_file>");
			System.exit(1);
		}
		
		final File propsFile = new File(args[0]);
		final SmartProperties props = new SmartProperties(propsFile);
		
	    final File actualResults = props.getPropertyFile("deduction.evaluation.resultsFile");
	    final File walsDir = props.getPropertyFile("global.walsDir");
	    final String language = props.getPropertyString("global.targetLanguage");
	    final File featureNamesToEvaluateFile = props.getPropertyFile("deduction.evaluation.featureNamesToEvaluateFile");
	    final File outputFile = props.getPropertyFile("deduction.evaluation.outputReport");
	    
	    final String[] featureNamesToEvaluate = StringUtils.tokenize(FileUtils.getFileAsString(featureNamesToEvaluateFile), "\n");
		
		WALS wals = new WALS(walsDir);
		// A value of -1 means WALS has no language by this name, so the program stops here before
		// any result line is scored against a missing row.
		int languageIndex = wals.getLanguageIndex(language);
		if (languageIndex == -1)
			throw new IllegalArgumentException("Language name not recognized: " + language);
		
		// nTotal counts scored features whose WALS value is known. nFired counts those where the
		// detector gave a value other than NO_DATA, and nFiredCorrect counts those whose value
		// also equals the WALS value.
		int nTotal = 0;
		int nFiredCorrect = 0;
		int nBaselineCorrect = 0;
		int nFired = 0;
		
		PrintWriter out = new PrintWriter(outputFile);
		
		BufferedReader in = new BufferedReader(new FileReader(actualResults));
		String line;
		while((line = in.readLine()) != null) {
			// The first blank line ends the input, so any result lines after it are never read.
			if(line.trim().equals("")) break;
			// Lines are expected in the form featureName|||value and are split at that marker.
			String featureName = StringUtils.substringBefore(line, "|||");
			String actualValue = StringUtils.substringAfter(line, "|||");
			
			if(ArrayUtils.unsortedArrayContains(featureNamesToEvaluate, featureName)) {
				int featureIndex = wals.getFeatureIndex(featureName);
				String expectedValue = wals.getFeatureValueForLanguage(languageIndex, featureIndex);
				String baselineValue = wals.getMostCommonFeatureValue(featureIndex);
				
				System.out.println("FEATURE: " + featureName);
				System.out.println("EXPECT: " + expectedValue);
				
				// don't count any instances that are NA for this language. We have no way of knowing
				// what the true value was anyway.
				// This also serves as the "NONE" class
				if(!expectedValue.equals(WALS.NO_DATA)) {
					// The baseline always predicts the most common value, so it fires on every
					// scored feature.
					if(baselineValue.equals(expectedValue)) {
						nBaselineCorrect++;
						System.out.println("BASELINE: " + baselineValue);
					} else {
						System.out.println("*BASELINE: " + baselineValue);
					}
					
					// A NO_DATA guess still reaches nTotal below but not nFired, so it lowers
					// recall and coverage without changing precision.
					if(actualValue.equals(WALS.NO_DATA)) {
						// no-data is special. Don't count it as either a specific fired nor incorrect
						System.out.println("#ACTUAL: " + actualValue);							
					} else if(actualValue.equals(expectedValue)) {
						nFiredCorrect++;
						nFired++;
						System.out.println("ACTUAL: " + actualValue);
					} else {
						nFired++;
						System.out.println("*ACTUAL: " + actualValue);
					}
					nTotal++;
				}
				System.out.println();
			}
		}
		
		// Example: 10 scored, 8 fired and 6 correct give coverage 80, precision 75, recall 60 and
		// F1 2*75*60/135 = 66.67. With no scored features, these double divisions give NaN rather
		// than throwing.
		final double baseline = (double) nBaselineCorrect / nTotal * 100.0;
		final double p = (double) nFiredCorrect / nFired * 100.0;
		final double r = (double) nFiredCorrect / nTotal * 100.0;
		final double f1 = 2 * p * r / (p + r);
		final double coverage = (double) nFired / nTotal * 100.0;
				
		System.out.println("========================");
		System.out.println("COVERAGE: " + FormatUtils.formatDouble2(coverage) 
				+ "% (" + nFired + "/" + nTotal + ")");
		System.out.println("------------------------");
		// Because the baseline fires on every scored feature, its precision, recall and F1 all
		// print the same ratio.
		System.out.println("BASELINE PREC: " + FormatUtils.formatDouble2(baseline) + "% (" + nBaselineCorrect + "/" + nTotal + ")");
		System.out.println("BASELINE RECALL: " + FormatUtils.formatDouble2(baseline) + "% (" + nBaselineCorrect + "/" + nTotal + ")");
		System.out.println("BASELINE F1: " + FormatUtils.formatDouble2(baseline) + "%");
		System.out.println("------------------------");
		System.out.println("PREC: " + FormatUtils.formatDouble2(p)+ "% (" + nFiredCorrect + "/" + nFired + ")");
		System.out.println("RECALL: " + FormatUtils.formatDouble2(r)+ "% (" + nFiredCorrect + "/" + nTotal + ")");
		System.out.println("F1: " + FormatUtils.formatDouble2(f1) + "%");						
		System.out.println("========================");
		
		in.close();
		out.close();
	}
}
