/*
 * Builds a phi-plus mapping for each sentence pair of a corpus and writes the updated pairs to a
 * new corpus file. main loads the pairs and, for each one, does two things. It maps every labeled
 * feature-structure node to a constituent-structure node through findMatchingNode. It then picks a
 * head for every constituent node through findHead. Both results are stored as zero-based indices
 * in a PhiPlusMapping attached to the pair before it is serialized. findMatchingNode dispatches on
 * the role label of the feature node's parent, with findSubject, findDirectObject and
 * hasParentLabel as helpers, and recurses into a nested clause when the grandparent carries a
 * value. findHead chooses a child by tag through findChild, reads the shared headMapping array to
 * break cycles, and counts its calls and cycles in two static fields that main reports at the end.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.PhiPlusMapping;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.properties.SmartProperties;
import info.jonclark.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhiPlusMapper {

	/**
	 * Takes one argument, a properties file that supplies global.encoding and the input and output
	 * corpus paths; a wrong argument count exits with status 1.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("Usage: <properties_file>");
			System.exit(1);
		}

		SmartProperties props = new SmartProperties(args[0]);

		final String encoding = props.getPropertyString("global.encoding");

		final File inputFile = props.getPropertyFile("paths.cfUntranslatedCorpus");
		final File outputFile = props.getPropertyFile("paths.phiUntranslatedCorpus");

		// gather input
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		// prepare output
		PrintWriter out = new PrintWriter(outputFile, encoding);

		// The writer is opened before this block, so the finally clause closes it even when
		// loading or mapping throws; autoPhi and autoHead count the nodes that fell back to a
		// default and feed the warning after the loop.
		try {
			// stats
			int autoPhi = 0;
			int autoHead = 0;

			System.out.println("Reading CF Structure Untranslated Corpus: " + inputFile.getAbsolutePath());
			final Corpus inputPairs = Serializer.loadSentencePairs(inputFile, encoding);
			System.out.println("Loaded " + inputPairs.getSentences().size() + " input sentences.");

			for (SentencePair pair : inputPairs.getSentences()) {

				SmartTree fStruct = pair.getFeatureStructure();
				SmartTree cStruct = pair.getSourceConstituentStructure();

				// These asserts only run when assertions are enabled; without them, a missing
				// structure fails with a NullPointerException at its first use below.
				assert fStruct != null : "null fStruct: " + pair.getMyLine();
				assert cStruct != null : "null cStruct: " + pair.getMyLine();

				System.out.println(fStruct.toString(SmartTree.LabelDisplay.SQUARE_BRACKETS));
				System.out.println(cStruct.toString(SmartTree.LabelDisplay.SQUARE_BRACKETS));

				System.out.println(pair.getConstituentSourceLine());
				System.out.println(pair.getFeatureSourceLine());

				System.out.println(pair.getMyLine());

				// make a phi mapping
				final ArrayList<TreeNode> fNodes = fStruct.getLabeledNodes();
				// headMapping has one slot per c-node and is indexed by each node's 1-based tree
				// labeling index minus one, so those indices must run from 1 to cNodes.size().
				final Vector<TreeNode> cNodes = cStruct.getAllNodes();
				// One row per labeled f-node, in the order of fNodes; each row ends up holding a
				// single zero-based c-node index.
				final int[][] phiInverse = new int[fNodes.size()][];
				final int[] headMapping = new int[cNodes.size()];

				// initialize to empty arrays, not null
				for (int i = 0; i < phiInverse.length; i++) {
					phiInverse[i] = new int[0];
				}

				for (int i = 0; i < headMapping.length; i++) {
					/*
					 * Initialize heads to -1 initially. This allows headMapping[]
					 * to be used as a side effect of findHead to detect and eliminate cycles
					 */
					headMapping[i] = -1;
				}

				int i = 0;
				for (TreeNode fNode : fNodes) {
					// the purpose of this code block is to map an f-structure node
					// to a c-structure node, and then to find its index there

					int[] indices = new int[1];
					// findMatchingNode returns a 1-based tree labeling index, or -1 when no rule
					// matched.
					indices[0] = findMatchingNode(fNode, cNodes);

					// An unmatched node falls back to index 1, the same value given to the
					// f-structure root, and is printed with a question mark. For example, a match
					// at index 4 stores {3}, while an unmatched node stores {0}.
					if (indices[0] == -1) {
						System.out.print("phiInv(" + fNode.getNodeLabel() + ")=? ");
						indices = new int[1];
						indices[0] = 1;
						autoPhi++;
					}

					// arrays are zero-based, not one-based
					for (int j = 0; j < indices.length; j++) {
						indices[j]--;
					}

					phiInverse[i] = indices;
					i++;
				}

				// Nodes are handled in cNodes order, so when findHead runs for a node, only the
				// earlier nodes have entries in headMapping and the rest are still -1.
				for (TreeNode cNode : cNodes) {
					int nHead = findHead(cNode, headMapping);
					if (nHead == -1) {
						System.out.print("h(" + cNode.getNodeLabel() + ")=? ");
						// With no head rule, a node heads itself; for example, node 7 gets
						// headMapping[6] = 6.
						nHead = cNode.getTreeLabelingIndex();
						autoHead++;
					}

					// arrays are zero-based, not one-based
					headMapping[cNode.getTreeLabelingIndex() - 1] = nHead - 1;
				}

				PhiPlusMapping mapping = new PhiPlusMapping(phiInverse, headMapping);
				pair.setPhiPlusMapping(mapping);

				for (int j = 1; j < pair.getNormalizedSourceTokens().length + 1; j++) {
					@SuppressWarnings("unused")
					int ultimateHead = mapping.getUltimateHead(j);
				}

				System.out.println(mapping.toString() + "\n\n");

				// print the head
				System.out.println("HEAD: " + pair.getDisplaySourceSentence() + " ("
						+ mapping.getUltimateHead(pair, pair.getSourceConstituentStructure().getRootNode()).toString()
						+ ")");

				// Each pair is written and flushed as soon as it is done, so the output file grows
				// pair by pair during the run.
				out.println(pair.serialize());
				out.flush();
			}

			in.close();

			System.out.println("WARNING: " + autoHead + " heads were assigned the default value of self and " + autoPhi
					+ " phi mappings were assigned the default value of main clause.");

			// cycles and heads are static and never reset, so these totals cover every pair
			// processed in this run.
			System.out.println("Automatically detected and broke " + cycles + " cycles out of " + heads + " heads.");

			System.out.println("WROTE CF + PHI UNTRANSLATED CORPUS: " + outputFile.getAbsolutePath());
			System.out.println("Done.");
		} finally {
			out.close();
		}
	}

	/**
	 * Starts with inClause false, so the nested-clause cases are tried before the role-based ones.
	 */
	public static int findMatchingNode(final TreeNode fNode, final List<TreeNode> cNodes) {
		return findMatchingNode(fNode, cNodes, false);
	}

	/**
	 * inClause is true once a nested-clause case has narrowed cNodes to the nodes of the clause
	 * it found, so that the role-based cases then match fNode's role within it.
	 */
	private static int findMatchingNode(final TreeNode fNode, final List<TreeNode> cNodes, final boolean inClause) {

		// Role labels compared against the first value of the f-node's parent or grandparent; the
		// same label sets serve both groups of cases.
		final String[] SUBJECTS = { "focus-undergoer", "actor", "perceiver", "cognizer" };
		final String[] UNDERGOER_LIKE_OBJECTS = { "causee", "undergoer", "stimulus", "pred", "recipient" };
		final String[] COMPLEMENTS = { "comp", "complement" };
		final String[] RELATIVE_CLAUSE = {
				"rel-clause"
		};

		final TreeNode parent = fNode.getParentNode();
		if (parent == null) {
			// assume true for the top-most node after interpretation
			return 1;
		} else {
			/*
			 * special cases for when the parent is representing an aspect of
			 * the syntax instead, such as a nested clause
			 */
			final TreeNode grandparent = parent.getParentNode();

			// Any grandparent with at least one value sends the node to the nested-clause cases.
			// The role-based cases below run when the grandparent is null or has no values, or
			// within the clause that those cases found.
			if (!inClause && grandparent != null && grandparent.getValues().size() > 0) {
				// The grandparent's first value chooses which kind of clause to search for. If a
				// branch finds nothing, control falls through to the final return of -1.
				final String parentLabel = grandparent.getValues().get(0);
				if (ArrayUtils.unsortedArrayContains(COMPLEMENTS, parentLabel)) {
					// first look for a subordinate clause
					for (TreeNode cNode : cNodes) {
						// Every c-node is assumed to have at least one value, its tag, at position
						// 0.
						final String cValue = cNode.getValues().get(0);
						if (cValue.startsWith("SBAR")) {
							// The recursive call keeps the same fNode and matches its role against
							// the nodes of the clause found here, as the top call does against all.
							return findMatchingNode(fNode, cNode.getLabeledNodes(), true);
						}
					}

					// if this isn't found, then support for direct quotations
					for (int i = 0; i < cNodes.size(); i++) {
						TreeNode cNode = cNodes.get(i);
						String cValue = cNode.getValues().get(0);
						// The inner loop reuses i, so the clause found is the first SQ or S at or
						// after the quote mark in list order; once the inner loop runs off the
						// end, the outer loop ends too.
						if (cValue.equals("``")) {
							// attempt to find the clause following this
							for (; i < cNodes.size(); i++) {
								cNode = cNodes.get(i);
								cValue = cNode.getValues().get(0);
								if (cValue.equals("SQ") || cValue.equals("S")) {
									return findMatchingNode(fNode, cNode.getLabeledNodes(), true);
								}
							}
						}
					}
				} else if (ArrayUtils.unsortedArrayContains(UNDERGOER_LIKE_OBJECTS, parentLabel)) {
					for (TreeNode cNode : cNodes) {
						String cValue = cNode.getValues().get(0);
						// The code takes the first VP or SQ, then the first NP or ADJP among that
						// node's labeled nodes, and matches the role inside that phrase.
						if (cValue.equals("VP") || cValue.equals("SQ")) {
							List<TreeNode> cVPChildren = cNode.getLabeledNodes();
							for (TreeNode cNode2 : cVPChildren) {
								String cValue2 = cNode2.getValues().get(0);
								if (cValue2.equals("NP") || cValue2.equals("ADJP")) {
									return findMatchingNode(fNode, cNode2.getLabeledNodes(), true);
								}
							}
						}
					}
				} else if (ArrayUtils.unsortedArrayContains(RELATIVE_CLAUSE, parentLabel)) {
					for (TreeNode cNode : cNodes) {
						String cValue = cNode.getValues().get(0);
						if (cValue.equals("SBAR")) {
							return findMatchingNode(fNode, cNode.getLabeledNodes(), true);
						}
					}
				} else {
					// The label is printed and the method returns -1.
					System.out.println("Uknown type of nested clause: " + parentLabel);
				}
			} else {
				// From here the parent's first value is the role label that picks a case; each
				// case returns the first hit in cNodes order.
				assert parent.getValues().size() > 0 : "Zero-length value list for: " + parent.toString();
				final String fParentValue = parent.getValues().get(0);

				// for a given f-node to match a c-node, we must
				// find the c-node deemed the "representative"

				if (fParentValue.equals("instrumental")) {
					// For example, if the word node whose second value is "with" has a parent at
					// index 6, the instrumental maps to 6, the phrase above the word rather than
					// the word itself.
					for (TreeNode cNode : cNodes) {
						if (cNode.getValues().size() > 1 && cNode.getValues().get(1).equals("with")) {
							return cNode.getParentNode().getTreeLabelingIndex();
						}
					}
				} else if (fParentValue.equals("beneficiary")) {
					for (TreeNode cNode : cNodes) {
						if (cNode.getValues().size() > 1 && cNode.getValues().get(1).equals("for")) {
							return cNode.getParentNode().getTreeLabelingIndex();
						}
					}
				} else if (fParentValue.equals("non-focus-actor")) {
					for (TreeNode cNode : cNodes) {
						if (cNode.getValues().size() > 1 && cNode.getValues().get(1).equals("by")) {
							return cNode.getParentNode().getTreeLabelingIndex();
						}
					}
				} else if (ArrayUtils.unsortedArrayContains(SUBJECTS, fParentValue)) {
					// findSubject takes the first NP or WHNP in the list; the grandparent only
					// matters for the imperative fallback.
					return findSubject(grandparent, cNodes);
				} else if (fParentValue.equals("causer")) {
					// causer is treated as a subject
					return findSubject(grandparent, cNodes);
				} else if (ArrayUtils.unsortedArrayContains(UNDERGOER_LIKE_OBJECTS, fParentValue)) {
					// distinguish between "indirect" and "direct" objects

					boolean takeNextNPunderVP = !(fParentValue.equals("undergoer") && hasParentLabel(grandparent,
							"recipient"));

					// takeNextNPunderVP, set just above, is false only for an undergoer whose
					// structure also holds a recipient. In that case findDirectObject passes over
					// the first NP or ADJP under a verb phrase and returns the next one.
					boolean findSubject = true;

					// an "undergoer" without any subject role in the same
					// structure is considered a subject
					if (fParentValue.equals("undergoer")) {
						for (final String subject : SUBJECTS) {
							// hasParentLabel searches the grandparent's whole subtree, so a
							// subject role anywhere in this structure counts.
							if (hasParentLabel(grandparent, subject)) {
								findSubject = false;
								break;
							}
						}
					}

					if (findSubject) {
						return findSubject(grandparent, cNodes);
					} else {
						return findDirectObject(cNodes, takeNextNPunderVP);
					}
				} else if (fParentValue.equals("causative-undergoer")) {
					// causative-undergoer is treated as an object
					for (TreeNode cNode : cNodes) {
						// The search goes two verb levels deep: the first NP under a VP or SQ that
						// is itself under a VP or SQ. It returns the NP itself, not its parent.
						String cValue = cNode.getValues().get(0);
						if (cValue.equals("VP") || cValue.equals("SQ")) {
							List<TreeNode> cVPChildren = cNode.getLabeledNodes();
							for (TreeNode cNode2 : cVPChildren) {
								String cValue2 = cNode2.getValues().get(0);
								if (cValue2.equals("VP") || cValue2.equals("SQ")) {
									List<TreeNode> cVP2Children = cNode2.getLabeledNodes();
									for (TreeNode cNode3 : cVP2Children) {
										String cValue3 = cNode3.getValues().get(0);
										if (cValue3.equals("NP")) {
											// take the first and closest
											// object below
											return cNode3.getTreeLabelingIndex();
										}
									}
								}
							}
						}
					}
				} else if (ArrayUtils.unsortedArrayContains(COMPLEMENTS, fParentValue)) {
					// first look for a subordinate clause
					for (TreeNode cNode : cNodes) {
						// Unlike the nested-clause case above, this returns the clause node itself
						// instead of searching inside it; any tag starting with SBAR matches.
						final String cValue = cNode.getValues().get(0);
						if (cValue.startsWith("SBAR")) {
							return cNode.getTreeLabelingIndex();
						}
					}

					// if this isn't found, then support for direct quotations
					for (int i = 0; i < cNodes.size(); i++) {
						TreeNode cNode = cNodes.get(i);
						String cValue = cNode.getValues().get(0);
						// The same quotation search as in the nested-clause branch, returning the
						// clause found after the quote mark.
						if (cValue.equals("``")) {
							// attempt to find the clause following this
							for (; i < cNodes.size(); i++) {
								cNode = cNodes.get(i);
								cValue = cNode.getValues().get(0);
								if (cValue.equals("SQ") || cValue.equals("S")) {
									return cNode.getTreeLabelingIndex();
								}
							}
						}
					}
				} else if (fParentValue.equals("modifier")) {
					/*
					 * Look up lexical or tag cues in the c-structure for each
					 * mod-role child. If none matches and the modifier hangs
					 * off the top-level node, fall back to the first ADVP,
					 * then the first PP.
					 */
					for (TreeNode modChild : fNode.getChildren()) {
						// Only children whose first value is mod-role are examined, with the role
						// read from their second value. A role that finds nothing moves on to the
						// next child, and after all children the fallback below is tried.
						String extraChild = modChild.getValues().get(0);

						if (extraChild.equals("mod-role")) {
							String modRole = modChild.getValues().get(1);

							if (modRole.equals("mod-ordinal-first")) {
								for (TreeNode cNode : cNodes) {
									// cLex stays empty for nodes with only a tag, so phrase nodes
									// never match a word cue.
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("first")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-ordinal-second")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("second")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole == "mod-cardinal-one" || modRole == "mod-cardinal-two"
									|| modRole == "mod-cardinal-high-number") {
								for (TreeNode cNode : cNodes) {
									String cValue = cNode.getValues().get(0);
									if (cValue == "CD") {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-addition")) {
								// map to the "in" preceding "addition"

								for (int i = 0; i < cNodes.size(); i++) {
									TreeNode cNode = cNodes.get(i);
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}

									// The search walks backward from "addition" until it reaches
									// "in" or the first list entry. For example, with words at
									// positions 4 "in", 5 "addition", the walk steps from 5 to 4
									// and returns that node's index.
									if (cLex.equals("addition")) {
										while (!cLex.equals("in") && i > 0) {
											i--;
											cNode = cNodes.get(i);
											cLex = "";
											if (cNode.getValues().size() > 1) {
												cLex = cNode.getValues().get(1);
											}
										}

										if (cLex.equals("in")) {
											return cNode.getTreeLabelingIndex();
										} else {
											// Returns at once, skipping the remaining mod-role
											// children and the ADVP and PP fallback.
											return -1;
										}
									}
								}
							} else if (modRole.equals("mod-all-2-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("both")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-universal-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cValue = cNode.getValues().get(0);
									if (cValue.equals("PDT")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-existential-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("some")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-distributive-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("each")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-paucal-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("few")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-multal-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("many")) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("mod-all-higher-quantifier")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equalsIgnoreCase("times")) {
										// Like the other prepositional or noun cues below, this
										// returns the parent phrase of the matched word rather
										// than the word itself.
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-source")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("from")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-freq-time-of-day")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("everyday")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-distance")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("miles")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-circumstance")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("with")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole == "mod-descriptor" || modRole == "mod-ordinal-high-number") {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}

									// lexical cues for descriptors
									String[] DESCRIPTORS = { "angry", "twentieth", "quickly" };
									// Descriptor cues return the word node itself.
									if (ArrayUtils.unsortedArrayContains(DESCRIPTORS, cLex)) {
										return cNode.getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-at-month-of-year") || modRole.equals("role-freq-month-of-year")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									final String[] MONTHS = new String[] { "January", "February", "March", "April",
											"May", "June", "July", "August", "September", "October", "November",
											"December" };
									// Month names must match with exact capitalization. Because
									// this branch comes before the role-freq prefix case,
									// role-freq-month-of-year never reaches that case.
									if (ArrayUtils.unsortedArrayContains(MONTHS, cLex)) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.equals("role-loc-proximate-past")) {
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("close")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							} else if (modRole.startsWith("role-freq")) {
								// This catches any other role-freq role; role-freq-time-of-day and
								// role-freq-month-of-year were already handled by the branches
								// above.
								for (TreeNode cNode : cNodes) {
									String cLex = "";
									if (cNode.getValues().size() > 1) {
										cLex = cNode.getValues().get(1);
									}
									if (cLex.equals("every") || cLex.equals("everyday")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							}
						}
					}

					// fall back to an adverb or prepositional phrase for
					// modifiers of the top-level node
					if (grandparent.getTreeLabelingIndex() == 1) {
						for (TreeNode cNode : cNodes) {
							String cTag = cNode.getValues().get(0);
							if (cTag.equals("ADVP")) {
								return cNode.getTreeLabelingIndex();
							}
						}
						for (TreeNode cNode : cNodes) {
							String cTag = cNode.getValues().get(0);
							if (cTag.equals("PP")) {
								return cNode.getTreeLabelingIndex();
							}
						}
					}
				} else if (ArrayUtils.unsortedArrayContains(RELATIVE_CLAUSE, fParentValue)) {
					for (TreeNode cNode : cNodes) {
						String cValue = cNode.getValues().get(0);
						if (cValue.equals("SBAR")) {
							return cNode.getTreeLabelingIndex();
						}
					}
				} else if (fParentValue.equals("poss")) {
					// possessive marker or possessive pronoun
					for (TreeNode cNode : cNodes) {
						String cValue = cNode.getValues().get(0);
						// The first node tagged as a possessive marker or possessive pronoun is
						// returned itself.
						if (cValue.equals("POS") || cValue.equals("PRP$") || cValue.equals("WP$")) {
							return cNode.getTreeLabelingIndex();
						}
					}
				} else if (fParentValue.equals("goal")) {
					for (TreeNode cNode : cNodes) {
						String cValue = cNode.getValues().get(0);
						if (cValue.equals("TO")) {
							// The parent of the first TO is returned, the phrase that the word
							// "to" belongs to.
							return cNode.getParentNode().getTreeLabelingIndex();
						}
					}
				} else if (fParentValue.equals("pred-nom")) {
					// Only a descriptive-modifier mod-role is handled; it maps to the parent of
					// the first ADJP.
					for (TreeNode modChild : fNode.getChildren()) {
						String extraChild = modChild.getValues().get(0);

						if (extraChild.equals("mod-role")) {
							String modRole = modChild.getValues().get(1);
							if (modRole.equals("descriptive-modifier")) {
								for (TreeNode cNode : cNodes) {
									String cTag = cNode.getValues().get(0);
									if (cTag.equals("ADJP")) {
										return cNode.getParentNode().getTreeLabelingIndex();
									}
								}
							}
						}
					}
				}
			}
		}
		// no match was found
		return -1;
	}

	/**
	 * Checks the second value of every terminal node under subtree. Comparison is by reference,
	 * which matches equal text because string literals are interned and the assertion (when
	 * enabled) requires node values to be interned too.
	 */
	private static boolean hasFStructureValue(final TreeNode subtree, final String value) {
		for (TreeNode fNode : subtree.getTerminalNodes()) {
			if (fNode.getValues().size() > 1) {
				String nodeValue = fNode.getValues().get(1);
				assert nodeValue == nodeValue.intern() : "nodeValue without intern()";
				if (nodeValue == value) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first NP or WHNP in list order. If there is none, it returns 1000 when the
	 * grandparent subtree holds minor-imperative, which main then stores as 999, and -1 otherwise.
	 */
	private static int findSubject(TreeNode grandparent, final List<TreeNode> cNodes) {
		for (TreeNode cNode : cNodes) {
			final String cValue = cNode.getValues().get(0);
			if (cValue.equals("NP") || cValue.equals("WHNP")) {
				return cNode.getTreeLabelingIndex();
			}
		}

		if (grandparent != null && hasFStructureValue(grandparent, "minor-imperative")) {
			// imperatives have no overt subject, so use a placeholder index
			return 1000;
		} else {
			return -1;
		}
	}

	/**
	 * Scans each VP or SQ for an NP or ADJP among its labeled nodes. With the flag false, the
	 * first such node only sets the flag and the next one is returned. For example, labeled nodes
	 * [NP him, NP book] give "book". The flag stays true for later verb phrases.
	 */
	private static int findDirectObject(final List<TreeNode> cNodes, boolean takeNextNPunderVP) {
		for (TreeNode cNode : cNodes) {
			final String cValue = cNode.getValues().get(0);
			if (cValue.equals("VP") || cValue.equals("SQ")) {
				List<TreeNode> cVPChildren = cNode.getLabeledNodes();
				for (TreeNode cNode2 : cVPChildren) {
					String cValue2 = cNode2.getValues().get(0);
					if (cValue2.equals("NP") || cValue2.equals("ADJP")) {
						if (takeNextNPunderVP) {
							return cNode2.getTreeLabelingIndex();
						} else {
							takeNextNPunderVP = true;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Return true if any labeled node in the subtree has a parent whose first
	 * value is the supplied label.
	 * 
	 * @param subtree
	 * @param label
	 */
	private static boolean hasParentLabel(final TreeNode subtree, final String label) {
		// Parents with no values are skipped.
		for (TreeNode labeledNode : subtree.getLabeledNodes()) {
			TreeNode parent = labeledNode.getParentNode();
			if (parent != null) {
				List<String> values = parent.getValues();
				if (values.size() > 0) {
					if (values.get(0).equals(label)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only direct children are checked, in child order, with every prefix tried per child, so
	 * child order outranks prefix order. For example, S with children [NP, VP] and prefixes "VP",
	 * "S" returns the VP's index. A prefix such as "S" also matches SBAR or SQ.
	 */
	private static int findChild(final TreeNode parent, final String... values) {
		for (TreeNode child : parent.getChildren()) {
			for (String value : values) {
				if (child.getValues().get(0).startsWith(value)) {
					return child.getTreeLabelingIndex();
				}
			}
		}

		return -1;
	}

	/**
	 * cycles counts the cycles broken and heads counts every findHead call; both are shared across
	 * all pairs.
	 */
	static int cycles = 0;
	static int heads = 0;

	/**
	 * Returns the 1-based index of the node chosen as head, or -1 when the tag has no rule or none
	 * of the wanted children exist. It reads headMapping, filled by main, to break two-node
	 * cycles.
	 */
	public static int findHead(final TreeNode cNode, final int[] headMapping) {
		int result = -1;

		final String value = cNode.getValues().get(0);

		if (value.equals("S1")) {
			result = findChild(cNode, "SBARQ", "S");
		} else if (value.equals("SQ") || value.equals("S")) {
			// Prefers the first child starting with VP or S, then the first AUX.
			result = findChild(cNode, "VP", "S");
			if (result == -1) {
				result = findChild(cNode, "AUX");
			}
			if (result == -1) {
				result = findChild(cNode, "SBARQ");
			}
		} else if (value.equals("SBARQ")) {
			result = findChild(cNode, "SQ", "S");
		} else if (value.equals("SBAR")) {
			result = findChild(cNode, "S", "WHNP");
		} else if (value.equals("NP")) {
			// Prefers a noun-like child (any tag starting with NN, PRP, CD or EX), then a nested
			// NP, then a determiner.
			result = findChild(cNode, "NN", "PRP", "CD", "EX");
			if (result == -1) {
				result = findChild(cNode, "NP");
			}
			if (result == -1) {
				result = findChild(cNode, "DT");
			}
		} else if (value.equals("WHNP")) {
			result = findChild(cNode, "NN", "PRP", "CD", "WP", "S");
			if (result == -1) {
				result = findChild(cNode, "NP");
			}
		} else if (value.equals("VP")) {
			// There is no break, so the last matching child wins. For example, VP [VBD, NP, VP] is
			// headed by the inner VP, and VP [VBD, NP] by the VBD.
			for (TreeNode child : cNode.getChildren()) {
				for (String childValue : new String[] { "VB", "VP", "S" }) {
					if (child.getValues().get(0).startsWith(childValue)) {
						// A verb child whose word is "used" makes the head the VP's first child
						// starting with S, or -1 if there is none.
						if (child.getValues().get(0).startsWith("VB") && child.getValues().size() > 1
								&& child.getValues().get(1).equals("used")) {
							// only "used" is treated as taking its clause as head
							result = findChild(cNode, "S");
						} else {
							result = child.getTreeLabelingIndex();
						}
					}
				}
			}
			if (result == -1) {
				result = findChild(cNode, "AUX");
			}
		} else if (value.equals("PP")) {
			result = findChild(cNode, "NP");
			if (result == -1) {
				result = findChild(cNode, "PP");
			}
		} else if (value.equals("ADJP")) {
			result = findChild(cNode, "JJ");
		} else if (value.equals("ADVP")) {
			result = findChild(cNode, "RB");
		} else if (value.equals("WHADVP")) {
			result = findChild(cNode, "WRB");
		} else if (value.startsWith("JJ") || value.startsWith("NN") || value.startsWith("VB") || value.startsWith("RB")
				|| value.startsWith("WHP") || value.startsWith("WP") || value.startsWith("PRP")
				|| value.startsWith("EX") || value.startsWith("CD") || value.startsWith("WRB")) {
			// if this is the head, return the index of the current node
			result = cNode.getTreeLabelingIndex();
		} else if (value.equals("DT") || value.equals("PDT") || value.equals("POS") || value.equals("UH")
				|| value.equals("WDT") || value.equals("AUX") || value.equals("AUXG") || value.equals("MD")
				|| value.equals("IN") || value.equals("TO") || value.equals("PRT") || value.equals("PRP$")
				|| value.equals("RP") || value.equals(".") || value.equals(",") || value.equals("''")
				|| value.equals("``")) {
			// these tags are headed by their parent
			result = cNode.getParentNode().getTreeLabelingIndex();
		}

		// A cycle exists when the chosen node's recorded head is this node. Unfilled entries hold
		// -1, which gives 0 and never equals a 1-based index, so they never signal a cycle. For
		// example, if node 3 already has headMapping[2] = 4, node 5 choosing node 3 becomes its
		// own head.
		if (result != -1 && headMapping[result - 1] + 1 == cNode.getTreeLabelingIndex()) {
			// There is a cycle, so make this node its own head.
			result = cNode.getTreeLabelingIndex(); // <-- the self
			cycles++;
		}
		heads++;

		return result;
	}
}
