package edu.cmu.cs.lti.avenue.morphanalyzer;

import edu.cmu.cs.lti.avenue.morphology.ParaMor;
import edu.cmu.cs.lti.avenue.morphology.Paradigm;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedThemeManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ObservedMorpheme;

import info.jonclark.properties.PropertyUtils;
import info.jonclark.properties.SmartProperties;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Uses a segmenter (ParaMor when loaded from disk) to split tokens into
 * morphemes and maps the observed morphemes to feature values, producing a
 * factored analysis for each token.
 */
public class MorphologicalAnalyzer {

	/**
	 * Parallel to featureTable: featureTable[i] maps observed morphemes to values of the feature
	 * named featureNames[i], so the two arrays must keep the same order and length.
	 */
	private final String[] featureNames;
	private final HashMap<ObservedMorpheme, String>[] featureTable;
	private final Segmenter segmenter;
	private int nConflicts = 0;

	private final static String CONFLICT = "CONFLICT";
	private final static String NA = "N/A";

	/**
	 * @param themes
	 *            a list of the features used to tag the morphemes and the
	 *            possible values that a morpheme with each of the features
	 *            receives
	 * @param segmenter
	 *            a trained segmenter
	 */
	public MorphologicalAnalyzer(ExpressedThemeManager themes,
			Segmenter segmenter) {
		this.segmenter = segmenter;

		featureNames = themes.getExpressedFeatureNames();
		// One morpheme-to-value map per feature name, filled in the same order as featureNames.
		featureTable = new HashMap[featureNames.length];
		for (int i = 0; i < featureNames.length; i++) {
			featureTable[i] = themes
					.getMorphemeFeatureValuePairingsFor(featureNames[i]);
		}
	}

	private MorphologicalAnalyzer(String[] featureNames,
			HashMap<ObservedMorpheme, String>[] featureTable, Segmenter segmenter) {
		this.featureNames = featureNames;
		this.featureTable = featureTable;
		this.segmenter = segmenter;
	}

	/**
	 * Analyze the input token
	 * 
	 * @param token
	 * @return an array of String holding the original word, its lemma, the id
	 *         of its largest paradigm (or NONE), and one value per feature (N/A
	 *         if no value was found or the values conflict)
	 * @throws SegmenterException 
	 */
	public String[] analyze(String token) throws SegmenterException {

		// Fixed leading factors are the word, its lemma and its paradigm id, so feature j is
		// written at index j + 3; with 2 features an analysis has 5 factors.
		final int nNonFeatureFactors = 3;
		final int nFactors = nNonFeatureFactors + featureNames.length;
		final String[] analysis = new String[nFactors];

		// put the original word as the first element of the analysis
		analysis[0] = token;

		// run the segmenter
		final String[] segmentedWord = segmenter.getCombinedSegmentation(token);
		// The lemma is always taken from the first element of the combined segmentation.
		final String lemma = segmentedWord[0];

		// put the selected lemma as the second element of the analysis
		analysis[1] = lemma;

		// get the token's paradigms and put a single paradigm id in the third
		// element of the analysis
		final List<Paradigm> paradigms = segmenter.getParadigms(token);
		if (paradigms.size() != 0) {

			// figure out which paradigm has the most stems
			Paradigm largestParadigm = paradigms.get(0);
			// Only a strictly larger stem count replaces the current choice, so on a tie the
			// paradigm earlier in the list wins.
			for (Paradigm p : paradigms) {
				if (p.getStems().length > largestParadigm.getStems().length) {
					largestParadigm = p;
				}
			}

			analysis[2] = "" + largestParadigm.getId();
		} else {
			analysis[2] = "NONE";
		}

		// initialize the array of features found
		final String[] featureValues = new String[featureNames.length];

		// for each morpheme, look up its value for each type of feature
		for (String morpheme : segmentedWord) {
			// The lookup key carries the token's paradigms and its whole segmentation, with all
			// three marking flags false.
			final ObservedMorpheme addedMorph = new ObservedMorpheme(
					paradigms, morpheme, segmentedWord, false, false, false);

			for (int j = 0; j < featureNames.length; j++) {
				final String featureValue = featureTable[j].get(addedMorph);
				if (featureValue != null) {

					// check for a conflict
					if (featureValues[j] != null
							&& !featureValues[j].equals(featureValue)) {
						featureValues[j] = CONFLICT;
						nConflicts++;
					} else {
						featureValues[j] = featureValue;
					}
				}
			}
		}

		// mark features that are still null or conflicting as N/A for
		// consistency
		for (int j = 0; j < featureValues.length; j++) {
			// Both "no value found" and CONFLICT are written as N/A, so no factor in the result is
			// ever null.
			if (featureValues[j] != null && !featureValues[j].equals(CONFLICT)) {
				analysis[j + nNonFeatureFactors] = featureValues[j];
			} else {
				analysis[j + nNonFeatureFactors] = NA;
			}
		}

		return analysis;
	}

	/**
	 * Save data for later use
	 * 
	 * @param tagFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SegmenterException 
	 */
	public void saveTaggerData(File tagFile) throws FileNotFoundException,
			IOException, SegmenterException {
		// Line-oriented format read back by load: load only looks at lines starting with <NAME> or
		// <ENTRY>, so each entry must stay on one line and no value, morpheme or word may hold a
		// newline or one of the closing tags.
		final PrintWriter out = new PrintWriter(tagFile);

		// print out the feature values
		for (int i = 0; i < featureNames.length; i++) {
			final String featureName = featureNames[i];
			out.println("<FEATURE>");

			out.println("<NAME>" + featureName + "</NAME>");
			for (Map.Entry<ObservedMorpheme, String> entry : featureTable[i]
					.entrySet()) {
				ObservedMorpheme morph = entry.getKey();
				out.print("<ENTRY>");
				out.print("<VALUE>" + entry.getValue() + "</VALUE> ");
				out
						.print("<MORPHEME>" + morph.morpheme
								+ "</MORPHEME> ");
				out.print("<ME>" + morph.markedOnMe + "</ME>");
				out.print("<DEPENDENT>" + morph.markedOnMyDependent
						+ "</DEPENDENT>");
				out.print("<GOVERNOR>" + morph.markedOnMyGovernor + "</GOVERNOR>");

				// output paradigm IDs
				out.print("<PARADIGMS>");
				// Ids are written with a trailing comma, e.g. "3,7,"; load splits this on commas
				// to get the ids back.
				for (Paradigm p : morph.paradigms) {
					out.print(p.getId() + ",");
				}
				out.print("</PARADIGMS> ");

				// output word
				out.print("<WORD>" + StringUtils.untokenize(morph.segmentedWord, " ")
						+ "</WORD> ");
				out.println("</ENTRY>");
			}
			out.println("</FEATURE>");
		}

		out.close();
	}

	/**
	 * Load data for later use
	 * @throws SegmenterException 
	 */
	public static MorphologicalAnalyzer load(File tagFile, File segmenterFile,
			Properties segmenterProps) throws FileNotFoundException,
			IOException, ClassNotFoundException, SegmenterException {

		// The segmentation model must be the one the tag file was saved with, because saved
		// paradigm ids are resolved against this model's paradigm list.
		Segmenter segmenter = new ParaMor(segmenterProps);
		segmenter.loadSegmentationModel(segmenterFile);
		
		final List<Paradigm> allParadigms = segmenter.getAllParadigms();

		final ArrayList<String> featureNames = new ArrayList<String>();
		final ArrayList<HashMap<ObservedMorpheme, String>> featureTable = new ArrayList<HashMap<ObservedMorpheme, String>>();
		HashMap<ObservedMorpheme, String> currentFeatureMap = null;

		// read feature tagger data
		final BufferedReader in = new BufferedReader(new FileReader(tagFile));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Each <NAME> line starts a new feature map, so feature order in the file becomes the
				// order of featureNames.
				if (line.startsWith("<NAME>")) {
					final String featureName = StringUtils.substringBetween(line,
							"<NAME>", "</NAME>");
					featureNames.add(featureName);
					currentFeatureMap = new HashMap<ObservedMorpheme, String>();
					featureTable.add(currentFeatureMap);
				} else if (line.startsWith("<ENTRY>")) {
					final String value = StringUtils.substringBetween(line,
							"<VALUE>", "</VALUE>");
					final String morpheme = StringUtils.substringBetween(line,
							"<MORPHEME>", "</MORPHEME>");
					final boolean markedOnMe = Boolean.parseBoolean(StringUtils
							.substringBetween(line, "<ME>", "</ME>"));
					final boolean markedOnMyDependent = Boolean
							.parseBoolean(StringUtils.substringBetween(line,
									"<DEPENDENT>", "</DEPENDENT>"));
					final boolean markedOnMyGovernor = Boolean
					.parseBoolean(StringUtils.substringBetween(line,
							"<GOVERNOR>", "</GOVERNOR>"));
					final String strParadigms = StringUtils.substringBetween(line,
							"<PARADIGMS>", "</PARADIGMS>");
					final String[] arrParadigms = StringUtils.tokenize(strParadigms, ",");
					final int[] paradigms = StringUtils.toIntArray(arrParadigms);
					final ArrayList<Paradigm> listParadigms = new ArrayList<Paradigm>(
							paradigms.length);
					for (int paradigmId : paradigms) {
						// A paradigm id is used directly as an index into getAllParadigms(), so the id
						// must equal its position in that list; the assert checks this only when
						// assertions are on.
						final Paradigm p = allParadigms.get(paradigmId);
						assert (p.getId() == paradigmId) : "Paradigm ID mismatch";
						listParadigms.add(p);
					}
					final String word = StringUtils.substringBetween(line,
							"<WORD>", "</WORD>");
					final String[] segmentedWord = StringUtils.tokenize(word);

					final ObservedMorpheme morph = new ObservedMorpheme(listParadigms, morpheme,
							segmentedWord, markedOnMe, markedOnMyDependent, markedOnMyGovernor);

					// An <ENTRY> line has to come after a <NAME> line; otherwise currentFeatureMap is
					// still null here.
					currentFeatureMap.put(morph, value);
				}
			}
		} finally {
			in.close();
		}

		return new MorphologicalAnalyzer(featureNames
				.toArray(new String[featureNames.size()]), featureTable
				.toArray(new HashMap[featureTable.size()]), segmenter);
	}

	private static List<String> loadEvidenceData(File file) throws IOException {
		final ArrayList<String> tokens = new ArrayList<String>();
		final BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		while ((line = in.readLine()) != null) {
			// Splits on single spaces only, so two spaces in a row yield an empty token.
			tokens.addAll(Arrays.asList(line.split(" ")));
		}
		in.close();
		return tokens;
	}

	public static void main(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("Usage: program <properties_file>");
			System.exit(1);
		}
		
		final Properties props = PropertyUtils.getProperties(args[0]);
		final SmartProperties smartProps = new SmartProperties(props);
		
		final File segmenterData = smartProps.getPropertyFile("morphAnalyzer.segmenterSaveFile");
		final File tagData = smartProps.getPropertyFile("morphAnalyzer.tagSaveFile");
		final File inCorpus = smartProps.getPropertyFile("morphAnalyzer.inputCorpus");
		final File outCorpus = smartProps.getPropertyFile("morphAnalyzer.factoredOutputCorpus");
				
		final MorphologicalAnalyzer morph = MorphologicalAnalyzer.load(tagData,
				segmenterData, props);
		final List<String> evidenceTokens = MorphologicalAnalyzer
				.loadEvidenceData(inCorpus);
		
		// The input corpus is read twice: once in full as evidence for the segmenter, which must
		// be set before any token is analyzed, and again below line by line to produce the output.
		morph.segmenter.setEvidenceCorpus(evidenceTokens);

		final BufferedReader in = new BufferedReader(new FileReader(inCorpus));
		final PrintWriter out = new PrintWriter(outCorpus);

		// iterate through the file, analyzing each token
		String line;
		while ((line = in.readLine()) != null) {
			final String[] tokensIn = StringUtils.tokenize(line);
			final String[] tokensOut = new String[tokensIn.length];
			for (int i = 0; i < tokensIn.length; i++) {
				final String[] analysis = morph.analyze(tokensIn[i]);
				// Each output token is its factors joined by "|", e.g. "word|lemma|12|N/A".
				tokensOut[i] = StringUtils.untokenize(analysis, "|");
			}

			// write the output line back to the file
			out.println(StringUtils.untokenize(tokensOut));
		}

		out.close();
		in.close();
	}
}
