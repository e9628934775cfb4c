package edu.cmu.cs.lti.avenue.navigation.elicitation;

import edu.cmu.cs.lti.avenue.corpus.Alignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Properties;

/**
 * A person at the console is the informant: each prompt goes to standard error and each answer
 * is one line of standard input. Alignments are typed as on "aligned:" lines, e.g. ((1,1),(2,3)),
 * with 1-based token numbers, source first.
 */
public class HumanElicitor implements ElicitationInterface {

	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Both arguments are ignored.
	 */
	public HumanElicitor(Properties settings, String propertyNamespace) {
		// this elicitor doesn't need any parameters
	}

	/**
	 * An empty line keeps the alignment the pair carries; any other line replaces it.
	 */
	public SentencePair confirmAlignment(SentencePair sentencePair) {
		showTokens(sentencePair);
		System.err.println("Current alignment: " + sentencePair.getDisplayAlignment());
		System.err.print("Alignment (empty line keeps it): ");
		String line = readLine();
		if (line.trim().length() == 0) {
			return sentencePair;
		}
		return readAlignment(sentencePair, line);
	}

	public SentencePair elicitAlignment(SentencePair sentencePair) {
		showTokens(sentencePair);
		System.err.print("Alignment: ");
		return readAlignment(sentencePair, readLine());
	}

	/**
	 * The alignment the pair carried belonged to its old translation, so it is cleared first.
	 */
	public SentencePair elicitTranslation(SentencePair sentencePair) {
		System.err.println("Context: " + sentencePair.getContext());
		System.err.println("Please translate: " + sentencePair.getDisplaySourceSentence());
		System.err.print("Translation: ");
		String line = readLine();
		try {
			sentencePair.setAlignments(new Alignment("", sentencePair.getDisplaySourceTokens().length, sentencePair
					.getDisplayTargetTokens().length));
			sentencePair.setDisplayTargetSentence(line);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		return sentencePair;
	}

	private String readLine() {
		try {
			return in.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void showTokens(SentencePair sentencePair) {
		System.err.println("Source: " + numbered(sentencePair.getDisplaySourceTokens()));
		System.err.println("Target: " + numbered(sentencePair.getDisplayTargetTokens()));
	}

	private static String numbered(String[] tokens) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			builder.append(" " + (i + 1) + ":" + tokens[i]);
		}
		return builder.toString().trim();
	}

	/**
	 * Sets the typed alignment on the pair; a line that does not parse is reported and asked again.
	 */
	private SentencePair readAlignment(SentencePair sentencePair, String line) {
		while (true) {
			try {
				sentencePair.setAlignments(new Alignment(line, sentencePair.getDisplaySourceTokens().length, sentencePair
						.getDisplayTargetTokens().length));
				return sentencePair;
			} catch (ParseException e) {
				System.err.println("Not an alignment: " + e.getMessage());
				System.err.print("Alignment: ");
				line = readLine();
			}
		}
	}
}
