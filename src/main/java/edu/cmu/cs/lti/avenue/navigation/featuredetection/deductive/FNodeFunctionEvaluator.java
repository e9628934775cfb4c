/*
 * Evaluates the fnode function, which produces the starting LexicalResults for constituent
 * functions. It resolves the sentence variable to the rule's pattern matches. With no pattern, it
 * yields the root of each match's feature structure. With a pattern, it yields every labeled node
 * whose parent TreeGrepper matches against the pattern under the match's existing variable
 * bindings. Each result records its SentencePatternMatch and holds exactly one f-structure node.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeGrepper;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;
import edu.cmu.cs.lti.avenue.trees.smart.Variable;

import info.jonclark.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class FNodeFunctionEvaluator
{
    protected static ArrayList<LexicalResult> evaluateFNode(TreeNode functionNode, Rule rule)
            throws ParseException
    {

        // The name is compared by reference, so it must be interned.
        String functionName = functionNode.getValues().get(0);
        assert functionName == functionName.intern() : "functionName not interned";

        if(functionName == "fnode")
        {
            // The expected shape is (fnode (sentenceVariable [pattern])): one child list holding
            // one variable value and at most one pattern child.
            if(functionNode.getChildren().size() != 1)
            {
                throw new ParseException("fnode takes a single list describing the sentence as " +
                                         "its only argument: " + functionNode, -1);
            }
            TreeNode sentenceNode = functionNode.getChildren().get(0);
            if(sentenceNode.getValues().size() != 1)
            {
                throw new ParseException("fnode takes one sentence variable as arg 1 in its " +
                                         "argument list: " + functionNode, -1);
            }
            if(sentenceNode.getChildren().size() > 1)
            {
                throw new ParseException("fnode takes an optional list of pattern " +
                                         "elements as arg 2: " + functionNode, -1);
            }
            String strSentenceVar = sentenceNode.getValues().get(0);
            
            ArrayList<SentencePatternMatch> matchesForSentenceVariable = null;
            // A lookup failure is rethrown with the offending fnode expression and the original
            // stack trace in the message, at position -1.
            try
            {
                matchesForSentenceVariable = rule.getRuleMatchesForVariable(strSentenceVar);
            }
            catch(ParseException e)
            {
                throw new ParseException("Error evaluation fNode: " + functionNode + "\n" +  
                                         StringUtils.getStackTrace(e), -1);
            }

            ArrayList<LexicalResult> results = new ArrayList<LexicalResult>();
            
            // With no pattern, each pattern match for the variable gives one result holding its
            // feature-structure root.
            if(sentenceNode.getChildren().size()==0)
            {
                for(SentencePatternMatch sentencePatternMatch :
                    matchesForSentenceVariable)
                {
                    LexicalResult result = new LexicalResult();
                    result.setPatternMatch(sentencePatternMatch);
                    SmartTree fStruct = sentencePatternMatch.
                                        getSentencePair().
                                        getFeatureStructure();
                    TreeNode root = fStruct.getRootNode();
                    result.addResult(Rule.toArrayList(root), functionNode, "evaluateFNode");
                    results.add(result);
                }
            }
            else
            {
                TreeNode patternNode = sentenceNode.getChildren().get(0);
                for(SentencePatternMatch sentencePatternMatch :
                    matchesForSentenceVariable)
                {
                    SmartTree fStruct = sentencePatternMatch.getSentencePair().getFeatureStructure();

                    ArrayList<TreeNode> labeledNodes = fStruct.getLabeledNodes();

                    for(TreeNode fNode : labeledNodes)
                    {
                        // The pattern is tested against the node's parent, so a labeled node
                        // without a parent can never be selected.
                        if(fNode.getParentNode() != null)
                        {
                            Variable[] actualVariableValues =
                                    TreeGrepper.matchesRecursively
                                    (patternNode, fNode.getParentNode(),
                                        sentencePatternMatch.getVariableValues(),
                                        rule.getVariableData());
                            // A null return means the parent does not match; the variable bindings
                            // of a match are not kept, only the labeled node itself.
                            if(actualVariableValues != null)
                            {
                                LexicalResult result = new LexicalResult();
                                result.setPatternMatch(sentencePatternMatch);
                                result.addResult(Rule.toArrayList(fNode), functionNode, "evaluateFNode");
                                results.add(result);
                            }  
                        }
                    }
                }
                
                // Finding no node for an explicit pattern marks the rule as invalid, while the
                // no-pattern branch returns an empty list silently when there are no matches.
                if(results.size() == 0)
                {
                    throw new ParseException("Invalid rule -- No matching node found for pattern: " +
                                             patternNode.toString(SmartTree.LabelDisplay.NONE) +
                                             " within rule: " +
                                             patternNode.getParentTree().toString(SmartTree.LabelDisplay.NONE), 
                                             -1);
                }
            }
            return results;
        }
        else
        {
            throw new ParseException("Unrecognized function name: " + functionName, -1);
        }
    }
}
