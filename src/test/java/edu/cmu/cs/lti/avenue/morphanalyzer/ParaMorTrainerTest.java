/*
 * Runs ParaMorTrainer.main end to end, then checks the model it leaves on disk. The test writes an
 * elicitation corpus, an induction corpus and a properties file in ISO-8859-1, and captures stdout
 * to read the reported paradigm count. It then loads the model into a fresh ParaMor to check the
 * paradigms, a segmentation, and that a non-ASCII word survives the change of encoding.
 */
package edu.cmu.cs.lti.avenue.morphanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.cs.lti.avenue.morphology.ParaMor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParaMorTrainerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testMainWritesLoadableModel() throws Exception {
		final File corpus = write("corpus.txt", "encoding: UTF-8\nnewpair\nsrcsent: the dogs sing\n"
				+ "tgtsent: los perros cantan\naligned: ((1,1),(2,2),(3,3))\n");
		// double spaces give empty tokens; the induction corpus is read in the configured encoding
		final File induction = write("induction.txt", "perro gato gatos  casa casas libro libros a\u00f1o\n"
				+ "hablo hablas habla hablamos hablan canto cantas canta cantamos  bailo bailas baila bailamos bailan\n");
		final File model = new File(tmp.getRoot(), "paramor.model");
		// global.encoding matches the encoding write uses, so the one-byte ñ in the induction
		// corpus is read back as the intended character.
		final File props = write("paramor.properties", "global.encoding=ISO-8859-1\npaths.mergedCorpus=" + path(corpus)
				+ "\nmorphology.inductionCorpus=" + path(induction) + "\nmorphAnalyzer.segmenterSaveFile="
				+ path(model) + "\n");

		// System.out is global, so it is restored in finally; otherwise a failing main would leave
		// later tests printing into this buffer.
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ParaMorTrainer.main(new String[] { props.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// The captured text is also the failure message, so a wrong count shows the whole trainer
		// output.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Found 3 paradigms."));

		// Empty properties are enough to load the model, so everything the assertions need comes
		// from the model file itself.
		final ParaMor loaded = new ParaMor(new Properties());
		loaded.loadSegmentationModel(model);
		assertEquals(3, loaded.getAllParadigms().size());
		// "perros" and "cantan" come only from the elicitation corpus
		assertEquals("Paradigm 0 {Ø, s} with 7 stems: baila, canta, casa, gato, habla, libro, perro", loaded
				.getAllParadigms().get(0).toString());
		// "cantan" occurs only in the elicitation corpus, yet it still receives stem and suffix
		// cuts from the induced paradigms.
		assertArrayEquals(new String[] { "cant", "a", "n" }, loaded.getCombinedSegmentation("cantan"));
		// The model is read as UTF-8 even though its inputs were ISO-8859-1. The newline before
		// "año" and the space after it check that the word starts a line intact.
		assertTrue(new String(Files.readAllBytes(model.toPath()), "UTF-8").contains("\na\u00f1o "));
	}

	/**
	 * Writes ISO-8859-1 so the files match the global.encoding set in the properties.
	 */
	private File write(String name, String text) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file;
	}

	/**
	 * Absolute paths are used so the trainer finds the files whatever its working directory is.
	 */
	private static String path(File file) {
		// properties files treat backslashes as escapes
		return file.getAbsolutePath().replace('\\', '/');
	}
}
