package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OverlapEvaluatorTest {

	@Test
	public void mainPrintsTokenEditDistance() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			OverlapEvaluator.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("3", out.toString().trim());
	}
}
