/*
 * Prepares sentence pairs for the ATAVI viewer and writes one text file per pair. Optional first
 * steps give a side a flat tree (generateDummyCStruct) or project the source tree onto the target
 * (project). The comment text is then built from the basic fields and from the projection
 * features, and writeAtaviSentence writes it after the pair's serialized record. All methods are
 * static and share no state. The feature comments read the alignment and the trees, so any
 * projection has to happen before they are built.
 */
package edu.cmu.cs.lti.avenue.atavi;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.RawAlignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.projection.ConstituentStructureProjector;
import edu.cmu.cs.lti.avenue.projection.ProjectionAnalyzer;
import edu.cmu.cs.lti.avenue.projection.ProjectionConstraints;
import edu.cmu.cs.lti.avenue.projection.ProjectionFeatureExtractor;
import edu.cmu.cs.lti.avenue.projection.ordering.EndpointOrderingModel;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Prepares sentence pairs for the ATAVI alignment and tree viewer and writes them to its sentence
 * folder, one file per sentence.
 */
public class AtaviWrapper {

	/**
	 * Gives one side of the pair a flat constituent structure for when no parse exists: a root S
	 * over one (X token) per normalized token, e.g. (S (X the) (X dog)).
	 * 
	 * @param target true for the target side (labels t1, t2, ...), false for the source side (n1,
	 *            n2, ...)
	 */
	public static void generateDummyCStruct(final SentencePair pair, final boolean target) throws ParseException {
		final String[] tokens = target ? pair.getNormalizedTargetTokens() : pair.getNormalizedSourceTokens();
		final StringBuilder builder = new StringBuilder("(S");
		for (final String token : tokens) {
			// A token is wrapped in double quotes if it starts with a double quote or contains
			// whitespace or parentheses, because a bare "(" or ")" would otherwise be read as tree
			// structure; e.g. the token a(b becomes (X "a(b").
			builder.append(" (X " + (token.startsWith("\"") || token.matches(".*[\\s()].*") ? "\"" + token + "\"" : token) + ")");
		}
		builder.append(")");
		final SmartTree tree = SmartTree.parse(builder.toString(), target ? "t" : "n", SmartTree.LabelMode.LABEL_ALL_NODES);
		if (target) {
			pair.setTargetConstituentStructure(tree);
		} else {
			pair.setSourceConstituentStructure(tree);
		}
	}

	/**
	 * Projects the pair's source constituent structure onto its target side, as NavigatorOracle
	 * does.
	 * 
	 * @param verbose print the projected tree and the failed rules to stderr
	 * @param keepExisting leave a target constituent structure the pair already has
	 */
	public static void project(final SentencePair pair, final boolean verbose, final boolean keepExisting) throws CorpusException {
		// When keepExisting is set and a target tree is present, the method returns at once, so
		// nothing is printed even in verbose mode.
		if (keepExisting && pair.getTargetConstituentStructure() != null)
			return;
		// A new projector is built on every call, so no projector instance is shared between
		// pairs.
		final ConstituentStructureProjector projector = new ConstituentStructureProjector(new EndpointOrderingModel(true), new ProjectionConstraints());
		pair.setTargetConstituentStructure(projector.project(pair));
		if (verbose) {
			System.err.println("PROJECTED: " + pair.getTargetConstituentStructure());
			for (final String rule : ProjectionAnalyzer.getFailedRules(pair)) {
				System.err.println("FAILED RULE: " + rule);
			}
		}
	}

	/**
	 * Returns the pair's id (if any), sentences, alignment, context and comment, one per line.
	 */
	public static String getBasicSentenceComments(final SentencePair pair) {
		final StringBuilder builder = new StringBuilder();
		// An id of -1 marks a pair without an id, and the ID line is then left out.
		if (pair.getId() != -1) {
			builder.append("ID: " + pair.getId() + "\n");
		}
		builder.append("SOURCE: " + pair.getDisplaySourceSentence() + "\n");
		builder.append("TARGET: " + pair.getDisplayTargetSentence() + "\n");
		builder.append("ALIGNMENT: " + pair.getDisplayAlignment() + "\n");
		builder.append("CONTEXT: " + pair.getContext() + "\n");
		builder.append("COMMENT: " + pair.getComment() + "\n");
		return builder.toString();
	}

	/**
	 * Returns the features of the pair's projection, one per line: reorderings among the alignment
	 * groups, unaligned source and target words (normalized), and the constituents that failed to
	 * project. The pair must have a source constituent structure.
	 */
	public static String getProjectionFeaturesComments(final SentencePair pair) {
		final String[] source = pair.getNormalizedSourceTokens();
		final String[] target = pair.getNormalizedTargetTokens();
		final RawAlignment[] alignment = pair.getNormalizedAlignment().getRawAlignments();
		// The arrays are one slot longer than the token counts because alignment indices are
		// 1-based, and slot 0 is never read; an index larger than the token count throws
		// ArrayIndexOutOfBoundsException.
		final boolean[] sourceAligned = new boolean[source.length + 1];
		final boolean[] targetAligned = new boolean[target.length + 1];
		for (final RawAlignment group : alignment) {
			for (final int s : group.sourceTerminals)
				sourceAligned[s] = true;
			for (final int t : group.targetTerminals)
				targetAligned[t] = true;
		}

		final StringBuilder builder = new StringBuilder();
		builder.append("REORDERINGS: " + ProjectionFeatureExtractor.countReorderings(alignment, 0, target.length - 1) + "\n");
		// The words are joined with ", ", so a side with every word aligned gives an empty value
		// after the label.
		builder.append("UNALIGNED SOURCE WORDS: " + getUnaligned(source, sourceAligned) + "\n");
		builder.append("UNALIGNED TARGET WORDS: " + getUnaligned(target, targetAligned) + "\n");
		builder.append("FAILED CONSTITUENTS: " + ProjectionAnalyzer.getFailedRules(pair).size() + "\n");
		return builder.toString();
	}

	private static String getUnaligned(final String[] tokens, final boolean[] aligned) {
		final ArrayList<String> unaligned = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++) {
			// Token i (0-based) is flagged in slot i+1. E.g. for tokens [the, dog] and alignment
			// ((2,1)), only sourceAligned[2] is set, so "the" is reported as unaligned.
			if (!aligned[i + 1])
				unaligned.add(tokens[i]);
		}
		return String.join(", ", unaligned);
	}

	/**
	 * Writes the pair's record (with both constituent structures) followed by the comments to
	 * sentence&lt;index&gt;.txt in UTF-8, creating the folder if it is missing.
	 */
	public static void writeAtaviSentence(final File outDir, final int index, final SentencePair pair, final String comments) throws IOException {
		// mkdirs runs only when the path is not a directory; an existing plain file with this name
		// also ends in the IOException.
		if (!outDir.isDirectory() && !outDir.mkdirs()) {
			throw new IOException("Cannot create the ATAVI sentence folder: " + outDir);
		}
		// An existing file for the same index is truncated and overwritten.
		final PrintWriter out = new PrintWriter(new File(outDir, "sentence" + index + ".txt"), "UTF-8");
		out.println(pair.serialize());
		out.println();
		out.print(comments);
		out.close();
	}
}
