/*
 * Tests CorpusNavigator, the generation2 search over example/navigation. Full runs go through
 * navigate, which rewrites the output paths into the temporary folder, launches the navigator as a
 * separate JVM with text on its standard input, and reloads the navigated corpus it writes. One
 * test drives the navigator in-process through wantsToContinue and askNext, and another checks the
 * messages for heuristic and elicitor classes that cannot be loaded.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import static org.junit.Assert.*;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.navigation.elicitation.ElicitationException;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.HeuristicException;

import info.jonclark.properties.PropertyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorpusNavigatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package prefix for building the class names used in the loading-error cases.
	 */
	private static final String PKG = "edu.cmu.cs.lti.avenue.navigation.";

	/**
	 * The whole run under NullHeuristic: the opening book in order, then the search's picks (ties
	 * go to the earliest candidate, a chosen one is not proposed again, and the repeat of "the dog
	 * walks" is confirmed and counted once), a report and a snapshot per new pair past the book.
	 */
	@Test
	public void navigatesExampleCorpus() throws Exception {
		File out = tmp.getRoot();
		Corpus navigated = navigate("example/navigation/navigation.properties", "");
		ArrayList<String> sources = new ArrayList<String>();
		for (SentencePair pair : navigated.getSentences()) {
			sources.add(pair.getDisplaySourceSentence());
		}
		// The first four are the opening book; "the dog walks" then appears again as a search
		// pick, followed by the cat pairs.
		assertEquals("[the dog walks, the dogs walk, the dog walked, the dogs walked, the dog walks, the cat jumps, "
				+ "the cats jump]", sources.toString());

		String csv = new String(Files.readAllBytes(new File(out, "results.csv").toPath()), StandardCharsets.UTF_8);
		// The CSV report must contain a row where plural number is expressed.
		assertTrue(csv, csv.contains("any,np-number,num-pl,expressed,num-pl,"));
		// Snapshots go into one directory whose name starts with "navigation-", one file per new
		// pair past the book.
		File[] snapshotDirs = out.listFiles((dir, name) -> name.startsWith("navigation-"));
		assertEquals(1, snapshotDirs.length);
		assertEquals(6, snapshotDirs[0].list().length);
		// sentence0007 is the last snapshot and must show morphemes and full accuracy.
		String last = new String(Files.readAllBytes(new File(snapshotDirs[0], "sentence0007.results").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(last, last.contains("#####\nMORPHEMES:") && last.contains("ACCURACY: 5/5"));
	}

	/**
	 * HumanElicitor: each translation and alignment comes from standard input, and a malformed
	 * alignment line is asked again.
	 */
	@Test
	public void navigatesWithTypedAnswers() throws Exception {
		// Answers come in pairs of translation and alignment; the second alignment is missing its
		// closing parenthesis, so the next line is asked for and taken instead.
		Corpus navigated = navigate("example/navigation/human.properties", "el perro camina\n((1,1),(2,2),(3,3))\n"
				+ "los perros caminan\n((1,1),(2,2)\n((2,2),(3,3))\nel perro caminaba\n((1,1),(2,2),(3,3))\n");
		ArrayList<String> pairs = new ArrayList<String>();
		for (SentencePair pair : navigated.getSentences()) {
			pairs.add(pair.getDisplaySourceSentence() + " / " + pair.getDisplayTargetSentence() + " / "
					+ pair.getDisplayAlignment());
		}
		assertEquals("[the dog walks / el perro camina / ((1,1),(2,2),(3,3)), "
				+ "the dogs walk / los perros caminan / ((2,2),(3,3)), "
				+ "the dog walked / el perro caminaba / ((1,1),(2,2),(3,3))]", pairs.toString());
	}

	/** With a target above what the corpora hold, every pair is aligned, the last candidate too. */
	@Test
	public void alignsTheLastCandidateBeforeStopping() throws Exception {
		// Raising the target to 20, more than the corpora hold, makes the loop run until the
		// candidates are used up.
		Properties props = PropertyUtils.getProperties("example/navigation/navigation.properties");
		props.setProperty("navigation.targetSentenceCount", "20");
		CorpusNavigator navigator = new CorpusNavigator(props, "navigation");
		while (navigator.wantsToContinue()) {
			navigator.askNext();
		}
		// the two pairs of the opening book and the eleven candidates
		assertEquals(13, navigator.getNavigatedCorpus().getSentences().size());
	}

	/**
	 * Runs CorpusNavigator on the properties file, with its outputs moved into the temporary folder
	 * and the given text on standard input; returns the navigated corpus.
	 */
	private Corpus navigate(String propertiesFile, String input) throws Exception {
		Properties props = PropertyUtils.getProperties(propertiesFile);
		File out = tmp.getRoot();
		// The navigated corpus, the CSV results and the log directory are moved into the temporary
		// folder so nothing is written beside the example data.
		props.setProperty("navigation.navigatedCorpusFile", new File(out, "navigated.txt").getPath());
		props.setProperty("inference.eval.actualResults", new File(out, "results.csv").getPath());
		props.setProperty("global.logDir", out.getPath());
		File propsFile = new File(out, "nav.properties");
		props.store(new FileOutputStream(propsFile), null);

		// Output of the child JVM goes to run.log in the same folder.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CorpusNavigator.class.getName(), propsFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(out, "run.log")).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing the child's stdin marks the end of input after the given text.
		p.getOutputStream().close();
		// The run must exit with status 0; its corpus is then read back from navigated.txt.
		assertEquals(0, p.waitFor());

		return Serializer.loadSentencePairs(new File(out, "navigated.txt"), "UTF-8");
	}

	@Test
	public void loadingErrors() throws Exception {
		// Each case is a property, its bad value and a message fragment; a missing class and a
		// class without the needed constructor are tried for both the heuristic and the elicitor.
		String[][] cases = {
				{ "navigation.heuristic", PKG + "search.generation2.heuristics.Missing", "Heuristic class not found" },
				{ "navigation.heuristic", "java.lang.Object", "must define constructor" },
				{ "navigation.elicitor", "java.lang.Object", "must define constructor" },
				{ "navigation.elicitor", PKG + "elicitation.Missing", "class not found" } };
		for (String[] c : cases) {
			Properties props = PropertyUtils.getProperties("example/navigation/navigation.properties");
			props.setProperty(c[0], c[1]);
			try {
				new CorpusNavigator(props, "navigation");
				fail(c[1]);
			} catch (HeuristicException | ElicitationException e) {
				// A bad heuristic must raise HeuristicException and a bad elicitor
				// ElicitationException, with a message naming both the problem and the class.
				assertEquals(c[0].endsWith("heuristic"), e instanceof HeuristicException);
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]) && e.getMessage().contains(c[1]));
			}
		}
	}
}
