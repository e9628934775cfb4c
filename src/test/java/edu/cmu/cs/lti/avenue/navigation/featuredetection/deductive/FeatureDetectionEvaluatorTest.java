/*
 * Drives FeatureDetectionEvaluator.main through a generated properties file and checks its stdout
 * report. The report has a block per feature (expected WALS value, baseline, actual) and summary
 * coverage, precision, recall and F1 for both the detector and the baseline. evaluate does the
 * writing, the capture and the line-ending cleanup.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureDetectionEvaluatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Creates the parent directory so names with a folder, such as wals/datapoints.tsv, can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private String evaluate(String walsDir, String language, String features, String results)
			throws Exception {
		// The File returned by write is concatenated directly, so its path string goes into the
		// property value.
		File props = write("eval.properties", "global.walsDir=" + walsDir + "\n"
				+ "global.targetLanguage=" + language + "\n"
				+ "deduction.evaluation.featureNamesToEvaluateFile=" + features + "\n"
				+ "deduction.evaluation.resultsFile=" + write("results.txt", results) + "\n"
				+ "deduction.evaluation.outputReport=" + new File(tmp.getRoot(), "report.txt") + "\n");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FeatureDetectionEvaluator.main(new String[] { props.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// Carriage returns are removed so the multi-line assertions match on any platform.
		return out.toString().replace("\r", "");
	}

	@Test
	public void mainPrintsScoresForExample() throws Exception {
		// Two of the three features fired and both are right, so coverage is 2/3, precision 2/2
		// and recall 2/3. F1 is 2·1·0.667/1.667 = 80%.
		String out = evaluate("example/deductive/wals", "Turkish", "example/deductive/features.txt",
				"81A|||SOV\n69A|||Tense-aspect_suffixes\n112A|||NO_DATA\n");
		assertTrue(out, out.contains("COVERAGE: 66.67% (2/3)"));
		assertTrue(out, out.contains("BASELINE PREC: 66.67% (2/3)"));
		assertTrue(out, out.contains("PREC: 100% (2/2)\nRECALL: 66.67% (2/3)\nF1: 80%"));
	}

	@Test
	public void sumsOverTinyTable() throws Exception {
		// L: A right, B wrong (baseline too: w is the mode), C not fired, D no WALS data, E unlisted
		write("wals/datapoints.tsv", "language\tA\tB\tC\tD\nL\tx\ty\tz\t\nM\tx\tw\tz\tq\nN\tv\tw\tz\tq\n");
		String out = evaluate(tmp.getRoot() + "/wals", "L", write("features.txt", "A\nB\nC\nD\n").getPath(),
				"A|||x\nB|||w\nC|||NO_DATA\nD|||q\nE|||x\n");
		// A leading * marks a baseline or actual value that differs from the expected one.
		assertTrue(out, out.contains("FEATURE: B\nEXPECT: y\n*BASELINE: w\n*ACTUAL: w"));
		// A leading # marks a feature the detector left as NO_DATA.
		assertTrue(out, out.contains("FEATURE: C\nEXPECT: z\nBASELINE: z\n#ACTUAL: NO_DATA"));
		// With no expected value, D ends its block right after EXPECT and is left out of the
		// counts.
		assertTrue(out, out.contains("FEATURE: D\nEXPECT: NO_DATA\n\n"));
		assertTrue(out, !out.contains("FEATURE: E"));
		// A, B and C are counted; A and B fired, so coverage is 2/3. A is right and B wrong,
		// giving precision 1/2 and recall 1/3, so F1 = 2·0.5·0.333/0.833 = 40%. The baseline gets
		// A and C right, giving 2/3 throughout.
		assertTrue(out, out.contains("COVERAGE: 66.67% (2/3)"));
		assertTrue(out, out.contains("BASELINE F1: 66.67%"));
		assertTrue(out, out.contains("PREC: 50% (1/2)\nRECALL: 33.33% (1/3)\nF1: 40%"));
	}
}
