/*
 * Builds a sentence pair from space-split words, an alignment string and a source parse, then
 * projects the parse onto the target with ConstituentStructureProjector. The tests check the
 * projected tree and what ProjectionAnalyzer reads from it: failed rules, learned links and
 * learned rules. The last test checks countReorderings on hand-built alignments.
 */
package edu.cmu.cs.lti.avenue.projection;

import static org.junit.Assert.assertEquals;

import edu.cmu.cs.lti.avenue.corpus.RawAlignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentencePairFactory;
import edu.cmu.cs.lti.avenue.projection.ordering.EndpointOrderingModel;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import java.util.Arrays;

import org.junit.Test;

public class ProjectionTest {

	static final String TREE = "(S1 (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT the) (NN man)))))";

	/**
	 * The projected tree is stored back on the pair, because the ProjectionAnalyzer calls read it
	 * from there rather than from a return value.
	 */
	static SentencePair project(String source, String target, String alignment, String tree) throws Exception {
		SentencePair pair = SentencePairFactory.getInstance(-1, source.split(" "), target.split(" "), null, null, alignment, "", "",
				null, SmartTree.parse(tree, "n", SmartTree.LabelMode.LABEL_ALL_NODES), null, null, null, null, null);
		ConstituentStructureProjector projector = new ConstituentStructureProjector(new EndpointOrderingModel(true), new ProjectionConstraints());
		pair.setTargetConstituentStructure(projector.project(pair));
		return pair;
	}

	@Test
	public void projectsReorderedVpAndCollapsesCrossingVp() throws Exception {
		// Alignment pairs are 1-based (source,target). Here saw (3) goes to target 5, so vio ends
		// the VP while the object stays next to it, and the VP survives with its children in the
		// new order.
		SentencePair reordered = project("the dog saw the man", "el perro al hombre vio", "((1,1),(2,2),(3,5),(4,3),(5,4))", TREE);
		assertEquals("(S1 (S (NP (DT el) (NN perro)) (VP (NP (DT al) (NN hombre)) (VBD vio))))", reordered.getTargetConstituentStructure().toString());
		assertEquals(0, ProjectionAnalyzer.getFailedRules(reordered).size());

		// Here vio moves to the front and el perro separates it from the object, so no contiguous
		// VP span exists. The VP is dropped, its children hang directly under S, and its rule is
		// reported as failed.
		SentencePair crossing = project("the dog saw the man", "vio el perro al hombre", "((1,2),(2,3),(3,1),(4,4),(5,5))", TREE);
		assertEquals("(S1 (S (VBD vio) (NP (DT el) (NN perro)) (NP (DT al) (NN hombre))))", crossing.getTargetConstituentStructure().toString());
		assertEquals(Arrays.asList("VP -> VBD NP"), ProjectionAnalyzer.getFailedRules(crossing));
		assertEquals("S(n2)=S(t2)", ProjectionAnalyzer.getLearnedLinks(crossing).get(1));

		// an unaligned target word hangs under the lowest constituent covering it
		SentencePair gap = project("the dog", "el gran perro", "((1,1),(2,3))", "(S1 (NP (DT the) (NN dog)))");
		assertEquals("(S1 (NP (DT el) (X gran) (NN perro)))", gap.getTargetConstituentStructure().toString());
	}

	@Test
	public void learnedRulesAreEqualAcrossSentences() throws Exception {
		SentencePair first = project("the dog saw the man", "el perro al hombre vio", "((1,1),(2,2),(3,5),(4,3),(5,4))", TREE);
		// Same tree shape and alignment with different words. The learned rules compare equal with
		// the flag set to true, so they do not depend on the words themselves.
		SentencePair second = project("a cat saw a bird", "un gato un pájaro vio", "((1,1),(2,2),(3,5),(4,3),(5,4))", TREE.replace("the", "a"));
		assertEquals(ProjectionAnalyzer.getLearnedRules(first, true), ProjectionAnalyzer.getLearnedRules(second, true));
		assertEquals(4, ProjectionAnalyzer.getLearnedRules(first, false).size());
	}

	@Test
	public void countsAMovedBlockOnce() {
		// output "y z x" against reference "x y z"
		RawAlignment block = new RawAlignment();
		// targetTerminals are output positions and sourceTerminals are reference positions: output
		// 1–2 ("y z") align to reference 2–3, and output 3 ("x") to reference 1.
		block.targetTerminals = new int[] { 1, 2 };
		block.sourceTerminals = new int[] { 2, 3 };
		RawAlignment moved = new RawAlignment();
		moved.targetTerminals = new int[] { 3 };
		moved.sourceTerminals = new int[] { 1 };
		RawAlignment[] alignment = { block, moved };
		// The wider range counts the moved block as one reordering and the narrower range finds
		// none. An empty alignment with end -1 yields 0 instead of failing.
		assertEquals(1, ProjectionFeatureExtractor.countReorderings(alignment, 0, 2));
		assertEquals(0, ProjectionFeatureExtractor.countReorderings(alignment, 0, 1));
		assertEquals(0, ProjectionFeatureExtractor.countReorderings(new RawAlignment[0], 0, -1));
	}
}
