/*
 * Tests the phi-plus mapping, which pairs each labeled node of a feature structure with a node
 * number in the constituent structure. The first test runs the command-line tool end to end. It
 * writes a corpus file and a properties file into a temporary folder, calls main with the
 * properties path, and reads the output back through Serializer to check the mapping string and
 * the ultimate head of the root. The second test calls findMatchingNode directly through the phi
 * helper on parsed trees.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.cs.lti.avenue.corpus.PhiPlusMapping;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

public class PhiPlusMapperTest {

	/**
	 * Each test gets a fresh directory, and the rule deletes it afterwards, so the input,
	 * properties and output files never leak between runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Heads: NP over a lone DT is a two-node cycle, broken by making DT its own head; in the
	 * VP the last of VBD and SBAR wins; IN and "." are headed by their parents. The modifier
	 * has no cue and falls back to the top node. The output is written in the configured encoding.
	 */
	@Test
	public void writesAPhiPlusLineThatSerializerReadsBack() throws Exception {
		final File in = tmp.newFile("cf.txt");
		final File out = new File(tmp.getRoot(), "phi.txt");
		final File props = tmp.newFile("phi.properties");
		// The corpus is written as ISO-8859-1, so the Ç becomes a single byte, and the properties
		// name the same encoding. Reading it with any other charset would change the source
		// sentence asserted below.
		Files.write(in.toPath(), ("newpair\nsrcsent: \u00c7a said that he left.\n"
				+ "fstruct: ((actor ((np-function fn-actor))) (comp ((c-function fn-comp))) (modifier ((mod-role role-location))))\n"
				+ "cstruct: (S1 (S (NP (DT \u00c7a)) (VP (VBD said) (SBAR (IN that) (S (NP (PRP he)) (VP (VBD left))))) (. .)))\n")
				.getBytes("ISO-8859-1"));
		// Backslashes become forward slashes because Properties treats a backslash as an escape,
		// which would garble a Windows path.
		Files.write(props.toPath(), ("global.encoding=ISO-8859-1\npaths.cfUntranslatedCorpus=" + in.getPath().replace('\\', '/')
				+ "\npaths.phiUntranslatedCorpus=" + out.getPath().replace('\\', '/') + "\n").getBytes("UTF-8"));

		final java.io.InputStream stdin = System.in; // main closes its stdin reader
		// An empty stream makes any read from stdin hit end of input at once instead of blocking
		// the test.
		System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
		try {
			PhiPlusMapper.main(new String[] { props.getPath() });
		} finally {
			// Restored in finally so later tests see the real stdin even if main throws.
			System.setIn(stdin);
		}

		final SentencePair pair = Serializer.loadSentencePairs(out, "ISO-8859-1").getSentences().get(0);
		assertEquals("\u00c7a said that he left.", pair.getDisplaySourceSentence());
		final PhiPlusMapping mapping = pair.getPhiPlusMapping();
		assertEquals("[[0],[2],[6],[0]] [1,4,3,3,6,5,8,6,11,10,10,12,12,1]", mapping.toString());
		assertEquals("(VBD left)", mapping.getUltimateHead(pair, pair.getSourceConstituentStructure().getRootNode())
				.toString());
	}

	/**
	 * The f-structure is labeled on odd levels with prefix f, and the c-structure on all nodes
	 * with prefix n. Labels start at 1, so result[0] holds f1's match, and each entry is a
	 * c-structure node number like those in the expected arrays.
	 */
	private static int[] phi(String f, String c) throws Exception {
		final SmartTree fStruct = SmartTree.parse(f, "f", SmartTree.LabelMode.LABEL_ODD_NODES);
		final SmartTree cStruct = SmartTree.parse(c, "n", SmartTree.LabelMode.LABEL_ALL_NODES);
		final int[] result = new int[fStruct.getLabeledNodes().size()];
		for (TreeNode fNode : fStruct.getLabeledNodes()) {
			result[fNode.getTreeLabelingIndex() - 1] = PhiPlusMapper.findMatchingNode(fNode, cStruct.getAllNodes());
		}
		return result;
	}

	/**
	 * The first entry of each expected array belongs to f1, the whole feature structure, and is
	 * node 1 (S1) in every case here.
	 */
	@Test
	public void mapsRolesToTheirConstituents() throws Exception {
		// the undergoer beside a recipient skips the first object NP; a recipient is taken as a subject
		assertArrayEquals(new int[] { 1, 3, 3, 9 }, phi(
				"((actor ((np-function fn-actor))) (recipient ((np-function fn-goal))) (undergoer ((np-function fn-undergoer))))",
				"(S1 (S (NP (PRP I)) (VP (VBD gave) (NP (PRP him)) (NP (DT a) (NN book)))))"));
		// the causative undergoer is the first NP below the VP
		assertArrayEquals(new int[] { 1, 3, 8 }, phi(
				"((causer ((np-function fn-actor))) (causative-undergoer ((np-function fn-undergoer))))",
				"(S1 (S (NP (PRP I)) (VP (VBD made) (S (NP (PRP him)) (VP (VB eat))))))"));
		// with no NP, an imperative subject is the placeholder 1000
		assertArrayEquals(new int[] { 1, 1000 }, phi("((actor ((np-function fn-actor))) (c-mood minor-imperative))",
				"(S1 (S (VP (VB Sleep)) (. .)))"));
		// a role under a complement clause is matched within the subordinate clause
		assertArrayEquals(new int[] { 1, 10 }, phi("(comp (actor ((np-function fn-actor))))",
				"(S1 (S (NP (DT This)) (VP (VBD said) (SBAR (IN that) (S (NP (PRP he)) (VP (VBD left)))))))"));
	}
}
