/*
 * Static readers over the Projection that ConstituentStructureProjector.lookup returns: rules come
 * from its pre-order constituent list, failures from its failure list, and links from a recursive
 * walk of its node tree. A CorpusException from lookup, such as for a pair without a source tree,
 * comes out as IllegalArgumentException.
 */
package edu.cmu.cs.lti.avenue.projection;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.projection.ConstituentStructureProjector.Node;
import edu.cmu.cs.lti.avenue.projection.ConstituentStructureProjector.Projection;
import edu.cmu.cs.lti.avenue.trees.cfg.CfgRule;
import edu.cmu.cs.lti.avenue.trees.cfg.SyncCfgRule;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.util.ArrayList;

/**
 * Reads what a projection teaches from a pair whose target constituent structure came from
 * ConstituentStructureProjector (a pair with any other target tree is projected anew with the
 * defaults). The results hold categories only, so equal rules from different sentences are equal.
 */
public class ProjectionAnalyzer {

	/**
	 * Returns one synchronous rule per projected constituent, in pre-order: the source rule of its
	 * source node, the target rule over its children in target order, and for each target child the
	 * source child it came from. Example: VP -> VBD NP projected as VP -> NP VBD. A target child
	 * that came from no source child (an unaligned token) is aligned to nothing.
	 * 
	 * @param includeUnaryRules false leaves out constituents whose source node has a single child,
	 *            such as S1 -> S
	 */
	public static ArrayList<SyncCfgRule> getLearnedRules(final SentencePair pair, final boolean includeUnaryRules) {
		final ArrayList<SyncCfgRule> rules = new ArrayList<SyncCfgRule>();
		for (final Node node : getProjection(pair).constituents) {
			// The test looks at source children only; the target side may still have several
			// children, for example when the single child's word links to two target tokens.
			if (!includeUnaryRules && node.source.getChildren().size() == 1)
				continue;
			final String[] targetChildren = new String[node.children.size()];
			final int[] alignment = new int[node.children.size()];
			for (int i = 0; i < targetChildren.length; i++) {
				targetChildren[i] = node.children.get(i).category;
				// sourceChild indexes the source node's children; an X token gives -1, and nodes
				// promoted from one failed source child share its index.
				alignment[i] = node.children.get(i).sourceChild;
			}
			// The source side is the source node as it stands, whatever part of it projected; the
			// target side lists the children in their sorted target order.
			rules.add(new SyncCfgRule(node.source.toCfgRule(), new CfgRule(node.category, targetChildren), alignment));
		}
		return rules;
	}

	/**
	 * Returns the source rule of each constituent that failed to project, e.g. "VP -> VBD NP".
	 */
	public static ArrayList<String> getFailedRules(final SentencePair pair) {
		final ArrayList<String> failed = new ArrayList<String>();
		for (final TreeNode node : getProjection(pair).failures) {
			failed.add(node.toCfgRule().toString());
		}
		return failed;
	}

	/**
	 * Returns one link per target node that came from a source node, in target pre-order, as
	 * source category and label = target category and label, e.g. "NP(n7)=NP(t5)".
	 */
	public static ArrayList<String> getLearnedLinks(final SentencePair pair) {
		final ArrayList<String> links = new ArrayList<String>();
		addLinks(getProjection(pair).root, links);
		return links;
	}

	private static void addLinks(final Node node, final ArrayList<String> links) {
		if (node.source != null) {
			// The target label is the pre-order number render assigned, with t prepended to match
			// the tree project returns; X pre-terminals have no source node and give no link.
			links.add(node.source.getValues().get(0) + "(" + node.source.getNodeLabel() + ")=" + node.category + "(t" + node.targetLabel + ")");
		}
		for (final Node child : node.children) {
			addLinks(child, links);
		}
	}

	private static Projection getProjection(final SentencePair pair) {
		try {
			return ConstituentStructureProjector.lookup(pair);
		} catch (CorpusException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
