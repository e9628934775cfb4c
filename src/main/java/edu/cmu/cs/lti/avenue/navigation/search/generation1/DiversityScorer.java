/*
 * Rates a sentence pair by how large its share of each source-tree CFG rule is, compared with that
 * rule's count across a corpus. The constructor counts rule strings once over every labeled source
 * node in the corpus. For each rule in one pair, the pair's count is then divided by that corpus
 * count, plus one under ADD1 smoothing. getIndividualConstituentRanking sorts these ratios
 * ascending. getDiversityScore passes their average, maximum, product and sum to the
 * ArithmeticBlender.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.cfg.CfgRule;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DiversityScorer {
	
	public enum SmoothingMode {
		ADD1
	}
	
	/**
	 * Rule string to number of occurrences over all source trees in the constructor's corpus; it
	 * is never updated afterwards.
	 */
	private final HashMap<String, Integer> corpusCounts;
	private ArithmeticBlender blender;
	private SmoothingMode smoothing;
	
	public DiversityScorer(ArrayList<SentencePair> corpus, ArithmeticBlender blender, SmoothingMode smoothing) {
		this.corpusCounts = getGlobalSourceTreeTypes(corpus);
		this.blender = blender;
		this.smoothing = smoothing;
	}
	
	/**
	 * Keys are CfgRule.toString() values, so nodes with the same rule text share one count.
	 */
	public static HashMap<String, Integer> getSourceTreeTypes(SentencePair pair) {
		HashMap<String, Integer> types = new HashMap<String, Integer>();
		ArrayList<TreeNode> allNodes = pair.getSourceConstituentStructure().getLabeledNodes();
		
		for(TreeNode node : allNodes) {
			CfgRule cfgRule = node.toCfgRule();
			HashUtils.increment(types, cfgRule.toString());
		}
		
		return types;
	}
	
	public static HashMap<String, Integer> getGlobalSourceTreeTypes(ArrayList<SentencePair> corpus) {
		HashMap<String, Integer> types = new HashMap<String, Integer>();

		for(SentencePair pair : corpus) {
			ArrayList<TreeNode> allNodes = pair.getSourceConstituentStructure().getLabeledNodes();
			
			for(TreeNode node : allNodes) {
				CfgRule cfgRule = node.toCfgRule();
				HashUtils.increment(types, cfgRule.toString());
			}
		}
		
		return types;
	}
	
	public TreeMap<Double, String> getIndividualConstituentRanking(SentencePair pair) {
		HashMap<String, Integer> pairCounts = getSourceTreeTypes(pair);
		
		TreeMap<Double, String> ranking = new TreeMap<Double, String>();
		
		for(Map.Entry<String, Integer> entry : pairCounts.entrySet()) {
			int pairCount = entry.getValue();
			// Every rule of the pair must occur in corpusCounts; a missing key unboxes null and
			// throws NullPointerException.
			int globalCount = corpusCounts.get(entry.getKey());
			
			if(smoothing == SmoothingMode.ADD1) {
				globalCount++;
			}
			
			// For example, a rule seen 2 times in the pair and 9 in the corpus scores 2/10 = 0.2
			// under ADD1, or 2/9 without smoothing.
			double ruleScore = (double) pairCount / (double) globalCount;
			// Keyed by score; rules with equal scores share one entry, joined by ", ".
			String ranked = ranking.get(ruleScore);
			// For example, scores of 1/2 and 2/4 map to one key, and its entry reads like "A(1/2),
			// B(2/4)" in HashMap iteration order.
			ranking.put(ruleScore, (ranked == null ? "" : ranked + ", ") + entry.getKey() + "(" + pairCount + "/" + globalCount + ")");
			
		}
		
		return ranking;
	}
	
	public double getDiversityScore(SentencePair pair) {
		HashMap<String, Integer> pairCounts = getSourceTreeTypes(pair);
		
		double average = 0;
		double sum = 0;
		double product = 1;
		
		// Start at 0 because numbers are always positive 
		double max = 0;
		
		for(Map.Entry<String, Integer> entry : pairCounts.entrySet()) {
			double pairCount = entry.getValue();
			double globalCount = corpusCounts.get(entry.getKey());
			
			if(smoothing == SmoothingMode.ADD1) {
				globalCount++;
			}
			
			double ruleScore = pairCount / globalCount;
			
			max = Math.max(max, ruleScore);
			sum += ruleScore;
			// When the pair is part of the corpus, each ratio is at most 1, so the product only
			// shrinks as rules are added.
			product *= ruleScore;
		}
		
		// A pair with no labeled nodes gives 0/0 here, so the average is NaN.
		average = sum / (double) pairCounts.size();
		
		return blender.blend(average, max, product, sum);
	}
	
}
