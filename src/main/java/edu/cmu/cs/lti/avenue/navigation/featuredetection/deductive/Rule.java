/*
 * Parses a serialized rule tree and applies it to sentence pairs to derive WALS feature values.
 * createRule reads the variables, the named sentence patterns, the weighted if-then conditions and
 * a required overlap function, then builds a Rule. Callers feed sentence pairs to match, which
 * records at most one match per pattern per pair in per-pattern lists that build up across calls;
 * isReadyToEvaluate reports when every pattern has at least one match. evaluate then runs each
 * condition over those matches and tags the results with their condition, and
 * resolveFinalImplications returns the implications of the condition with the highest
 * count-times-weight score.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.SymbolTable;
import edu.cmu.cs.lti.avenue.trees.smart.TreeGrepper;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;
import edu.cmu.cs.lti.avenue.trees.smart.Variable;

import info.jonclark.util.HashUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * If actually can be about any predicate that can be used to restrict feature values. This can be more restrictive (but always generalizes to the WALS space) 
 * and can resolve ambiguity.
 */
public class Rule {
	/**
	 * Initial capacity of each per-pattern match list; the lists still grow past it.
	 */
	private static final int EXPECTED_MATCHES_PER_VARIABLE = 2;

	/**
	 * Initial capacity hint for the variable map built in createRule.
	 */
	private static final int EXPECTED_NUM_VARIABLES = 5;
	
	// these are a way to jump between variables referenced as strings and
	// integers
	private final HashMap<String, Integer> sentenceVariablesByName;
	/**
	 * Pattern names in pattern order, so index i here names both sentencePatterns[i] and
	 * ruleMatches[i]. sentenceVariablesByName is the inverse mapping.
	 */
	private final ArrayList<String> sentenceVariablesByIndex;

	// these store the actual values of our rule
	private final TreeNode[] sentencePatterns;

	// the current rule matches (match for each pattern)
	private final ArrayList<SentencePatternMatch>[] ruleMatches;

	/**
	 * A subtree whose first value names the overlap check; createRule refuses to build a rule
	 * without one.
	 */
	private final TreeNode overlapFunction;

	private final Condition[] conditions;

	private final SymbolTable variableData;
	
	private final FeatureStructureManager featureMan;
	
	/**
	 * The rule text exactly as given to createRule, returned unchanged by toString.
	 */
	private final String serialized;

	protected Rule(String serialized, TreeNode[] sentencePatterns, Condition[] conditions,
			SymbolTable variableData, ArrayList<String> sentencePatternVars, TreeNode overlapFunction, FeatureStructureManager featureMan) {
		this.conditions = conditions;
		this.serialized = serialized;

		this.sentenceVariablesByIndex = sentencePatternVars;
		// If two patterns share a name, the later index overwrites the earlier one here, so a
		// lookup by name reaches only the last of them.
		sentenceVariablesByName = new HashMap<String, Integer>(
				sentencePatternVars.size());
		for (int i = 0; i < sentencePatternVars.size(); i++) {
			sentenceVariablesByName.put(sentencePatternVars.get(i), i);
		}

		this.sentencePatterns = sentencePatterns;
		// Each pattern starts with an empty list, so isReadyToEvaluate and
		// getRuleMatchesForVariable never meet a null slot.
		this.ruleMatches = createArray(sentencePatterns.length);
		for (int i = 0; i < ruleMatches.length; i++) {
			ruleMatches[i] = new ArrayList<SentencePatternMatch>(
					EXPECTED_MATCHES_PER_VARIABLE);
		}

		this.variableData = variableData;
		this.overlapFunction = overlapFunction;
		
		this.featureMan = featureMan;
	}
	
	public FeatureStructureManager getFeatureManager() {
		return featureMan;
	}

	/**
	 * Java cannot create an array of a generic type directly, so a raw ArrayList array is made and
	 * the unchecked conversion is suppressed.
	 */
	private static ArrayList<SentencePatternMatch>[] createArray(int size) {
		@SuppressWarnings("unchecked")
		ArrayList<SentencePatternMatch>[] array = new ArrayList[size];
		return array;
	}

	public static Rule createRule(String serialized, FeatureStructureManager featureMan) throws ParseException {
		// Text that is empty or only whitespace is refused before parsing.
		if (serialized.trim().length() <= 0)
			throw new ParseException("Zero length rule not allowed.", -1);

		SmartTree ruleTree = SmartTree.parse(serialized, "r",
				SmartTree.LabelMode.LABEL_ALL_NODES);

		HashMap<String, Variable> variables = new HashMap<String, Variable>(EXPECTED_NUM_VARIABLES);
		ArrayList<Condition> conditionList = new ArrayList<Condition>();
		ArrayList<TreeNode> sentencePatterns = new ArrayList<TreeNode>();
		ArrayList<String> sentencePatternVariables = new ArrayList<String>();
		TreeNode overlapFunction = null;

		final TreeNode root = ruleTree.getRootNode();

		// This is a reference comparison: this check and the name checks below only succeed when
		// the parsed token is the same String instance as the literal, such as an interned one.
		if (root.getValues().get(0) != "rule")
			throw new ParseException(
					"first node of rule must be \"rule\": " + root, -1);

		// Children with no values are skipped and unrecognised names are ignored. Repeated
		// sections add to the same collections, except that a later overlap node replaces an
		// earlier one and a repeated variable name replaces the earlier entry.
		for (TreeNode infoNode : root.getChildren()) {
			if (infoNode.getValues().size() > 0) {
				final String childName = infoNode.getValues().get(0);
				if (childName == "variables") {
					readVariables(variables, infoNode);
				} else if (childName == "sentences") {
					readSentencePatterns(sentencePatterns,
							sentencePatternVariables, infoNode);
				} else if (childName == "if") {
					readConditions(conditionList, infoNode);
				} else if (childName == "overlap") {
					overlapFunction = readOverlapFunction(infoNode);
				}
			}
		}

		// This runs after all children are read, so the overlap node may appear anywhere under the
		// rule.
		if (overlapFunction == null)
			throw new ParseException("No overlap function specified.", -1);

		final SymbolTable variableData = new SymbolTable(variables);

		return new Rule(serialized, sentencePatterns
				.toArray(new TreeNode[sentencePatterns.size()]), conditionList
				.toArray(new Condition[conditionList.size()]), variableData,
				sentencePatternVariables, overlapFunction, featureMan);
	}

	private static TreeNode readOverlapFunction(TreeNode infoNode)
			throws ParseException {
		// Exactly one child is allowed, and that child is the function itself.
		if (infoNode.getChildren().size() != 1)
			throw new ParseException(
					"overlap node requires 1 list arguments: " + infoNode, -1);

		return infoNode.getChildren().get(0);
	}

	private static void readConditions(ArrayList<Condition> conditionList,
			TreeNode infoNode) throws ParseException {
		// The node needs two values, the if token and the weight, and two children, the condition
		// and the then list. A weight that is not a number throws NumberFormatException from
		// parseFloat rather than ParseException.
		if (infoNode.getChildren().size() == 2
				&& infoNode.getValues().size() == 2) {
			float weight = Float.parseFloat(infoNode.getValues().get(1));
			TreeNode conditionNode = infoNode.getChildren().get(0);
			TreeNode thenNode = infoNode.getChildren().get(1);

			ArrayList<Implication> implicationList = new ArrayList<Implication>();
			for (TreeNode implicationNode : thenNode.getChildren()) {
				// Each implication is a feature set, a feature name and a value; the WALS check
				// below runs only when assertions are enabled.
				if (implicationNode.getValues().size() != 3)
					throw new ParseException(
							"then node requires 3 arguments (feature set, feature name, feature value): "
									+ implicationNode, -1);

				{
					// TODO: Check this validity earlier
					assert implicationNode.getValues().get(0)
							.equals("WALS");
				}

				ArrayList<String> impValues = implicationNode.getValues();
				Implication imp = new Implication(impValues
						.get(0), impValues.get(1), impValues.get(2));

				implicationList.add(imp);
			}

			Condition condition = new Condition(weight, conditionNode,
					implicationList
							.toArray(new Implication[implicationList.size()]));
			conditionList.add(condition);

		} else {
			throw new ParseException(
					"if node requires 3 arguments (weight as float, condition list, then list): "
							+ infoNode, -1);
		}
	}

	private static void readSentencePatterns(
			ArrayList<TreeNode> sentencePatterns,
			ArrayList<String> sentencePatternVariables, TreeNode infoNode)
			throws ParseException {
		// Each child adds one name and one pattern, appended together so both lists stay
		// index-aligned.
		for (TreeNode sentenceNode : infoNode.getChildren()) {
			if (sentenceNode.getValues().size() != 1)
				throw new ParseException(
						"Sentence pattern requires name label: " + sentenceNode,
						-1);
			if (sentenceNode.getChildren().size() != 1)
				throw new ParseException(
						"Sentence pattern must have one list argument: "
								+ sentenceNode, -1);

			sentencePatternVariables.add(sentenceNode.getValues().get(0));
			sentencePatterns.add(sentenceNode.getChildren().get(0));
		}
	}

	private static void readVariables(HashMap<String, Variable> variables,
			TreeNode infoNode) throws ParseException {
		// Entries with neither a name nor values are skipped; any other entry must have exactly
		// one name token and one list of values.
		for (TreeNode variableEntry : infoNode.getChildren()) {
			// skip empty entries
			if (variableEntry.getValues().size() == 0
					&& variableEntry.getChildren().size() == 0) {
				continue;
			}

			if (variableEntry.getValues().size() != 1)
				throw new ParseException(
						"A variable must have exactly one name token: "
								+ variableEntry, -1);
			if (variableEntry.getChildren().size() != 1)
				throw new ParseException(
						"A variable must have exactly one list of values: "
								+ variableEntry, -1);

			String variableName = variableEntry.getValues().get(0);
			TreeNode variableValues = variableEntry.getChildren().get(0);
			// A repeated variable name replaces the earlier variable.
			variables.put(variableName, new Variable(variableValues));
		}
	}

	public TreeNode getOverlapFunction() {
		return overlapFunction;
	}

	public SymbolTable getVariableData() {
		return variableData;
	}

	protected TreeNode[] getSentencePatterns() {
		return sentencePatterns;
	}

	protected HashMap<String, Integer> getSentencePatternVariables() {
		return sentenceVariablesByName;
	}

	/**
	 * Returns only the matches found in this pair, but also appends them to ruleMatches, so Rule's
	 * state builds up across calls.
	 */
	public ArrayList<SentencePatternMatch> match(SentencePair pair, boolean matchLabeledSubtrees) {
		final ArrayList<SentencePatternMatch> matches = new ArrayList<SentencePatternMatch>();
		final SmartTree fStruct = pair.getFeatureStructure();

		for (int i = 0; i < sentencePatterns.length; i++) {
			final String sentenceVariable = sentenceVariablesByIndex.get(i);

			// For testing: root node only. For evaluation: labeled subtrees
			
			ArrayList<TreeNode> nodesToBeginSearch;
			// With labeled subtrees, every labeled node of the feature structure is a starting
			// point; otherwise only the root is tried.
			if(matchLabeledSubtrees) { 
				nodesToBeginSearch = fStruct.getLabeledNodes();
			} else {
				nodesToBeginSearch = toArrayList(fStruct.getRootNode());
			}
			
			// Starting nodes are tried in list order and the first one TreeGrepper accepts wins,
			// so each pattern yields at most one match per pair.
			for (TreeNode fNode: nodesToBeginSearch) {
				Variable[] actualVariableValues = TreeGrepper
						.matchesRecursively(sentencePatterns[i], fNode,
								variableData.variablePossibleValues,
								variableData);
	
				if (actualVariableValues != null) {
					SentencePatternMatch match = new SentencePatternMatch(
							sentenceVariable, this, i, pair,
							actualVariableValues);
					ruleMatches[i].add(match);
					matches.add(match);
					// we found a proper match of this pattern, so we should stop and move on
					// to the next sentence variable pattern.
					break;
				}
			}
		}

		return matches;
	}

	public boolean isReadyToEvaluate() {
		// assert rule matches are all defined
		for (int i = 0; i < ruleMatches.length; i++) {
			// A rule with zero patterns counts as ready, since this loop never runs.
			if (ruleMatches[i].size() < 1) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Throws ParseException if a non-recognized feature name is used in an if-then expression
	 */
	public ArrayList<ComparisonResult> evaluate() throws ParseException, CorpusException {

		// each condition is combined to produce a final boolean value
		// For each condition, we collect the features that have boolean
		// value == true in order to get the final result

		final ArrayList<ComparisonResult> allResults = new ArrayList<ComparisonResult>();

		// Conditions run in declaration order, so results from earlier conditions come first. Each
		// result is tagged with its condition so that resolveFinalImplications can group results
		// by condition.
		for(Condition condition: this.conditions) {
			final ArrayList<ComparisonResult> results = BooleanFunctionEvaluator.evaluateBoolean(
					condition.getConditionNode(), this);
			for(ComparisonResult result : results) {
				result.setImplications(condition.getImplications());
				result.setCondition(condition);
			}
			allResults.addAll(results);
		}
		
		return allResults;
	}

	// share information about how the evidence presented in resolves the
	// implications
	// that happen with that evidence.
	public Implication[] resolveFinalImplications(
			ArrayList<ComparisonResult> evaluationResults) {

		// No evidence gives no implications: the method returns an empty array, not null.
		if (evaluationResults.size() == 0) {
			return new Implication[0];
		}

		final HashMap<Condition, Integer> conditionCounts = new HashMap<Condition, Integer>();
		for (ComparisonResult result : evaluationResults) {
			HashUtils.increment(conditionCounts, result.getCondition());
		}

		// Starting at negative infinity lets a condition with a negative weight still be chosen.
		float maxWeight = Float.NEGATIVE_INFINITY;
		Condition maxCondition = null;

		for (Map.Entry<Condition, Integer> entry : conditionCounts.entrySet()) {
			Condition condition = entry.getKey();
			int nCount = entry.getValue();
			// The score is result count times weight. For example, a condition of weight 0.5 with
			// 3 results scores 1.5 and beats a condition of weight 1.0 with 1 result, which scores
			// 1.0. The comparison is strict, so on a tie the first entry in HashMap iteration
			// order wins.
			float totalWeight = nCount * condition.getWeight();
			if (totalWeight > maxWeight) {
				maxWeight = totalWeight;
				maxCondition = condition;
			}
		}
		
		return maxCondition.getImplications();
	}

	/**
	 * Wraps a single item so that match can iterate the root case and the labeled-node case the
	 * same way.
	 */
	public static <T> ArrayList<T> toArrayList(T t) {
		ArrayList<T> list = new ArrayList<T>(1);
		list.add(t);
		return list;
	}

	public Condition[] getConditions() {
		return conditions;
	}

	public ArrayList<SentencePatternMatch> getRuleMatchesForVariable(
			String strSentenceVar) throws ParseException {
		final Integer iSentenceIndex = sentenceVariablesByName
				.get(strSentenceVar);
		// Unknown names throw ParseException; known names return the same list that match appends
		// to, not a copy.
		if (iSentenceIndex == null) {
			throw new ParseException("Sentence variable not found for "
					+ strSentenceVar, -1);
		}
		final int nSentenceIndex = iSentenceIndex;
		return ruleMatches[nSentenceIndex];
	}

	public String getRuleMatchSummary(boolean includeSentenceInstances) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ruleMatches.length; i++) {
			// Writes one line per pattern with its accumulated match count, optionally followed by
			// each matched sentence pair.
			builder.append("Sentence pattern " + sentenceVariablesByIndex.get(i)
					+ " has " + ruleMatches[i].size() + " matches.\n");
			
			if(includeSentenceInstances) {
				for(SentencePatternMatch match : ruleMatches[i]) {
					builder.append(match.getSentencePair().toString() + "\n");
				}
			}
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return serialized;
	}
}
