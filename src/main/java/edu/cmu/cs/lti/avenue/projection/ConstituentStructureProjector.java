/*
 * Turns a source tree and a word alignment into a target tree in three steps. A Projector numbers
 * the source words, builds link lists both ways and builds Node objects from the root down. render
 * writes the nodes as bracketed text and numbers them, and project parses that text into a
 * SmartTree and keeps the Projection behind it. The static map lets ProjectionAnalyzer reach the
 * nodes, with their source links, from the pair's target tree alone. One claimed array, shared by
 * the whole walk, makes each target token appear once.
 */
package edu.cmu.cs.lti.avenue.projection;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.RawAlignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.projection.ordering.EndpointOrderingModel;
import edu.cmu.cs.lti.avenue.projection.ordering.OrderingModel;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * Projects a pair's source constituent structure across its normalized (many-to-many) alignment
 * onto the normalized target tokens.
 * <p>
 * A source constituent projects when some target token is aligned to its words and every aligned
 * token between the first and the last of those is aligned only to its words (see
 * ProjectionConstraints for unaligned tokens in between). It becomes a target node of the same
 * category. A constituent that does not project is collapsed: its children are promoted to the
 * nearest projected ancestor and it is recorded as a failure. The source root always projects,
 * over the whole target sentence. Siblings are put in target order by the OrderingModel.
 * <p>
 * Every target token becomes exactly one pre-terminal (TAG token). An aligned token takes the tag
 * of the first source word aligned to it and sits where that word's projection lands; an unaligned
 * token gets the tag X under the lowest projected constituent whose span covers it. Example: the
 * source (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT the) (NN man)))) with the target
 * "el perro al hombre vio" (1-1 2-2 3-5 4-3 5-4) gives
 * (S (NP (DT el) (NN perro)) (VP (NP (DT al) (NN hombre)) (VBD vio))).
 */
public class ConstituentStructureProjector {

	static final String UNALIGNED_TAG = "X";

	/**
	 * A node of a projected tree: a projected constituent, or a pre-terminal for one target token.
	 */
	static class Node {
		/** the source node it came from; null for an unaligned target token */
		final TreeNode source;
		final String category;
		/** the 0-based index of the child of the parent's source node it came through; -1 if none */
		final int sourceChild;
		/**
		 * Put into target order by build once all of them are collected.
		 */
		final ArrayList<Node> children = new ArrayList<Node>();
		/** the 1-based target span */
		int left;
		int right;
		/** the target token of a pre-terminal; null for a constituent */
		String word;
		/** the labeling index of the node in the projected tree */
		int targetLabel;

		Node(final TreeNode source, final String category, final int sourceChild) {
			this.source = source;
			this.category = category;
			this.sourceChild = sourceChild;
		}
	}

	/**
	 * The projection of one pair: the projected tree and its text, its constituents in pre-order
	 * and the source constituents that failed to project.
	 */
	static class Projection {
		Node root;
		String text;
		/**
		 * Filled as the walk runs, parent before children, so it is in pre-order; failures follow
		 * the same walk.
		 */
		final ArrayList<Node> constituents = new ArrayList<Node>();
		final ArrayList<TreeNode> failures = new ArrayList<TreeNode>();
	}

	/**
	 * The projections behind the trees this class returned, so that ProjectionAnalyzer can recover
	 * the links from the pair's target tree. Keyed by identity, since pairs often have no id.
	 */
	private static final IdentityHashMap<SmartTree, Projection> projections = new IdentityHashMap<SmartTree, Projection>();

	private final OrderingModel orderingModel;
	private final ProjectionConstraints constraints;

	public ConstituentStructureProjector(final OrderingModel orderingModel, final ProjectionConstraints constraints) {
		this.orderingModel = orderingModel;
		this.constraints = constraints;
	}

	/**
	 * Returns the projected target tree, labeled "t" on all nodes; it does not set it on the pair.
	 * 
	 * @throws CorpusException if the pair has no source constituent structure
	 */
	public SmartTree project(final SentencePair pair) throws CorpusException {
		final Projection projection = getProjection(pair);
		try {
			final SmartTree tree = SmartTree.parse(projection.text, "t", SmartTree.LabelMode.LABEL_ALL_NODES);
			// Keyed by this exact tree object, so lookup will not find an equal tree that is a
			// different object and will project that pair again.
			projections.put(tree, projection);
			return tree;
		} catch (ParseException e) {
			throw new CorpusException("Projected tree cannot be parsed: " + projection.text);
		}
	}

	/**
	 * Returns the projection behind the pair's target tree, or projects the pair anew (with the
	 * endpoint ordering and default constraints) if that tree did not come from this class.
	 */
	static Projection lookup(final SentencePair pair) throws CorpusException {
		final Projection projection = projections.get(pair.getTargetConstituentStructure());
		if (projection != null)
			return projection;
		// A fallback projection is not stored, so each lookup for such a pair projects it again.
		return new ConstituentStructureProjector(new EndpointOrderingModel(true), new ProjectionConstraints()).getProjection(pair);
	}

	private Projection getProjection(final SentencePair pair) throws CorpusException {
		if (pair.getSourceConstituentStructure() == null) {
			throw new CorpusException("No source constituent structure to project: " + pair);
		}
		final Projection projection = new Projector(pair).projection;
		final StringBuilder builder = new StringBuilder();
		// A one-element array is a counter shared through the recursion; starting it at 0 gives
		// the root label 1.
		render(projection.root, builder, new int[] { 0 });
		projection.text = builder.toString();
		return projection;
	}

	/**
	 * Writes the node in the syntax SmartTree parses, numbering the nodes in pre-order as
	 * LABEL_ALL_NODES does.
	 */
	private static void render(final Node node, final StringBuilder builder, final int[] nextLabel) {
		node.targetLabel = ++nextLabel[0];
		builder.append("(" + node.category);
		if (node.word != null) {
			builder.append(" " + quote(node.word));
		}
		for (final Node child : node.children) {
			builder.append(" ");
			render(child, builder, nextLabel);
		}
		builder.append(")");
	}

	/**
	 * Quotes a token SmartTree would otherwise not read back as one value.
	 */
	static String quote(final String token) {
		// A token with whitespace or parentheses, or one starting with a quote, is wrapped in
		// double quotes so that, for example, ( reads back as one value; a quote inside a token is
		// left as it is.
		return token.startsWith("\"") || token.matches(".*[\\s()].*") ? "\"" + token + "\"" : token;
	}

	/**
	 * The state of projecting one pair.
	 */
	private class Projector {
		private final Projection projection = new Projection();
		private final String[] targetTokens;
		/** 1-based: the target positions aligned to each source position, and vice versa */
		private final ArrayList<ArrayList<Integer>> targetsOf = new ArrayList<ArrayList<Integer>>();
		private final ArrayList<ArrayList<Integer>> sourcesOf = new ArrayList<ArrayList<Integer>>();
		/** the first and last source position under each source node */
		private final IdentityHashMap<TreeNode, int[]> sourceSpans = new IdentityHashMap<TreeNode, int[]>();
		/**
		 * claimed[t] turns true once target token t (1-based, index 0 unused) gets a pre-terminal,
		 * so no token is placed twice and build knows which tokens remain for X.
		 */
		private final boolean[] claimed;

		Projector(final SentencePair pair) {
			final TreeNode sourceRoot = pair.getSourceConstituentStructure().getRootNode();
			this.targetTokens = pair.getNormalizedTargetTokens();
			this.claimed = new boolean[targetTokens.length + 1];

			// Leaves are numbered 1 to nSource from left to right, so the call returns nSource +
			// 1.
			final int nSource = computeSourceSpans(sourceRoot, 1) - 1;
			for (int i = 0; i <= nSource; i++)
				targetsOf.add(new ArrayList<Integer>());
			for (int i = 0; i <= targetTokens.length; i++)
				sourcesOf.add(new ArrayList<Integer>());
			// a group links each of its source words to each of its target words; links beyond
			// either sentence are ignored
			for (final RawAlignment group : pair.getNormalizedAlignment().getRawAlignments()) {
				for (final int s : group.sourceTerminals) {
					for (final int t : group.targetTerminals) {
						if (s >= 1 && s <= nSource && t >= 1 && t <= targetTokens.length) {
							targetsOf.get(s).add(t);
							sourcesOf.get(t).add(s);
						}
					}
				}
			}

			// The root gets the whole target span without calling getTargetSpan, which is why it
			// always projects, even with no links at all.
			projection.root = build(sourceRoot, -1, new int[] { 1, targetTokens.length });
		}

		/**
		 * Records the source span of every node; returns the position after the last terminal.
		 */
		private int computeSourceSpans(final TreeNode node, int nextPosition) {
			// Only a node without children takes a position; an inner node spans its first to last
			// leaf. A root whose first child has two leaves and whose second child is a leaf gets
			// [1, 3], and the first child gets [1, 2].
			final int first = nextPosition;
			if (node.getChildren().isEmpty()) {
				nextPosition++;
			}
			for (final TreeNode child : node.getChildren()) {
				nextPosition = computeSourceSpans(child, nextPosition);
			}
			sourceSpans.put(node, new int[] { first, nextPosition - 1 });
			return nextPosition;
		}

		/**
		 * Returns the target span {left, right} the source node projects to, or null if it does
		 * not project.
		 */
		private int[] getTargetSpan(final TreeNode node) {
			final int[] sourceSpan = sourceSpans.get(node);
			// Starting from MAX and MIN leaves left > right only when no word under the node is
			// linked.
			int left = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			for (int s = sourceSpan[0]; s <= sourceSpan[1]; s++) {
				for (final int t : targetsOf.get(s)) {
					left = Math.min(left, t);
					right = Math.max(right, t);
				}
			}
			if (left > right)
				return null;
			// Every token between the outermost links must link only inside the source span. In
			// the class example the VP covers source 3..5, linked to 5, 3, 4, so its span is [3,
			// 5]; tokens 3, 4, 5 link back to 4, 5, 3, so it projects.
			for (int t = left; t <= right; t++) {
				// An unlinked token in between fails the node only when gaps are disallowed;
				// otherwise it later becomes an X child.
				if (sourcesOf.get(t).isEmpty() && !constraints.allowUnalignedGaps)
					return null;
				for (final int s : sourcesOf.get(t)) {
					if (s < sourceSpan[0] || s > sourceSpan[1])
						return null;
				}
			}
			return new int[] { left, right };
		}

		/**
		 * Builds the target node of a projecting source constituent over the given target span.
		 */
		private Node build(final TreeNode source, final int sourceChild, final int[] span) {
			final Node node = new Node(source, source.getValues().get(0), sourceChild);
			node.left = span[0];
			node.right = span[1];
			// Added before its children are built, which is what puts constituents in pre-order.
			projection.constituents.add(node);

			final ArrayList<TreeNode> sourceChildren = source.getChildren();
			for (int i = 0; i < sourceChildren.size(); i++) {
				// The child index i travels with everything the child contributes, through failed
				// levels too, so promoted nodes still name the source child they came from.
				collect(sourceChildren.get(i), i, node.children);
			}
			// unaligned tokens in the span not taken by a lower constituent
			for (int t = span[0]; t <= span[1]; t++) {
				// This runs after the children are built, so tokens a lower constituent already
				// took, as words or as X, are skipped.
				if (!claimed[t]) {
					node.children.add(preterminal(null, UNALIGNED_TAG, -1, t));
				}
			}
			// Collections.sort is stable, so children the ordering model ranks equal keep their
			// collected order.
			Collections.sort(node.children, new Comparator<Node>() {
				public int compare(final Node n1, final Node n2) {
					return orderingModel.compare(new int[] { n1.left, n1.right }, new int[] { n2.left, n2.right });
				}
			});
			return node;
		}

		/**
		 * Adds what the source node, reached through the given child of the projected parent,
		 * contributes to the parent's children.
		 */
		private void collect(final TreeNode source, final int sourceChild, final ArrayList<Node> siblings) {
			if (source.getChildren().isEmpty()) {
				// a source word: one pre-terminal per target token aligned to it not yet taken
				final int position = sourceSpans.get(source)[0];
				// A word linked to several target tokens yields one pre-terminal per token, all
				// with its tag. A token an earlier source word already claimed is skipped, which
				// is how the first linked word fixes the tag.
				for (final int t : targetsOf.get(position)) {
					if (!claimed[t]) {
						siblings.add(preterminal(source, source.getValues().get(0), sourceChild, t));
					}
				}
				return;
			}
			final int[] span = getTargetSpan(source);
			if (span != null) {
				siblings.add(build(source, sourceChild, span));
			} else {
				// A failed constituent adds no node; its children go into the same siblings list
				// under the same sourceChild, and each is free to project, fail again or yield
				// words.
				projection.failures.add(source);
				for (final TreeNode child : source.getChildren()) {
					collect(child, sourceChild, siblings);
				}
			}
		}

		private Node preterminal(final TreeNode source, final String tag, final int sourceChild, final int t) {
			// Claiming here keeps later source words and the X pass from reusing this token.
			claimed[t] = true;
			final Node node = new Node(source, tag, sourceChild);
			node.left = t;
			node.right = t;
			// targetTokens is 0-based while spans are 1-based.
			node.word = targetTokens[t - 1];
			return node;
		}
	}
}
