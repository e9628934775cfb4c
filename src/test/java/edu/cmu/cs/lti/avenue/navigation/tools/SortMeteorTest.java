package edu.cmu.cs.lti.avenue.navigation.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SortMeteorTest {

	@Test
	public void printsSegmentsWithMostReorderingsFirstAndTotals() throws Exception {
		String dir = "example/projection/";
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout goes to a UTF-8 autoflushing buffer so the decode below matches byte for byte.
		// The finally block puts the real stream back even on failure.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SortMeteor.main(new String[] { dir + "funcwords.txt", dir + "refs.txt", dir + "output.txt", dir + "source.txt", dir + "parses.txt" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("newpair\ncontext: reorderings = 3\nsrcsent: el hombre vio al perro .\ntgtsent: the man saw the dog .\n\n"
				+ "newpair\ncontext: reorderings = 2\nsrcsent: Juan le dio un libro a Maria .\ntgtsent: John gave Mary a book .\n\n"
				+ "nOOV = 1\nnAddedLex = 1\nnMissingLex = 1\nnAddedFunc = 1\nnMissingFunc = 0\nnAddedPunc = 0\nnMissingPunc = 1\nnBadOrdering = 5\n\n"
				+ "TODO: Reorderings over sentence length.\nTODO: Max sentence length parameter.\n", out.toString("UTF-8"));
	}
}
