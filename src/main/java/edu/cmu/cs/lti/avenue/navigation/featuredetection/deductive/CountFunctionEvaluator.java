/*
 * Evaluates count-diff conditions, which count how many different words a rule's arguments resolve
 * to. Each argument is a constituent function evaluated into a list of candidate LexicalResults. A
 * recursive search then tries every choice of one candidate per argument. Each full choice that
 * OverlapEvaluator.isProperPair accepts yields a NumericResult whose count is the number of
 * distinct lexical sequences minus one. CountJob carries the state shared across the recursion,
 * and its proposedResult array is overwritten in place as the search moves.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CountFunctionEvaluator
{
    /**
     * Bundles the arguments of one count-diff search so recursion passes one object; the
     * references are final, but the contents of proposedResult and diffResults change during the
     * search.
     */
    private static class CountJob
    {
        public final Rule rule;
        public final TreeNode condition;
        public final ArrayList<TreeNode> args;
        public final ArrayList<LexicalResult>[] resultsForArgs;
        public final List<NumericResult> diffResults;
        public final LexicalResult[] proposedResult;
        public final int startArg;

        public CountJob(final Rule rule, final TreeNode condition, final ArrayList<TreeNode> args,
                final ArrayList<LexicalResult>[] resultsForArgs, final List<NumericResult> diffResults,
                final LexicalResult[] proposedResult, final int startArg)
        {
            this.rule = rule;
            this.condition = condition;
            this.args = args;
            this.resultsForArgs = resultsForArgs;
            this.diffResults = diffResults;
            this.proposedResult = proposedResult;
            this.startArg = startArg;
        }
    }

    protected static ArrayList<NumericResult> evaluateCount(final TreeNode condition, final Rule rule)
            throws ParseException, CorpusException
    {
        // The function name is compared with == below, so it must be an interned string.
        assert condition.getValues().size() > 0 : "No function name for condition: " + condition;
        String functionName = condition.getValues().get(0);

        // count-diff needs at least one argument; this also guarantees countDiffs finds at least
        // one non-null operand.
        if(condition.getChildren().size() < 1)
        {
            throw new ParseException("function " + functionName +
                                      " takes at least argument: " + condition, -1);
        }
        if(functionName == "count-diff")
        {

            final ArrayList<TreeNode> args = condition.getChildren();
            // createArray works around Java's ban on creating generic arrays directly.
            final ArrayList<LexicalResult>[] resultsForArgs = createArray(args.size());

            // Each argument is evaluated on its own, so the search size is the product of the list
            // sizes.
            for(int k=0; k<resultsForArgs.length; k++)
            {
                resultsForArgs[k] = ConstituentFunctionEvaluator.evaluateConstituent(
                        args.get(k), rule);
            }

            final ArrayList<NumericResult> results = new ArrayList<NumericResult>();

            evaluateCountDiffSynchronously(rule, condition, args, resultsForArgs, results);

            return results;
        }
        throw new ParseException("Unrecognized count function name: " + functionName, -1);
    }

    /**
     * Keeps one word per pattern of argument coverage. The first pass maps each joined lexical
     * string to the argument indices it appears in. The second pass walks each list backwards and
     * drops a result when its index pattern is already covered by a different kept string.
     * Example: "a" and "b" both occur in arguments 0 and 1, with argument 0 holding [a, b]: b is
     * seen first and kept under pattern 0 1, then a is dropped there and again in argument 1.
     */
    private static void pruneByIndexCoverage(final ArrayList<LexicalResult>[] resultsForArgs)
            throws CorpusException
    {
        long nSearchStates = 1;

        HashMap<String,ArrayList<Integer>> argsByString = new HashMap<String,ArrayList<Integer>>();

        for(int k=0; k<resultsForArgs.length; k++)
        {
            for(int i=0; i<resultsForArgs[k].size(); i++)
            {
                String key = StringUtils.untokenize(resultsForArgs[k].get(i).getCurrentResultLexicons());

                ArrayList<Integer> indices = argsByString.get(key);
                if(indices == null)
                {
                    indices = new ArrayList<Integer>();
                    argsByString.put(key, indices);
                }
                indices.add(k);
            }
        }

        HashSet<String> argSequencesAlreadyCovered = new HashSet<String>();
        HashSet<String> wordsToKeep = new HashSet<String>();

        for(int k=0; k<resultsForArgs.length; k++)
        {
            int nPruned = 0;
            int nOrigSize = resultsForArgs[k].size();
            // Iterating backwards keeps remove(i) from shifting entries that have not yet been
            // visited.
            for(int i=resultsForArgs[k].size() - 1; i>=0; i--)
            {
                String key = StringUtils.untokenize(resultsForArgs[k].get(i).getCurrentResultLexicons());
                ArrayList<Integer> indices = argsByString.get(key);
                String argSequence = StringUtils.untokenize(indices);

                if(argSequencesAlreadyCovered.contains(argSequence) &&
                   !wordsToKeep.contains(key))
                {
                    resultsForArgs[k].remove(i);
                    nPruned++;
                }
                else
                {
                    argSequencesAlreadyCovered.add(argSequence);
                    wordsToKeep.add(key);
                }
            }
            System.out.println(nPruned + " of " + nOrigSize + " reverse index pruned.");
            // The remaining list sizes multiply into the number of leaf combinations the search
            // will visit, kept in a long because the product grows fast.
            nSearchStates *= resultsForArgs[k].size();
        }
        System.out.println("Expect " + nSearchStates + " search states.");
    }

    /**
     * Within each argument's list, marks every later result that isSame as an earlier one and then
     * removes the marked ones, keeping first occurrences; the pairwise check is quadratic in list
     * length.
     */
    private static void pruneDuplicates(final ArrayList<LexicalResult>[] resultsForArgs) 
            throws CorpusException
    {
        for(int k=0; k<resultsForArgs.length; k++)
        {
            boolean[] killList = new boolean[resultsForArgs[k].size()];
            for(int i=0; i<killList.length; i++)
            {
                killList[i] = false;
            }

            for(int i=0; i<resultsForArgs[k].size(); i++)
            {
                for(int j=i+1; j<resultsForArgs[k].size(); j++)
                {
                    if(isSame(resultsForArgs[k].get(i), 
                              resultsForArgs[k].get(j)))
                    {
                        killList[j] = true;
                    }
                }
            }
            int nPruned = 0;
            // Removing from the end leaves the indices in killList valid for entries not yet
            // removed.
            for(int i=killList.length-1; i>=0; i--)
            {
                if(killList[i])
                {
                    resultsForArgs[k].remove(i);
                    nPruned++;
                }
            }
            System.out.println(nPruned + " of " + killList.length + " dup pruned.");
        }
    }

    /**
     * Shared by every evaluation and never reset here, so progress messages report a running total
     * across all count-diff searches.
     */
    static long nRecursiveCalls = 0;
    private static void evaluateCountDiffSynchronously(final Rule rule, final TreeNode condition,
            final ArrayList<TreeNode> args, final ArrayList<LexicalResult>[] resultsForArgs,
            final List<NumericResult> diffResults)
            throws ParseException, CorpusException
    {
        final LexicalResult[] proposedResult = new LexicalResult[resultsForArgs.length];
        final CountJob job = new CountJob(rule, condition, args, resultsForArgs, diffResults, proposedResult, 0);
        evaluateCountDiffRecursively(job, 0);
    }

    // tries every combination of one result per argument
    private static void evaluateCountDiffRecursively(final CountJob job, final int nArg)
            throws ParseException, CorpusException
    {
        nRecursiveCalls++;
        if(nRecursiveCalls % 10000 == 0)
            System.out.println("Evaluated " + nRecursiveCalls + " calls to evaluateCountDiffRecursively");
        // A full combination has one candidate per argument; only combinations accepted by
        // isProperPair produce a count.
        if(nArg == job.resultsForArgs.length)
        {
            if(OverlapEvaluator.isProperPair(job.rule, true, job.proposedResult))
            {
                job.diffResults.add(countDiffs(job.proposedResult, job.condition));
            }
        }
        else
        {
            // With lists of sizes 3 and 2 this loop reaches 6 leaves.
            for(int i=0; i<job.resultsForArgs[nArg].size(); i++)
            {
                job.proposedResult[nArg] = job.resultsForArgs[nArg].get(i);
                assert job.proposedResult[nArg] != null : "null element in proposedResult";
                evaluateCountDiffRecursively(job, nArg+1);
            }
            // Clearing the slot on the way back leaves only the prefix still being explored filled
            // in the array.
            job.proposedResult[nArg] = null;
        }
     
    }

    /**
     * Works on a copy because nulling duplicates in proposedResult itself would corrupt the
     * combination the recursion is still building. Every later entry equal to an earlier kept one
     * is nulled. Example: [x, y, x] becomes [x, y, null], giving two operands and a count of 1; if
     * all arguments match, the count is 0.
     */
    private static NumericResult countDiffs(final LexicalResult[] proposedResult, final TreeNode condition)
            throws CorpusException
    {
        final LexicalResult[] safeCopy = new LexicalResult[proposedResult.length];

        System.arraycopy(proposedResult, 0, safeCopy, 0, proposedResult.length);

        for(int i=0; i<safeCopy.length; i++)
        {
            for(int j=i+1; j<safeCopy.length; j++)
            {
                if( safeCopy[i] != null && safeCopy[j] != null &&
                    isSame(safeCopy[i], safeCopy[j]))
                {
                    safeCopy[j] = null;
                }
            }
        }
        // Starting at -1 makes the count the number of distinct results minus one.
        int nDiff = -1;
        final NumericResult result = new NumericResult(10);
        result.addComment("count-diff");
        result.setConditionNode(condition);
        for(int i=0; i< safeCopy.length; i++)
        {
            if(safeCopy[i] != null)
            {
                result.addOperand(safeCopy[i]);
                nDiff++;
            }
        }
        assert nDiff > -1 : "Negative nDiff";
        result.setCountValue(nDiff);
        return result;
    }

    /**
     * Two results match when they hold the same number of nodes and each pair of nodes has the
     * identical lexical entry, the second of its two values. The POS tag is ignored. Entries are
     * compared by reference, which relies on interning, and any node without exactly two values
     * raises CorpusException.
     */
    private static boolean isSame(final LexicalResult resultA, final LexicalResult resultB)
            throws CorpusException
    {
        assert resultA != null : "null resultA";
        assert resultB != null : "null resultB";
        ArrayList<TreeNode> lexiconsA = resultA.getCurrentResult();
        ArrayList<TreeNode> lexiconsB = resultB.getCurrentResult();

        if(lexiconsA.size() != lexiconsB.size())
        {
            return false;
        }

        for(int i=0; i<lexiconsA.size(); i++)
        {
            ArrayList<String> valuesA = lexiconsA.get(i).getValues();
            ArrayList<String> valuesB = lexiconsB.get(i).getValues();

            if(valuesA.size() != 2)
            {
                throw new CorpusException("Expected 2 values: POS tag " +
                                          "and lexical entry");
            }
            if(valuesB.size() != 2)
            {
                throw new CorpusException("Expected 2 values: POS tag " +
                                          "and lexical entry");
            }
            final String lexA = valuesA.get(1);
            final String lexB = valuesB.get(1);
            assert(lexA == lexA.intern()) : "lexA not interned: " + lexA;
            assert(lexB == lexB.intern()) : "lexB not interned: " + lexB;
            if(lexA != lexB)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The raw array creation gives an unchecked conversion to the generic element type.
     */
    private static ArrayList<LexicalResult>[] createArray(final int nSize)
    {
        return new ArrayList[nSize];
    }
}
