/*
 * Tests FeatureStructureManager against the example spec and f-structure files. It checks the
 * counts read from the spec, the contexts and feature specs built from it, and child lookups by
 * type. It also checks that validation accepts every example structure and rejects unknown
 * features or values.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

import static org.junit.Assert.*;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager.Type;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class FeatureStructureManagerTest {

	private static final File SPEC = new File("example/spec.xml");

	/**
	 * Every test parses f-structures with the "f" prefix and LABEL_ODD_NODES.
	 */
	private static SmartTree parse(String s) throws Exception {
		return SmartTree.parse(s, "f", SmartTree.LabelMode.LABEL_ODD_NODES);
	}

	@Test
	public void mainLoadsSpecAndCounts() throws Exception {
		// main runs on the spec path first and must not throw; the counts then come from a
		// separately built manager.
		FeatureStructureManager.main(SPEC.getPath());
		FeatureStructureManager man = new FeatureStructureManager(SPEC);
		assertEquals(3, man.getNumClauses());
		assertEquals(4, man.getNumParticipants());
		assertEquals(8, man.getNumClauseFeatures());
		assertEquals(3, man.getMaximumClauseFeatureValues());
		assertEquals(9, man.getNumNounFeatures());
		assertEquals(4, man.getMaximumNounFeatureValues());
		assertEquals(2, man.getNumConjunctionFeatures());
		assertEquals(2, man.getNumModifierFeatures());
	}

	@Test
	public void contextsSpecsAndChildren() throws Exception {
		FeatureStructureManager man = new FeatureStructureManager(SPEC);

		// root, 4 root/participant, 3 clauses with 4 clause/participant each, 4 participants, 2 conjunctions, modifier
		HashSet<Integer> ids = new HashSet<Integer>();
		HashSet<String> names = new HashSet<String>();
		// Ids and names go into sets, so a duplicate would lower the counts checked below.
		for (FeatureContext c : man.getFeatureContexts()) {
			ids.add(c.id);
			names.add(c.name);
		}
		assertEquals(27, ids.size());
		assertTrue(ids.contains(FeatureContext.ROOT.id) && !ids.contains(FeatureContext.ANY.id));
		assertTrue(names.containsAll(List.of("root/actor", "comp/undergoer", "actor", "and", "modifier")));

		FeatureSpec person = man.getSpecForFeature("np-person");
		assertEquals(List.of("person-first", "person-second", "person-third"), person.getStringValues());
		// The first restriction on person-first ties it to np-function fn-poss.
		FeatureValueRestriction r = person.values[0].getRestrictions()[0];
		assertEquals("np-function fn-poss", r.feature + " " + r.value);
		try {
			man.getSpecForFeature("np-colour");
			fail();
		} catch (FeatureStructureException e) {
			// The message must name the unknown feature.
			assertTrue(e.getMessage().contains("np-colour"));
		}

		// The third line of the example f-structures file.
		String third = Files.readAllLines(new File("example/fstructs.txt").toPath()).get(2);
		TreeNode root = parse(third).getRootNode();
		assertEquals(2, man.getChildren(root, Type.PARTICIPANTS).size());
		// Only the first value of the first clause child is checked.
		assertEquals("comp", man.getChildren(root, Type.CLAUSES).get(0).getValues().get(0));
		assertEquals(2, man.getChildren(root, Type.FEATURES).size());
	}

	@Test
	public void validateAcceptsSpecValuesOnly() throws Exception {
		FeatureStructureManager man = new FeatureStructureManager(SPEC);
		for (String line : Files.readAllLines(new File("example/fstructs.txt").toPath())) {
			// Every example line must validate without throwing.
			man.validateFeatureStructure(parse(line));
		}
		// One unknown feature name and one known feature with a value outside the spec, each
		// expecting its own message prefix.
		for (String bad : new String[] { "((actor ((np-colour red))))", "((actor ((np-number num-dual))))" }) {
			try {
				man.validateFeatureStructure(parse(bad));
				fail(bad);
			} catch (FeatureStructureException e) {
				// The actual message is the assertion text, so a failure shows it.
				assertTrue(e.getMessage(), e.getMessage().startsWith(bad.contains("colour") ? "Unknown feature name" : "Unknown value"));
			}
		}
	}
}
