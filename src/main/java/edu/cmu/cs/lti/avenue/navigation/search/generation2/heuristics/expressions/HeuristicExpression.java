/*
 * Pairs an LHS pattern tree and an RHS pattern tree with a numeric weight. The LHS is checked
 * against the feature expression graphs held by a FeatureExpressionGraphManager to decide whether
 * the expression fires. The RHS is matched structurally against a candidate feature structure, and
 * its expression nodes turn simulated-node evidence counts into a weighted score. Infinite
 * sentinels mark hard match or mismatch, so only expression nodes add finite amounts. Both pattern
 * trees are sorted on construction, and each input tree is sorted before scoring.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.expressions;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraph;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulatedNode;
import edu.cmu.cs.lti.avenue.navigation.search.generation2.heuristics.HeuristicException;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.util.List;

/**
 * Note: All SmartTree data structures must be sorted with regard to children ordering before expressions are compared.
 * 
 */

public class HeuristicExpression {
	
	/**
	 * LHS pattern whose root holds the feature context as its first value and has exactly one
	 * child expression node.
	 */
	private SmartTree lhs;
	private SmartTree rhs;
	/**
	 * Multiplier applied to every evidence count when an RHS expression node scores.
	 */
	private double weight;
	
	/**
	 * Infinite sentinels mean "matched, no score" and "failed"; compareTrees tests them with == so
	 * they stay apart from finite sums.
	 */
	private static final double TRUE = Double.POSITIVE_INFINITY;
	private static final double FALSE = Double.NEGATIVE_INFINITY;
	
	
	public HeuristicExpression(SmartTree lhs, SmartTree rhs, double weight){
		this.lhs = lhs;
		this.rhs = rhs;
		this.weight = weight;
		
		// Sorting here settles child order once, as the class note requires before any comparison.
		lhs.sort();
		rhs.sort();
	}
	
	public SmartTree getLhs() {
		return lhs;
	}


	public SmartTree getRhs() {
		return rhs;
	}

	public boolean isLhsTriggered(FeatureExpressionGraphManager currentState) throws SegmenterException, CorpusException{
		// The whole LHS tree is passed so the context in its root can be read.
		return evaluateFullExpressionLhs(currentState, lhs);
	}
	
	/**
	 * @param featureStructure A feature structure to be scored according to RHS of this expression
	 */
	public double scoreUsingRhs(SmartTree featureStructure, List<SimulatedNode> simulatedNodes) throws HeuristicException{
		// slow O(n^2) evaluation because *we must check multiset equality*
		featureStructure.sort();
		// Returns FALSE (negative infinity) when the pattern cannot be embedded in the input,
		// otherwise the sum of all finite expression-node scores.
		return compareTrees(featureStructure.getRootNode(), rhs.getRootNode(), simulatedNodes);
	}
	
	/**
	 * Recursive match: the node values must match, then each pattern child must be matched by some
	 * input child; input children the pattern never asks for are ignored.
	 */
	private double compareTrees(TreeNode input, TreeNode pattern, List<SimulatedNode> simulatedNodes) throws HeuristicException {
	    
	    double score = 0;
	    double match = compareValues(input, pattern, simulatedNodes);
	    
	    if(match == HeuristicExpression.FALSE){
	        return HeuristicExpression.FALSE;
	    }
	    // A TRUE result from a context node counts as a match but adds nothing to the score.
	    if(match != HeuristicExpression.TRUE){
	        score += match;
	    }
	    
	    List<TreeNode> inputChildren = input.getChildren();
	    List<TreeNode> patternChildren = pattern.getChildren();
	    
	    boolean found;
	    for(TreeNode patternChild : patternChildren){
	        found = false;
	        // Input children are tried in sorted order, and the first one that does not return
	        // FALSE is accepted; nothing stops two pattern children from being matched by the same
	        // input child.
	        for(TreeNode inputChild : inputChildren){
	            match = compareTrees(inputChild, patternChild, simulatedNodes);
	            if(match == HeuristicExpression.FALSE){
	                continue;
	            }
	            if(match == HeuristicExpression.TRUE){
	                found = true;
	                break;
	            } else {
	                // A finite match, including 0 when no simulated node applies, still counts as
	                // found.
	                score += match;
	                found = true;
	                break;
	            }
	        }
	        if(!found){
	            // One unmatched pattern child fails this whole subtree, and the FALSE then
	            // propagates to every caller up to the root.
	            return HeuristicExpression.FALSE;
	        }
	    }

	    return score;
	}

	/**
	 * The size of the pattern node's values selects the node kind: 2 values is a context node, 4
	 * is an expression node [name, value, operator, state], and any other size throws.
	 */
	private double compareValues(TreeNode input, TreeNode pattern, List<SimulatedNode> simulatedNodes) throws HeuristicException {
	    List<String> inputValues = input.getValues();
	    List<String> patternValues = pattern.getValues();
	    
	    if(patternValues.size() == 2){
	        // I am a feature context or type feature context node
	        if(inputValues.equals(patternValues)){
	            // Context nodes need both value lists to be exactly equal, in order.
	            return HeuristicExpression.TRUE;
	        } else {
	            return HeuristicExpression.FALSE;
	        }
	    } else if (patternValues.size() == 4){
	        // I am an expression node
	        String patternFeatureName = patternValues.get(0);
	        String patternFeatureValue = patternValues.get(1);
	        String patternOperator = patternValues.get(2);
	        String patternState = patternValues.get(3);

	        // feature name must always match
	        if(inputValues.get(0).equals(patternFeatureName) == false){
	            return HeuristicExpression.FALSE;
	        }
	        
	        // feature value is allowed to be '*' which always matches
	        if(patternFeatureValue.equals("*") || inputValues.get(1).equals(patternFeatureValue)){
	            // do nothing
	        } else {
                return HeuristicExpression.FALSE;
	        }
	        
	        double polarity;
	        // The RHS uses "=" and "!=" and gives polarity +1 or -1; any other operator, including
	        // "==", is rejected.
	        if(patternOperator.equals("=")){
	            polarity = 1;
	        } else if (patternOperator.equals("!=")){
	            polarity = -1;
	        } else {
	            throw new HeuristicException("Invalid pattern node (unknown operator): " + pattern);
	        }
	        
	        if(patternState.equals("EXPRESSED")){
	            // all is well
	        } else {
	            throw new HeuristicException("Invalid pattern node (state should be EXPRESSED): " + pattern);
            }
	        
	        double score = 0;
	        // Example: weight 0.5 and pattern tense,*,=,EXPRESSED, with simulated nodes tense/past
	        // count 3, tense/present count 2 and aspect count 4, gives 3*0.5 + 2*0.5 = 2.5; aspect
	        // is skipped, and "!=" would give -2.5.
	        for(SimulatedNode simulatedNode : simulatedNodes){
	            String name = simulatedNode.getFeatureName();
	            String value = simulatedNode.getFeatureValue();
	            int evidenceCount = simulatedNode.getEvidenceCount();
	            
	            if(name.equals(patternFeatureName)){
	                if(patternFeatureValue.equals("*") || value.equals(patternFeatureValue)){
	                    // notice that we multiply the score by the number of nodes of that feature name-value
	                    // pair (this is, after all, what a dot product is!), but we *do not* multiply by the
	                    // number of nodes of that feature name (that is, including those with different feature
	                    // values - that would would multiply the weight for every individual simulated node by
	                    // the total number of simulated nodes)
	                    score += polarity * evidenceCount * weight;
	                } else {
	                    // do nothing
	                }
	            }
	        }
	        
	        return score;
	    } else {
	        throw new HeuristicException("Invalid pattern node: " + pattern);
	    }
	}
	
	
	/**
	 * Evaluates the entire LHS pattern tuple (first node is the context) for a specific context
	 */
	private boolean evaluateFullExpressionLhs(FeatureExpressionGraphManager currentState, SmartTree pattern) throws SegmenterException, CorpusException {
		// The assertion only runs when the JVM has assertions enabled.
		assert pattern.getRootNode().getChildren().size() == 1: "Pattern node must have 1 child node (an expression): " + pattern.toString();
		
		String featureContext;
		// When the manager says context should not be considered, the ANY context is used instead
		// of the root's first value.
		if(currentState.shouldConsiderContext()){
			featureContext = pattern.getRootNode().getValues().get(0);
		} else {
			featureContext = FeatureContext.ANY.name;
		}
		TreeNode expressionNode = pattern.getRootNode().getChildren().get(0);
		return evaluateExpressionNodeLhs(currentState, featureContext, expressionNode);
	}

	
	/**
	 * Evaluates a single expression within the LHS for a specific context. 
	 */
	private boolean evaluateExpressionNodeLhs(FeatureExpressionGraphManager currentState, String featureContext, TreeNode expressionNode) throws SegmenterException, CorpusException {
		List<String> expressionValues = expressionNode.getValues();
		assert expressionValues.size() == 4 : "Expected 4 expressionValues, but got " + expressionValues.size() + " in " + expressionNode.toString();
		
		String expressionFeatureName = expressionValues.get(0);
		String expressionFeatureValue = expressionValues.get(1);
		String expressionOperator = expressionValues.get(2);
		String expressionState = expressionValues.get(3);
		
		// ALL with "==" holds only if no cluster is unobserved or has exactly one feature
		// interaction; with "!=" it holds only if none is unobserved or has more than one; an
		// empty cluster list yields true.
		if(expressionFeatureValue.equals("ALL")){
			FeatureExpressionGraph feg = currentState.getFeatureExpressionGraphFor(featureContext, expressionFeatureName);
			boolean result = true;
			if(expressionOperator.equals("==") && expressionState.equals("EXPRESSED")){
				for(FeatureValueCluster cluster : feg.getAllValueClusters()){
				    assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
					if(cluster.isUnobserved() || cluster.getFeatureInteractions().size() == 1){
						result = false;
						break;
					}
				}
			} else if (expressionOperator.equals("!=") && expressionState.equals("EXPRESSED")){
				for(FeatureValueCluster cluster : feg.getAllValueClusters()){
				    assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
					if(cluster.isUnobserved() || cluster.getFeatureInteractions().size() > 1){
						result = false;
						break;
					}
				}
			} else {
                // Unknown operator or state combinations fail with an unchecked exception rather
                // than a declared one.
                throw new RuntimeException("Unknown operator or state: " + expressionOperator + " " + expressionState);
            }
			return result;
		}
		
		// ANY holds as soon as one cluster has more than one interaction (for "!=") or exactly one
		// (for "=="); unobserved clusters are not excluded, and an empty list yields false.
		if(expressionFeatureValue.equals("ANY")){
			FeatureExpressionGraph feg = currentState.getFeatureExpressionGraphFor(featureContext, expressionFeatureName);
			boolean result = false;
			if(expressionOperator.equals("!=") && expressionState.equals("EXPRESSED")){
				for(FeatureValueCluster cluster : feg.getAllValueClusters()){
                    assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
					if(cluster.getFeatureInteractions().size() > 1){
						result = true;
						break;
					}
				}
			} else if (expressionOperator.equals("==") && expressionState.equals("EXPRESSED")){
				for(FeatureValueCluster cluster : feg.getAllValueClusters()){
                    assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
					if(cluster.getFeatureInteractions().size() == 1){
						result = true;
						break;
					}
				}
			} else {
                throw new RuntimeException("Unknown operator or state: " + expressionOperator + " " + expressionState);
            }
			
			return result;
		}
		
		// Any other value names a specific feature value: only clusters that contain a spec with
		// that name are checked, and if none does, the result stays true.
		FeatureExpressionGraph feg = currentState.getFeatureExpressionGraphFor(featureContext, expressionFeatureName);
		boolean result = true;
		if(expressionOperator.equals("==") && expressionState.equals("EXPRESSED")){
			for(FeatureValueCluster cluster : feg.getAllValueClusters()){
                assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
				if(!matchesFeatureName(expressionFeatureValue, cluster)){
					continue;
				}
				
				if(cluster.getFeatureInteractions().size() == 1){
					result = false;
					break;
				}
			}
		} else if (expressionOperator.equals("!=") && expressionState.equals("EXPRESSED")){
			for(FeatureValueCluster cluster : feg.getAllValueClusters()){
                assert cluster.getFeatureInteractions().size() != 0: "Zero feature interaction size";
				if(!matchesFeatureName(expressionFeatureValue, cluster)){
					continue;
				}
				
				if(cluster.getFeatureInteractions().size() > 1){
					result = false;
					break;
				}
			}
		} else {
            throw new RuntimeException("Unknown operator or state: " + expressionOperator + " " + expressionState);
        }
		return result;
	}


	/**
	 * Linear scan that returns true if any of the cluster's value specs has the given name.
	 */
	private boolean matchesFeatureName(String expressionFeatureValue, FeatureValueCluster cluster) {
		boolean matchedName = false;
		for(FeatureValueSpec spec : cluster.getFeatureValues()){
			if(spec.getName().equals(expressionFeatureValue)){
				matchedName = true;
				break;
			}
		}
		return matchedName;
	}
}
