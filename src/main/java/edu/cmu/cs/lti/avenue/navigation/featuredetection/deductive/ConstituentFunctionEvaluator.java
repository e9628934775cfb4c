/*
 * Evaluates constituent functions, which turn the f-structure nodes matched by a rule into lexical
 * nodes of the source sentence or, through the word alignment, of the target sentence.
 * evaluateConstituent checks for a single argument and gets its starting results from
 * FNodeFunctionEvaluator.evaluateFNode. It then runs a fixed chain of resolve steps chosen by the
 * function name. Each step reads every LexicalResult's current result and appends a new one with
 * addResult, so each step consumes exactly what the step before it produced. Function names are
 * compared by reference, which relies on interned strings.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.Alignment;
import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.PhiPlusMapping;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import java.text.ParseException;
import java.util.ArrayList;

public class ConstituentFunctionEvaluator
{
    protected static ArrayList<LexicalResult> evaluateConstituent(
            TreeNode functionNode, Rule rule)
            throws ParseException, CorpusException
    {
        ArrayList<LexicalResult> results;

        // The name is the node's first value; the == comparisons below only work because it is
        // interned, which the assert checks when assertions are enabled.
        String functionName = functionNode.getValues().get(0);
        assert functionName == functionName.intern() : "functionName not interned";

        // Every constituent function takes exactly one argument, the fnode expression that picks
        // the starting f-structure nodes.
        if(functionNode.getChildren().size() != 1)
        {
            throw new ParseException("constituent functions take 1 argument: " +
                                        functionNode.toString(SmartTree.LabelDisplay.NONE),
                                        -1);
        }

        // Each returned LexicalResult starts with a single f-node as its current result, which
        // resolveSourceCNodeFromFNode asserts.
        results = FNodeFunctionEvaluator.evaluateFNode(
                        functionNode.getChildren().get(0),
                        rule);

        // The chains always begin f-node to c-node; the target variants add an alignment step
        // last. For example, target-lex-ihead goes f-node, c-node, immediate head, lexical
        // terminals, aligned target nodes.
        if(functionName == "source-lex")
        {
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);
        }
        else if(functionName == "target-lex")
        {
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);
            resolveTargetLexFromSourceLex(results, functionNode);
        }
        else if(functionName == "source-lex-ihead")
        {
            // The head step must sit between the c-node and lexical steps, so the terminals are
            // taken from the head rather than from the whole constituent.
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceIHeadFromSourceCNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);

        }
        else if(functionName == "target-lex-ihead")
        {
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceIHeadFromSourceCNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);
            resolveTargetLexFromSourceLex(results, functionNode);
        }
        else if(functionName == "source-lex-uhead")
        {
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceUHeadFromSourceCNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);
        }
        else if(functionName == "target-lex-uhead")
        {
            resolveSourceCNodeFromFNode(results, functionNode);
            resolveSourceUHeadFromSourceCNode(results, functionNode);
            resolveSourceLexFromSourceCNode(results, functionNode);
            resolveTargetLexFromSourceLex(results, functionNode);
        }
        else
        {
            // Any other name ends evaluation with a ParseException at position -1.
            throw new ParseException("Unrecognized boolean function name: " + functionName, -1);
        }

        return results;
    }

    /**
     * Replaces each c-node with its immediate head, found through the sentence pair's
     * PhiPlusMapping; the new list keeps the length and order of the input.
     */
    protected static void resolveSourceIHeadFromSourceCNode
                    (ArrayList<LexicalResult> results, TreeNode functionNode)
    {
        for(LexicalResult result : results)
        {
            SentencePair pair = result.getPatternMatch().getSentencePair();
            PhiPlusMapping headMapping = pair.getPhiPlusMapping();

            ArrayList<TreeNode> sourceCNodes = result.getCurrentResult();
            ArrayList<TreeNode> iHeadCNodes = new ArrayList<TreeNode>();
            for(TreeNode sourceCNode : sourceCNodes)
            {
                TreeNode iHead = headMapping.getImmediateHead(pair, sourceCNode);
                iHeadCNodes.add(iHead);
            } 
            result.addResult(iHeadCNodes, functionNode, "resolveSourceIHeadFromSourceCNode");
        }
    }
    /**
     * Same as the immediate-head step but asks the mapping for the ultimate head of each c-node;
     * the mapping may throw CorpusException.
     */
    protected static void resolveSourceUHeadFromSourceCNode
            (ArrayList<LexicalResult> results, TreeNode functionNode)
            throws CorpusException
    {
        for(LexicalResult result : results)
        {   
            SentencePair pair = result.getPatternMatch().getSentencePair();
            PhiPlusMapping headMapping = pair.getPhiPlusMapping();

            ArrayList<TreeNode> origCNodes = result.getCurrentResult();
            ArrayList<TreeNode> uHeadCNodes = new ArrayList<TreeNode>();
            for(TreeNode origCNode : origCNodes)
            {
                TreeNode uHead = headMapping.getUltimateHead(pair, origCNode);
                uHeadCNodes.add(uHead);
            }
            result.addResult(uHeadCNodes, functionNode, "resolveSourceUHeadFromSourceCNode");
        }
    }
    /**
     * Maps each source lexical node to its aligned nodes among the normalized target tokens, using
     * the pair's normalized alignment. All aligned nodes are concatenated in source order without
     * removing duplicates, so one target word aligned to two source words appears twice.
     */
    protected static void resolveTargetLexFromSourceLex(ArrayList<LexicalResult>  results,
                                                        TreeNode                  functionNode)
                                                        throws CorpusException
    {
        for(LexicalResult result : results)
        {
            SentencePair pair = result.getPatternMatch().getSentencePair();
            Alignment alignment = pair.getNormalizedAlignment();
            ArrayList<TreeNode> sourceLexicons = result.getCurrentResult();
            ArrayList<TreeNode> normalizedTargetLexicons = new ArrayList<TreeNode>();

            for(TreeNode sourceLex : sourceLexicons)
            {
                normalizedTargetLexicons.addAll(
                        alignment.getTargetNodes(pair.getNormalizedTargetTokens(), sourceLex));
            }
            result.addResult(normalizedTargetLexicons, functionNode, "resolveTargetLexFromSourceLex");
        }
    }

    /**
     * Expects exactly one f-node as the current result and replaces it with the top c-node of its
     * phi-inverse image, stored as a one-element list.
     */
    protected static void resolveSourceCNodeFromFNode(ArrayList<LexicalResult> results,
                                                      TreeNode functionNode)
                throws CorpusException
    {
        for(LexicalResult result : results)
        {
            PhiPlusMapping phiMapping = result.getPatternMatch().getSentencePair().getPhiPlusMapping();
            ArrayList<TreeNode> fNodeList = result.getCurrentResult();
            assert fNodeList.size() == 1 : "There should be exactly one f-node: " +
                                                    fNodeList.toString();
            TreeNode fNode = fNodeList.get(0);

            assert(phiMapping != null) : "null phiMapping";
            assert(result != null) : "null result";
            assert(result.getPatternMatch() != null) : "null patternMatch";

            TreeNode cNode = phiMapping.getPhiInverseTop(result.getPatternMatch().getSentencePair(),
                                                       fNode);
            result.addResult(Rule.toArrayList(cNode), functionNode, "resolveSourceCNodeFromFNode");
        }
        
    }

    /**
     * Replaces the current c-nodes with the concatenation of their lexical terminals, in c-node
     * order.
     */
    protected static void resolveSourceLexFromSourceCNode(ArrayList<LexicalResult> results,
                                                          TreeNode functionNode)
    {
        for(LexicalResult result : results)
        {
            
            ArrayList<TreeNode> cNodes = result.getCurrentResult();
            ArrayList<TreeNode> sourceLex = new ArrayList<TreeNode>();
            for(TreeNode cNode : cNodes)
            {
                sourceLex.addAll(cNode.getLexicalTerminals());
            }
            result.addResult(sourceLex, functionNode, "resolveSourceLexFromSourceCNode");
        }
    }
}
