/*
 * Loads a feature specification XML file and answers queries about it. The constructor walks each
 * section element and builds Section, FeatureSpec, FeatureValueSpec and FeatureValueRestriction
 * objects. It also fills the lookup sets, lists and per-category counters, which the other methods
 * only read. Tree queries walk TreeNode children and match node values against those sets, while
 * the getCompatible methods return the stored value lists for a Type. Feature contexts are built
 * lazily from the participant, clause and conjunction lists on first request, and
 * validateFeatureStructure checks a SmartTree's nodes against the loaded specs.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.navigation.search.generation1.tables.ConfigurationException;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.log.LogUtils;
import info.jonclark.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeatureStructureManager {
	
	// TODO: fix bugs with features assigned to wrong noun or with wrong values
	
	// TODO: clean up this code
	
	public static enum Type {
		/**
		 * Selects which category getCompatibleElements and getChildren dispatch on.
		 */
		CLAUSES, PARTICIPANTS, FEATURES, CONJUNCTIONS, MODIFIERS
	};
	
	/**
	 * Sections in document order, each holding its own features and notes.
	 */
	private ArrayList<Section> sections = new ArrayList<Section>();
	
	/**
	 * Maps a feature name to its spec; a later feature with the same name replaces the earlier
	 * one, while featureNames keeps a single entry for it.
	 */
	private HashMap<String, FeatureSpec> featureSpecs = new HashMap<String, FeatureSpec>();
	private HashSet<String> featureNames = new HashSet<String>();
	/**
	 * clauseTypes and participantTypes hold the text after "fn-" in the value names of c-function
	 * and np-function; they back the tree searches and validation.
	 */
	private HashSet<String> clauseTypes = new HashSet<String>();
	private HashSet<String> participantTypes = new HashSet<String>();
	private HashSet<String> conjunctionSet = new HashSet<String>();
	private HashSet<String> modifierSet = new HashSet<String>();
	/**
	 * Stays null until a context is first requested; see initFeatureContexts.
	 */
	private HashMap<String, FeatureContext> featureContexts = null;

	/**
	 * Filled from the hash sets at the end of the constructor, so their order follows the sets'
	 * iteration order.
	 */
	private ArrayList<String> clauseList;
	private ArrayList<String> participantList;
	/**
	 * Empty when no mod- or conj- feature exists; otherwise replaced by each such feature's value
	 * list, so after loading they hold the last one's values.
	 */
	private ArrayList<String> conjunctionList = new ArrayList<String>();
	private ArrayList<String> modifierList = new ArrayList<String>();

	public static final String CONJUNCTION_TYPE = "conj";
	public static final String MODIFIER_TYPE = "mod";

	/**
	 * nFeatureSpecs counts features, but the other four counters add up the number of values of
	 * the features in each category.
	 */
	private int nFeatureSpecs = 0;
	private int nClauseSpecs = 0;
	private int nNounSpecs = 0;
	private int nModSpecs = 0;
	private int nConjSpecs = 0;

	/**
	 * Largest value count seen on one feature, overall and per category; zero when no feature of
	 * that kind was loaded.
	 */
	private int maxFeatureValues = 0;
	private int maxClauseValues = 0;
	private int maxNounValues = 0;
	private int maxModValues = 0;
	private int maxConjValues = 0;

	private static final Logger log = LogUtils.getLogger();

	public FeatureStructureManager(File file) throws IOException, SAXException,
			ParserConfigurationException, ConfigurationException {
		
		// TODO: Clean this up. I wouldn't want to have to fix an error in here if my life depended on it.
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);

		// getElementsByTagName searches the whole document in document order, so section elements
		// nested at any depth are also collected.
		final NodeList sectionNodes = doc.getElementsByTagName("section");

		for (int sectionIndex = 0; sectionIndex < sectionNodes.getLength(); ++sectionIndex) {
			// for each section
			final Node sectionNode = sectionNodes.item(sectionIndex);
			final NodeList sectionNodeChildren = sectionNode.getChildNodes();

			final Section section = new Section();
			final ArrayList<String> sectionNotes = new ArrayList<String>();
			final ArrayList<FeatureSpec> sectionFeatureSpecs = new ArrayList<FeatureSpec>();

			// Children are handled by node name; whitespace text and comments are skipped, and any
			// other tag only logs a warning, so unknown markup does not stop loading.
			for (int i = 0; i < sectionNodeChildren.getLength(); ++i) {
				final Node sectionNodeChild = sectionNodeChildren.item(i);
				final String sectionNodeName = sectionNodeChild.getNodeName();

				if (sectionNodeName.equals("section-name")) {
					// This node represents a section
					final String sectionName = sectionNodeChild
							.getTextContent();
					section.name = sectionName;
				} else if (sectionNodeName.equals("note")) {
					// This node represents a feature note
					final String note = sectionNodeChild.getTextContent();
					sectionNotes.add(note);
				} else if (sectionNodeName.equals("feature")) {
					// This node represents a feature spec
					final NodeList featureNodeChildren = sectionNodeChild
							.getChildNodes();

					// Each spec points back to its section so a feature can be traced to where it
					// was declared.
					final FeatureSpec featureSpec = new FeatureSpec();
					featureSpec.section = section;
					
					final ArrayList<FeatureValueSpec> featureValueSpecs = new ArrayList<FeatureValueSpec>();

					for (int j = 0; j < featureNodeChildren.getLength(); ++j) { // for
																				// each
																				// feature
						final Node featureNodeChild = featureNodeChildren
								.item(j);
						final String featureNodeName = featureNodeChild
								.getNodeName();

						if (featureNodeName.equals("feature-name")) {
							// This node represents a feature spec name
							final String strFeatureName = featureNodeChild
									.getTextContent();
							featureSpec.name = strFeatureName;
						} else if (featureNodeName.equals("value")) {
							// This node represents a feature spec value
							final NodeList valueNodeChildren = featureNodeChild
									.getChildNodes();

							final FeatureValueSpec featureValueSpec = new FeatureValueSpec();
							// The value spec is linked to its feature and listed before its own
							// children are read.
							featureValueSpec.setParent(featureSpec);
							featureValueSpecs.add(featureValueSpec);

							final ArrayList<FeatureValueRestriction> restrictions = new ArrayList<FeatureValueRestriction>();

							for (int k = 0; k < valueNodeChildren.getLength(); ++k) { // for
																						// each
																						// value
								final Node valueNodeChild = valueNodeChildren
										.item(k);
								final String valueNodeName = valueNodeChild
										.getNodeName();

								if (valueNodeName.equals("value-name")) {
									// This node represents a feature value name
									final String strValueName = valueNodeChild
											.getTextContent();
									featureValueSpec.setName(strValueName);
								} else if (valueNodeName.equals("restriction")) {
									// This node represents a feature value
									// restriction
									String strRestriction = valueNodeChild
											.getTextContent();

									final FeatureValueRestriction restriction = new FeatureValueRestriction();

									// Polarity has to be read before the leading "~" is removed,
									// and it is true when the text begins with "~". The text
									// inside the parentheses is then split at a space into the
									// restricted feature name and value.
									restriction.polarity = strRestriction
											.startsWith("~");
									strRestriction = StringUtils.removeLeadingString(
											strRestriction, "~");

									strRestriction = StringUtils.substringBetween(
											strRestriction, "(", ")");
									restriction.feature = StringUtils.substringBefore(
											strRestriction, " ");
									restriction.value = StringUtils.substringAfter(
											strRestriction, " ");

									restrictions.add(restriction);
								} else if (valueNodeName.equals("note")) {
									// This node represents a feature value note
									final String strValueNote = valueNodeChild
											.getTextContent();
									featureValueSpec.setNotes(strValueNote);
								} else if (valueNodeName.equals("ontRef")
										|| valueNodeName.equals("#text")
										|| valueNodeName.equals("#comment")) {
									continue; // Ignore these irrelevant tags
								} else {
									log.warning("Unexpected value tag: "
											+ valueNodeName);
									continue;
								}
							}

							
							// toArray on an empty list gives an empty array, so a value without
							// restrictions has an empty array rather than null.
							featureValueSpec.setRestrictions(restrictions.toArray(
									new FeatureValueRestriction[0]));

							// These run only when assertions are enabled; the name stays null when
							// a value element lacks value-name.
							assert featureValueSpec.getName() != null : "null name";
							assert featureValueSpec.getRestrictions() != null : "null restrictions";
							assert featureValueSpec.getParent() != null : "null parent";
						} else if (featureNodeName.equals("note")) {
							// With several note elements the last one is kept; without any, notes
							// stays the empty default.
							featureSpec.notes = featureNodeChild
									.getTextContent();
						} else if (featureNodeName.equals("ontRef")
								|| featureNodeName.equals("#text")
								|| featureNodeName.equals("#comment")) {
							continue; // Ignore these irrelevant tags
						} else {
							log.warning("Unexpected feature tag: "
									+ featureNodeName);
							continue;
						}
					}
					
					// A feature with no value elements gets an empty array and is still registered
					// below.
					featureSpec.values = featureValueSpecs.toArray(new FeatureValueSpec[0]);
					
					// A feature-name child is required: without one, name stays null and the
					// startsWith call below throws NullPointerException.
					featureNames.add(featureSpec.name);
					featureSpecs.put(featureSpec.name, featureSpec);

					nFeatureSpecs++;
					maxFeatureValues = Math.max(maxFeatureValues, featureSpec.values.length);

					// The category comes from the name prefix. Example: np-number with 3 values
					// and np-person with 4 give nNounSpecs 7 and maxNounValues 4.
					if (featureSpec.name.startsWith("np-")) { // noun feature
						nNounSpecs += featureSpec.values.length;
						maxNounValues = Math.max(maxNounValues, featureSpec.values.length);
					} else if (featureSpec.name.startsWith("c-")) { // clause
																	// feature
						nClauseSpecs += featureSpec.values.length;
						maxClauseValues = Math.max(maxClauseValues, featureSpec.values.length);
					} else if (featureSpec.name.startsWith("mod-")) { // mod
																	// feature
						nModSpecs += featureSpec.values.length;
						maxModValues = Math.max(maxModValues, featureSpec.values.length);
						// modifierList becomes the spec's own cached list, shared by reference,
						// while modifierSet gathers values from every mod- feature.
						modifierList = featureSpec.getStringValues();
						modifierSet.addAll(modifierList);
					} else if (featureSpec.name.startsWith("conj-")) { // conj
																		// feature
						nConjSpecs += featureSpec.values.length;
						maxConjValues = Math.max(maxConjValues, featureSpec.values.length);
						conjunctionList = featureSpec.getStringValues();
						conjunctionSet.addAll(conjunctionList);
					} else {
						// A feature without a known prefix is still stored and counted in
						// nFeatureSpecs and maxFeatureValues.
						log.warning("Invalid feature name: "
								+ featureSpec.name);
					}

					// Load participant names
					if (featureSpec.name.equals("np-function")) {
						for (FeatureValueSpec valueSpec : featureSpec.values) {
							final String strName = StringUtils.substringAfter(valueSpec
									.getName(), "fn-"); 
							participantTypes.add(strName);
						}
					}

					// Load clause names
					if (featureSpec.name.equals("c-function")) {
						for (FeatureValueSpec valueSpec : featureSpec.values) {
							final String strName = StringUtils.substringAfter(valueSpec
									.getName(), "fn-");
							clauseTypes.add(strName);
						}
					}

					sectionFeatureSpecs.add(featureSpec);

				} else if (sectionNodeName.equals("#text")
						|| sectionNodeName.equals("#comment")) {
					continue; // Ignore these irrelevant tags
				} else {
					log.warning("Unexpected section tag: " + sectionNodeName);
					continue;
				}
			}

			// This is checked only with assertions enabled; otherwise a section without
			// section-name is added with a null name.
			assert section.name != null : "null feature spec name";
			
			// move over the feature specs and notes
			section.features = sectionFeatureSpecs.toArray(new FeatureSpec[0]);
			section.notes = sectionNotes.toArray(new String[0]);
			this.sections.add(section);
		}
		
		// convert to array lists for quick random access
		clauseList = new ArrayList<String>(clauseTypes);
		participantList = new ArrayList<String>(participantTypes);

		log.info("FEATURE MANAGER: Loaded " + getNumClauses() + " clause types");
		log.info("FEATURE MANAGER: Loaded " + getNumParticipants()
				+ " participant types");
		log.info("FEATURE MANAGER: Loaded " + getNumClauseFeatures()
				+ " clause features" + " (" + getMaximumClauseFeatureValues()
				+ " max)");
		log.info("FEATURE MANAGER: Loaded " + getNumNounFeatures()
				+ " noun features" + " (" + getMaximumNounFeatureValues()
				+ " max)");
		log.info("FEATURE MANAGER: Loaded " + getNumConjunctionFeatures()
				+ " conjunction features" + " (" + getMaximumConjunctionValues()
				+ " max)");
		log.info("FEATURE MANAGER: Loaded " + getNumModifierFeatures()
				+ " modifier features" + " (" + getMaximumModifierValues()
				+ " max)");
	}

	/**
	 * Decides by name prefix alone, without consulting the loaded specs.
	 */
	public boolean isParticipantFeature(String featureName) {
		// TODO: This will break when someone enters something new into the
		// resources
		return featureName.startsWith("np-");
	}

	public boolean isClauseFeature(String featureName) {
		return featureName.startsWith("c-");
	}

	/**
	 * Collects matches depth-first in pre-order, starting from the children of the given node; the
	 * node itself is never tested.
	 */
	public ArrayList<TreeNode> getChildClauses(TreeNode featureStructure) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		getChildClauses(result, featureStructure);
		return result;
	}

	/**
	 * A node matches when it has exactly one value and that value is a clause type; recursion
	 * continues below matches, so nested clauses are returned too.
	 */
	private void getChildClauses(ArrayList<TreeNode> result, TreeNode parent) {
		// doesn't it ever make sense to have a nested clause? (check resources
		// again for this)
		for (TreeNode child : parent.getChildren()) {
			if (child.getValues().size() == 1
					&& clauseTypes.contains(child.getValues().get(0))) {
				result.add(child);
			}

			getChildClauses(result, child);
		}
	}

	public ArrayList<TreeNode> getChildParticipants(TreeNode featureStructure) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		getChildParticipants(result, featureStructure);
		return result;
	}

	/**
	 * Same walk as for clauses, with the match tested against participant types.
	 */
	private void getChildParticipants(ArrayList<TreeNode> result, TreeNode parent) {
		// doesn't it ever make sense to have a nested participant? (check
		// resources again for this)
		for (TreeNode child : parent.getChildren()) {
			if (child.getValues().size() == 1
					&& participantTypes.contains(child.getValues().get(0))) {
				result.add(child);
			}

			getChildParticipants(result, child);
		}
	}

	/**
	 * Unlike the clause and participant searches, this looks only at direct children.
	 */
	public ArrayList<TreeNode> getFeatureNodes(TreeNode featureStructure) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		getFeatureNodes(result, featureStructure);
		return result;
	}

	// only the direct children are examined; no recursion
	private void getFeatureNodes(ArrayList<TreeNode> result, TreeNode clause) {
		for (TreeNode child : clause.getChildren()) {
			// A feature node has exactly two values, a known feature name then its value; the
			// value itself is not checked here.
			if (child.getValues().size() == 2
					&& featureNames.contains(child.getValues().get(0))) {
				result.add(child);
			}
		}
	}

	public ArrayList<TreeNode> getChildConjunctions(TreeNode featureStructure) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		getChildWithString(result, featureStructure, CONJUNCTION_TYPE);
		return result;
	}

	public ArrayList<TreeNode> getChildModifiers(TreeNode featureStructure) {
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		getChildWithString(result, featureStructure, MODIFIER_TYPE);
		return result;
	}

	/**
	 * Matches nodes whose single value equals name exactly, walking the whole subtree in
	 * pre-order.
	 */
	private void getChildWithString(ArrayList<TreeNode> result, TreeNode parent,
			String name) {
		// doesn't it ever make sense to have a nested clause?
		for (TreeNode child : parent.getChildren()) {
			if (child.getValues().size() == 1
					&& child.getValues().get(0)
							.equals(name)) {
				result.add(child);
			}

			getChildWithString(result, child, name);
		}
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes later results and the
	 * contexts built from it.
	 */
	public ArrayList<String> getCompatibleClauses(String currentValue,
			SmartTree featureStructure) {
		// NOTE: allows any clause anywhere; no further restrictions

		// TODO: this only works if clause is a leaf node; so clause must relate
		// to child clauses some other way

		return clauseList;
	}

	public ArrayList<String> getCompatibleParticipants(String currentValue,
			SmartTree featureStructure) {
		// allows any participant anywhere; no further restrictions
		return participantList;
	}

	/**
	 * Yields the values of the last conj- feature loaded, as held in conjunctionList.
	 */
	public ArrayList<String> getCompatibleConjunctions(SmartTree featureStructure) {
		return conjunctionList;
		// TODO: verify
	}

	public ArrayList<String> getCompatibleModifiers(SmartTree featureStructure) {
		return modifierList;
	}

	public ArrayList<String> getCompatibleFeatureValues(String feature,
			SmartTree featureStructure) {
		throw new Error(); // not implemented
	}
	
	/**
	 * For an unknown feature the map returns null, so this throws NullPointerException;
	 * getSpecForFeature reports the same case as a FeatureStructureException.
	 */
	public ArrayList<String> getAllValuesForFeature(String feature) {
		return featureSpecs.get(feature).getStringValues();
	}
	
	public FeatureSpec getSpecForFeature(String feature) throws FeatureStructureException {
		FeatureSpec spec = featureSpecs.get(feature);
		if (spec == null) {
			throw new FeatureStructureException("No spec found for feature: " + feature);
		}
		return spec;
	}

	/**
	 * Uses the node's first value as the key, so the node must have at least one value.
	 */
	public ArrayList<String> getCompatibleElements(TreeNode key,
			SmartTree featureStructure, Type type) {
		return getCompatibleElements(key.getValues().get(0), featureStructure,
				type);
	}

	/**
	 * The key is passed on for clauses, participants and features; the conjunction and modifier
	 * lookups do not use it.
	 */
	public ArrayList<String> getCompatibleElements(String key,
			SmartTree featureStructure, Type type) {
		if (type == Type.CLAUSES) {
			return getCompatibleClauses(key, featureStructure);
		} else if (type == Type.PARTICIPANTS) {
			return getCompatibleParticipants(key, featureStructure);
		} else if (type == Type.FEATURES) {
			return getCompatibleFeatureValues(key, featureStructure);
		} else if (type == Type.CONJUNCTIONS) {
			return getCompatibleConjunctions(featureStructure);
		} else if (type == Type.MODIFIERS) {
			return getCompatibleModifiers(featureStructure);
		} else {
			throw new RuntimeException("Unknown type: " + type);
		}
	}

	/**
	 * Dispatches to the matching search; only FEATURES is limited to direct children.
	 */
	public ArrayList<TreeNode> getChildren(TreeNode featureStructure,
			Type type) {
		if (type == Type.CLAUSES) {
			return getChildClauses(featureStructure);
		} else if (type == Type.PARTICIPANTS) {
			return getChildParticipants(featureStructure);
		} else if (type == Type.FEATURES) {
			return getFeatureNodes(featureStructure);
		} else if (type == Type.CONJUNCTIONS) {
			return getChildConjunctions(featureStructure);
		} else if (type == Type.MODIFIERS) {
			return getChildModifiers(featureStructure);
		} else {
			throw new RuntimeException("Unknown type: " + type);
		}
	}
	
	/**
	 * Builds the contexts on first use; an unknown name throws CorpusException instead of
	 * returning null.
	 */
	public FeatureContext getFeatureContextFor(String contextName) throws CorpusException {
		if (featureContexts == null) {
			initFeatureContexts();
		}
		
		FeatureContext context = featureContexts.get(contextName);
		if (context == null) {
			throw new CorpusException("No feature context found for: " + contextName);
		} else {
			return context;
		}
	}
	
	public Collection<FeatureContext> getFeatureContexts() {
		if (featureContexts == null) {
			initFeatureContexts();
		}
		
		return featureContexts.values();
	}
	
	/**
	 * Ids start at 2 and rise in insertion order. Root/participant pairs come first, then each
	 * clause followed by its clause/participant pairs, then bare participants, conjunctions, and
	 * modifier last. Example: participants a, b and clause c give root/a 2, root/b 3, c 4, c/a 5,
	 * c/b 6, a 7, b 8.
	 */
	private void initFeatureContexts() {
		featureContexts = new HashMap<String, FeatureContext>();
		
		// ROOT is registered under its own name and keeps its own id.
		featureContexts.put(FeatureContext.ROOT.name, FeatureContext.ROOT);
		
		int id = 2;
		
		final String root = FeatureContext.ROOT.name;
		
		// Root+participants
		for (String p : participantList) {
			final String s = root + "/" + p;
			featureContexts.put(s, new FeatureContext(s, id++));
		}
		
		// Clauses, Clause+participants
		for (String c : clauseList) {
			featureContexts.put(c, new FeatureContext(c, id++));
			for (String p :participantList) {
				final String s = c + "/" + p;
				featureContexts.put(s, new FeatureContext(s, id++));
			}
		}
		
		// Participants
		for (String s : participantList) {
			featureContexts.put(s, new FeatureContext(s, id++));
		}
		
		// Conjunctions
		for(String s : conjunctionList) {
			// Each conjunction value loses its "conjunction-" prefix and "-conjunction" suffix
			// text before use as a key; a key equal to an earlier one replaces that context.
			s = StringUtils.substringAfter(s,"conjunction-");
			s = StringUtils.substringBefore(s, "-conjunction");
			featureContexts.put(s,new FeatureContext(s,id++));
		}
		
		// The single modifier context takes the last id.
		featureContexts.put("modifier",new FeatureContext("modifier",id++));
	}
	
	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Collection<String> getFeatureNames() {
		return featureSpecs.keySet();
	}

	public Collection<String> getParticipants() {
		return participantList;
	}

	public Collection<String> getClauseTypes() {
		return clauseList;
	}
	
	public Collection<FeatureSpec> getFeatureSpecs() {
		return featureSpecs.values();
	}

	public ArrayList<Section> getSections() {
		return sections;
	}

	/**
	 * Counts distinct names, so this can be smaller than nFeatureSpecs when names repeat.
	 */
	public int getNumFeatures() {
		return featureSpecs.size();
	}

	public int getNumClauses() {
		return clauseTypes.size();
	}

	public int getNumParticipants() {
		return participantTypes.size();
	}

	/**
	 * This is the value total over np- features, not the number of np- features.
	 */
	public int getNumNounFeatures() {
		return nNounSpecs;
	}

	public int getNumClauseFeatures() {
		return nClauseSpecs;
	}

	public int getNumConjunctionFeatures() {
		return nConjSpecs;
	}

	public int getNumModifierFeatures() {
		return nModSpecs;
	}

	/**
	 * This equals the participant count because getCompatibleParticipants returns every
	 * participant.
	 */
	public int getMaximumCompatibleParticipants() {
		return getNumParticipants();
	}

	public int getMaximumCompatibleClauses() {
		return getNumClauses();
	}

	public int getMaximumeFeatureValues() {
		return maxFeatureValues;
	}

	public int getMaximumClauseFeatureValues() {
		return maxClauseValues;
	}

	public int getMaximumNounFeatureValues() {
		return maxNounValues;
	}

	public int getMaximumConjunctionValues() {
		return maxConjValues;
	}

	public int getMaximumModifierValues() {
		return maxModValues;
	}

	/**
	 * Throws on the first problem found, checking unlabeled nodes before labeled ones.
	 */
	public void validateFeatureStructure(SmartTree featureStructure) throws FeatureStructureException {
		// Check that we can find every clause, participant, conjunction, modifier, and feature name
		// TODO: Also check any unlabeled nodes for value membership (currently don't know how these are assigned)
		for (TreeNode node : featureStructure.getUnlabeledNodes()) {
			ArrayList<String> nodeValues = node.getValues();
			// A one-value node is accepted as it is; only two-value nodes are checked against the
			// specs.
			if (nodeValues.size() == 1) {
				String nodeValue = nodeValues.get(0);
				if (modifierSet.contains(nodeValue) || conjunctionSet.contains(nodeValue) || participantTypes.contains(nodeValue) || clauseTypes.contains(nodeValue)) {
					// do nothing
				}
			} else if (nodeValues.size() == 2) {
				// feature name <-> value
				String featureName = nodeValues.get(0);
				String featureValue = nodeValues.get(1);

				if (!featureNames.contains(featureName))
					throw new FeatureStructureException("Unknown feature name: "+featureName);
				FeatureSpec spec = this.getSpecForFeature(featureName);
				// The value must be one of the spec's value names, compared by exact string match.
				if (!spec.getStringValues().contains(featureValue))
					throw new FeatureStructureException("Unknown value for feature: "+featureValue+" in node "+node);
			} else {
				// Nodes with zero values or with three or more values are rejected here.
				throw new FeatureStructureException("A expected one or two values: "+node);
			}
		}
		
		// A child of a clause/participant node may not have values
		for (TreeNode node : featureStructure.getLabeledNodes()) {
			ArrayList<String> nodeValues = node.getValues();
			if (nodeValues.size() > 0)
				throw new FeatureStructureException("A child of a clause/participant node may not have any values: "+node);
		}
	}

	/**
	 * Parses the file named by the first argument; the only visible effect is the load summary
	 * logged by the constructor.
	 */
	public static void main(String... args) throws Exception {
		new FeatureStructureManager(new File(args[0]));
	}
}
