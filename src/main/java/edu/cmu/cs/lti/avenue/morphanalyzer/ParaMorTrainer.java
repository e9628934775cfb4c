/*
 * Trains a ParaMor segmenter from a properties file and saves its model to disk. main collects the
 * normalized target tokens of the elicitation corpus, after passing each one through
 * UtfUtils.replaceUnicodeCharsWith with 'x'. It then appends the space-split tokens of the
 * morphology induction corpus read by loadTrainingData. Morphology is induced over the combined
 * list, and the model is written to the file named by morphAnalyzer.segmenterSaveFile, the same
 * key MorphologicalAnalyzer.main loads from.
 */
package edu.cmu.cs.lti.avenue.morphanalyzer;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.morphology.ParaMor;
import edu.cmu.cs.lti.avenue.navigation.tools.UtfUtils;

import info.jonclark.properties.PropertyUtils;
import info.jonclark.properties.SmartProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ParaMorTrainer {

	public static void main(String[] args) throws Exception {

		// Exactly one argument, the properties file path, is accepted; any other count prints the
		// usage line and exits with status 1.
		if (args.length != 1) {
			System.err.println("Usage: program <properties_file>");
			System.exit(1);
		}

		final Properties props = PropertyUtils.getProperties(new File(args[0]));
		SmartProperties smartProps = new SmartProperties(props);
		
		// The whole property set is handed to ParaMor, so its settings come from the same file as
		// the corpus paths.
		final ParaMor paraMor = new ParaMor(props);

		// load the elicitation corpus
		System.out.println("Loading EC tokens & morphology induction corpus...");
		final String encoding = smartProps.getPropertyString("global.encoding");
		final File elicitedCorpusFile = smartProps.getPropertyFile("paths.mergedCorpus");
		final File morphInductionCorpus = smartProps.getPropertyFile("morphology.inductionCorpus");
		final Corpus elicitationCorpus = Serializer.loadSentencePairs(elicitedCorpusFile, true, encoding);

		// replace unicode characters in the target tokens with 'x'
		for (SentencePair pair : elicitationCorpus.getSentences()) {
			final String sentence[] = pair.getNormalizedTargetTokens();
			// Each element of the token array is overwritten in place with its converted form.
			for (int i = 0; i < sentence.length; i++) {
				sentence[i] = UtfUtils
						.replaceUnicodeCharsWith(sentence[i], 'x');
			}
		}

		// build an array with all of the tokens
		final ArrayList<String> trainingTokens = new ArrayList<String>(1000000);
		for (SentencePair sent : elicitationCorpus.getSentences()) {
			for (String tok : sent.getNormalizedTargetTokens()) {
				trainingTokens.add(tok);
			}
		}

		// add the data from the morph file
		trainingTokens.addAll(ParaMorTrainer
				.loadTrainingData(morphInductionCorpus, encoding));

		// train the segmenter on the data
		System.out.println("Inducing morphology...");
		// Induction has to run before getAllParadigms can report a count or the model can be
		// saved.
		paraMor.induceMorphology(trainingTokens);
		System.out.println("Found " + paraMor.getAllParadigms().size()
				+ " paradigms.");

		System.out.println("Writing segmenter data...");
		File segmenterData = smartProps.getPropertyFile("morphAnalyzer.segmenterSaveFile");
		paraMor.saveSegmentationModel(segmenterData);
		System.out.println("Wrote segmenter data to : " + segmenterData.getAbsolutePath());			
	}

	/**
	 * Decodes the file with the encoding taken from global.encoding.
	 */
	private static List<String> loadTrainingData(File file, String encoding) throws IOException {
		final ArrayList<String> tokens = new ArrayList<String>();
		final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
		String line;
		while ((line = in.readLine()) != null) {
			// Splitting on one space keeps empty strings, so "a  b" gives "a", "", "b", and an
			// empty line adds one empty token.
			tokens.addAll(Arrays.asList(line.split(" ")));
		}
		in.close();
		return tokens;
	}
}
