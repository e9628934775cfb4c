/*
 * Trains a tiny ParaMor model in memory, saves it, and writes a hand-made tag file, an input
 * corpus and a properties file into a temporary folder. It then runs MorphologicalAnalyzer.main
 * and reads back the factored output. Each output token has the form word|stem|paradigm|feature
 * value.
 */
package edu.cmu.cs.lti.avenue.morphanalyzer;

import static org.junit.Assert.assertEquals;

import edu.cmu.cs.lti.avenue.morphology.ParaMor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MorphologicalAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testMainTagsLearnedMorphemes() throws Exception {
		final ParaMor paraMor = new ParaMor(new Properties());
		paraMor.induceMorphology(Arrays.asList("perro perros gato gatos lobo lobos kamina".split(" ")));
		final File model = tmp.newFile();
		paraMor.saveSegmentationModel(model);
		// learned with other flags than the analyzer looks up with
		final File tags = write("tags", "<FEATURE>\n<NAME>np-number</NAME>\n<ENTRY><VALUE>num-pl</VALUE> <MORPHEME>s</MORPHEME> "
				+ "<ME>true</ME><DEPENDENT>false</DEPENDENT><GOVERNOR>true</GOVERNOR><PARADIGMS>0,</PARADIGMS> "
				+ "<WORD>gato s</WORD> </ENTRY>\n</FEATURE>\n");
		final File in = write("in.txt", "lobos kamina\ngato\n");
		final File out = new File(tmp.getRoot(), "out.txt");
		// Forward slashes keep the Properties loader from reading Windows path separators as
		// escape characters.
		final File props = write("props", "morphAnalyzer.segmenterSaveFile=" + model.getPath().replace('\\', '/')
				+ "\nmorphAnalyzer.tagSaveFile=" + tags.getPath().replace('\\', '/') + "\nmorphAnalyzer.inputCorpus="
				+ in.getPath().replace('\\', '/') + "\nmorphAnalyzer.factoredOutputCorpus=" + out.getPath().replace('\\', '/'));

		// main takes the path of the properties file as its only argument.
		MorphologicalAnalyzer.main(new String[] { props.getPath() });
		// lobos splits as lobo+s in paradigm 0, and s is tagged num-pl. kamina fits no paradigm,
		// so it gets NONE and N/A. gato is in paradigm 0 but carries no tagged morpheme, so it
		// gets N/A. Each input line becomes one output line.
		assertEquals(Arrays.asList("lobos|lobo|0|num-pl kamina|kamina|NONE|N/A", "gato|gato|0|N/A"),
				Files.readAllLines(out.toPath()));
	}

	/**
	 * Writes UTF-8 text into the temporary folder and returns the file, whose path the properties
	 * file then refers to.
	 */
	private File write(String name, String text) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
}
