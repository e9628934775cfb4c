package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.DebugUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class BooleanFunctionEvaluator {

  /**
   * Only the value 3 enables the "BOOL:" trace lines; the same-position notice in evaluateInOrder
   * prints at any level.
   */
  public static int VERBOSITY = 3;

  /**
   * Dispatches on the function name in the node's first value. An empty result list means the
   * condition is false; each element is one way it was satisfied.
   */
  protected static ArrayList<ComparisonResult> evaluateBoolean(TreeNode condition, Rule rule) throws ParseException, CorpusException {
    //<and>, <or>, <asserted>, <present>, <not-present>, <in-order>, <different>, <different-affix>

    ArrayList<ComparisonResult> rawResults;
    if (VERBOSITY == 3) {
      System.out.println("BOOL: Evaluating: " + condition.toString());
    }
    String functionName = condition.getValues().get(0);
    // Names are compared with == below, so they must be interned; a name that is not interned
    // matches no branch and ends in the "Unrecognized" ParseException.
    assert functionName == functionName.intern() : "functionName not interned";
    // check for valid number of arguments
    boolean validNumberOfChildren = true;
    // Only a minimum of one argument is checked here; each evaluator enforces its own exact count.
    if (condition.getChildren().size() < 1) {
      validNumberOfChildren = false;
    } else {
      validNumberOfChildren = true;
    }

    if (!validNumberOfChildren) {
      throw new ParseException("Invalid number of arguments for function " + functionName + ": " + condition, -1);
    }

    if (functionName == "different" ||
            functionName == "different-suffix" ||
            functionName == "different-prefix" ||
            functionName == "different-affix" ||
            functionName == "same" ||
            functionName == "same-suffix" ||
            functionName == "same-prefix" ||
            functionName == "same-affix") {
      rawResults = evaluateDifferent(condition, functionName, rule);
    } else if (functionName == "in-order") {
      rawResults = evaluateInOrder(condition, rule);
    } else if (functionName == "present" || functionName == "not-present") {
      rawResults = evaluatePresent(condition, functionName, rule);
    } else if (functionName == "=" || functionName == ">" || functionName == "<") {
      rawResults = evaluateNumeric(condition, functionName, rule);
    } else if (functionName == "asserted" || functionName == "not-asserted") {
      rawResults = evaluateAsserted(condition, functionName, rule);
    } // <and>
    else if (functionName == "and") {
      rawResults = evaluateAnd(condition, rule);
    } // <or>
    else if (functionName == "or") {
      rawResults = evaluateOr(condition, rule);
    } else {
      throw new ParseException("Unrecognized boolean function name: " + functionName, -1); // all boolean functions should be evaluated by now
    }

    return rawResults;
  }

  /**
   * Recursively evaluates an "or" condition on a particular data set with a rule
   * (or X Y Z) -> (or (X Y Z))
   * ((X)(Y)(Z))+
   *
   * @throws ParseException
   */
  protected static ArrayList<ComparisonResult> evaluateOr(TreeNode condition, Rule rule) throws ParseException, CorpusException {
    // Children are evaluated in order. A child that throws aborts the whole "or".
    ArrayList<TreeNode> childConditions = condition.getChildren();
    ArrayList<ComparisonResult>[] childResults = createArray(childConditions.size());
    ArrayList<ComparisonResult> orResults = new ArrayList<ComparisonResult>();
    ComparisonResult orResult = new ComparisonResult(childResults.length);
    boolean gotOne = false;
    for (int i = 0; i < childResults.length; i++) {
      childResults[i] = BooleanFunctionEvaluator.evaluateBoolean(childConditions.get(i), rule);
      // An empty child result is false and contributes nothing; the "or" is false only if every
      // child is empty.
      if (childResults[i].size() == 0) {
        // ignore no results: treat set-with-length-zero as false
        continue;
      }

      ComparisonResult andGroup = new ComparisonResult(childResults[i].size());
      andGroup.addComment("andGroup");
      andGroup.setConditionNode(condition);
      for (ComparisonResult child : childResults[i]) {
        orResult.addOperand(child);
      }
      // After each child's results, an "andGroup" operand with no operands of its own is appended.
      orResult.addOperand(andGroup);

      gotOne = true;
    }

    if (!gotOne) {
      assert orResults.size() == 0 : "Expected to return false with zero-length arraylist";
      return orResults;
    } else {
      orResult.setConditionNode(condition);
      orResult.addComment("and");
      // At most one combined result is returned, holding the operands of every satisfied child.
      orResults.add(orResult);
      return orResults;
    }
  }

  /**
   * Recursively evaluates an "and" condition on a particular data set with a rule
   * (and (X Y Z)) -> (and ((X)(Y)(Z))+)
   * ((X)(Y)(Z))+
   *
   * @throws ParseException
   */
  protected static ArrayList<ComparisonResult> evaluateAnd(TreeNode condition, Rule rule) throws ParseException, CorpusException {
    ArrayList<TreeNode> childConditions = condition.getChildren();
    ArrayList<ComparisonResult>[] childResults = createArray(childConditions.size());
    ArrayList<ComparisonResult> andResults = new ArrayList<ComparisonResult>();
    ComparisonResult andResult = new ComparisonResult(childResults.length);
    for (int i = 0; i < childResults.length; i++) {
      childResults[i] = BooleanFunctionEvaluator.evaluateBoolean(childConditions.get(i), rule);
      // Short-circuits: the first child with no results makes the "and" false, and later children
      // are never evaluated.
      if (childResults[i].size() == 0) {
        // only add this if it's greater than zero!
        assert andResults.size() == 0 : "Expected to return false with zero-length arraylist";
        return andResults;
      } else {
        ComparisonResult andGroup = new ComparisonResult(childResults[i].size());
        andGroup.addComment("andGroup");
        andGroup.setConditionNode(condition);
        for (ComparisonResult child : childResults[i]) {
          andResult.addOperand(child);
        }
        andResult.addOperand(andGroup);
      }
    }

    andResult.setConditionNode(condition);
    andResult.addComment("and");
    // On success exactly one result is returned, holding all children's operands in child order.
    andResults.add(andResult);

    return andResults;

  }

  static long nRecursiveCalls = 0;

  protected static void evaluateAndRecursively(ArrayList<ComparisonResult> andResults, Rule rule, int nResult, ArrayList<ComparisonResult>[] childResults, ArrayList<TreeNode> childConditions, TreeNode condition, ComparisonResult[] proposedResult) throws ParseException {
    // notice exponential behavior
    nRecursiveCalls++;
    if (nRecursiveCalls % 1000000 == 0) {
      System.out.println("Evaluated " + nRecursiveCalls + " calls to \"and\"...");
    }
    if (nResult != childResults.length) {
      for (int i = 0; i < childResults[nResult].size(); i++) {
        // add each of the potential child comparison results to the proposed result
        proposedResult[nResult] = childResults[nResult].get(i);
        BooleanFunctionEvaluator.evaluateAndRecursively(andResults, rule, nResult
                + 1, childResults, childConditions, condition, proposedResult);
      }

      // now remove this node before returning to the previous recursive level
      proposedResult[nResult] = null;

      return;
    } else {

      // now check if this is a proper set
      if (OverlapEvaluator.isProperPair(rule, true, proposedResult)) {
        // it is proper: add it to the data set and be done with it
        ComparisonResult andResult = new ComparisonResult(proposedResult.length);
        andResult.addComment("and");
        andResult.setConditionNode(condition);
        for (ComparisonResult operand : proposedResult) {
          andResult.addOperand(operand);
        }

        andResults.add(andResult);

      } else {
        // not proper: return with no impact on results set
        return;
      }
    }
  }

  @SuppressWarnings("unused")
  protected static ArrayList<ComparisonResult> evaluatePresent(TreeNode condition, String functionName, Rule rule) throws ParseException, CorpusException {
    // Exactly one argument, a constituent expression.
    if (condition.getChildren().size() != 1) {
      throw new ParseException("function " + functionName + " takes 1 argument: " + condition, -1);
    } else {
      ArrayList<LexicalResult> lexResults = ConstituentFunctionEvaluator.evaluateConstituent(condition.getChildren().get(0), rule);

      ArrayList<ComparisonResult> compResults = new ArrayList<ComparisonResult>();
      for (LexicalResult lexResult : lexResults) {
        // One result per lexical result: "present" keeps those with at least one matched node,
        // "not-present" those with none.
        if (functionName == "present" && lexResult.getCurrentResult().size() > 0) {
          ComparisonResult c = new ComparisonResult(1);
          c.addOperand(lexResult);
          c.setConditionNode(condition);
          c.addComment(functionName);
          compResults.add(c);
        } else if (functionName == "not-present" && lexResult.getCurrentResult().size() == 0) {
          ComparisonResult c = new ComparisonResult(1);
          c.addOperand(lexResult);
          c.setConditionNode(condition);
          c.addComment(functionName);
          compResults.add(c);
        }
      }

      return compResults;
    }
  }

  /**
   * Java forbids creating arrays of a generic type, so a raw array is created and cast unchecked.
   */
  private static ArrayList<ComparisonResult>[] createArray(int nSize) {
    // this function sole purpose is to clear a warning message
    @SuppressWarnings("unchecked")
    ArrayList<ComparisonResult>[] retVal = (ArrayList<ComparisonResult>[]) new ArrayList<?>[nSize];
    return retVal;
  }

  protected static ArrayList<ComparisonResult> evaluateInOrder(TreeNode condition, Rule rule) throws ParseException, CorpusException {
    // At least two arguments; one argument would have no ordering to check.
    if (condition.getChildren().size() < 2) {
      throw new ParseException("in-order requires at least 2 arguments: " + condition.toString(SmartTree.LabelDisplay.NONE), -1);
    } else {
      /* A hypothese consists of the following: an ArrayList of LexicalResults or one-to-one ComparisonResults that are currently in the proper in order (e.g. the interpretation of the expression as it's evaluated so far)
         */

      ArrayList<ComparisonResult> hypotheses = new ArrayList<ComparisonResult>();

      // start by generating a set of one-word results from the first position in the expression so we can fill in the others based on their ordering
      ArrayList<LexicalResult> firstPosition = ConstituentFunctionEvaluator.evaluateConstituent(condition.getChildren().get(0), rule);
      // Each hypothesis starts with one operand, so after k positions it holds k operands and the
      // newest sits at index k-1.
      for (LexicalResult lexicalResult : firstPosition) {
        ComparisonResult comparisonResult = new ComparisonResult(1);
        comparisonResult.addOperand(lexicalResult);
        comparisonResult.setConditionNode(condition);
        comparisonResult.addComment("in-order");
        hypotheses.add(comparisonResult);
      }

      // now begin filling in the rest of the results
      for (int iPosition = 1; iPosition < condition.getChildren().size(); iPosition++) {
        ArrayList<LexicalResult> nextPositions = ConstituentFunctionEvaluator.evaluateConstituent(condition.getChildren().get(iPosition), rule);

        // build a new survivingHypotheses set
        ArrayList<ComparisonResult> survivingHypotheses = new ArrayList<ComparisonResult>(hypotheses.size());

        // for each hypothesis
        for (int j = 0; j < hypotheses.size(); j++) {
          ComparisonResult hypothesis = hypotheses.get(j);

          // acquire all data from the previous position
          ArrayList<Result> lexicalOperands = hypothesis.getOperands();
          // Relies on the one-operand-per-position invariant above.
          assert lexicalOperands.get(iPosition - 1) instanceof LexicalResult : "Expected lexical result";
          LexicalResult prevPosition = (LexicalResult) lexicalOperands.get(iPosition - 1);
          ArrayList<TreeNode> prevLexicons = prevPosition.getCurrentResult();

          // A hypothesis whose last operand matched no node cannot be ordered and is dropped.
          if (prevLexicons.size() == 0) {
            // there are no valid matches that can be added to this hypothesis: skip this hypothesis
            if (VERBOSITY == 3) {
              System.out.println("BOOL: Trying []. No lexical items found. Skipping entry.");
            }
            continue;
          }

          TreeNode prevLexicon = prevLexicons.get(prevLexicons.size() - 1); // should have size() == 1 if called on lexical results
          ArrayList<Integer> nPrevPositions = prevLexicon.getTerminalIndices();
          // Order is judged by the last terminal under the last matched node, e.g. a node over
          // terminals 2 and 3 sits at position 3.
          int nPrevPosition = nPrevPositions.get(nPrevPositions.size() - 1); // take the index of the last terminal node beneath the lexical node (this is the prev position)

          // check for combinations with all the nextPositions
          for (LexicalResult nextPosition : nextPositions) {
            if (VERBOSITY == 3) {
              System.out.println("BOOL: Trying PREV from Sent#" + prevPosition.getPatternMatch().getSentencePair().getId() + ": " + prevPosition.toString() + " WITH NEXT from Sent#" + nextPosition.getPatternMatch().getSentencePair().getId() + ": " + nextPosition.toString());
            }
            // determine if this combination of hypothesis and next position results in a non-overlapping match
            if (!OverlapEvaluator.isProperPair(rule, true, prevPosition, nextPosition)) {
              if (VERBOSITY == 3) {
                System.out.println("BOOL: Rejected hypothesis due to sentence overlap.");
              }
              continue;
            }

            // make sure that we only consider lexical data
            ArrayList<TreeNode> nextLexicons = nextPosition.getCurrentResult();
            if (nextLexicons.size() == 0) {
              // there are no valid matches: trying to add more lexicons would be forcing it.
              if (VERBOSITY == 3) {
                System.out.println("BOOL: No lexical items found for nextPosition. Skipping entry.");
              }
              continue;
            }

            TreeNode nextLexicon = nextLexicons.get(nextLexicons.size() - 1); // should always have size() == 1
            ArrayList<Integer> nNextPositions = nextLexicon.getTerminalIndices();
            int nNextPosition = nNextPositions.get(nNextPositions.size() - 1); // take the index of the last terminal node beneath the lexical node (this is the next position)

            // Equal positions are reported but not rejected; only a strictly later previous
            // position fails.
            if (nPrevPosition == nNextPosition) {
              System.out.println("BOOL: NOTIFICATION: Two lexical items claim to be in the same position (" + nPrevPosition + "): " + prevLexicon + " AND " + nextLexicon + "\nTRACE OP #1:\n" + prevPosition.getFullTrace() + "\nTRACE OP #2:\n" + nextPosition.getFullTrace() + "\nFor c-struct: " + nextPosition.getPatternMatch().getSentencePair().getSourceConstituentStructure() + "\nWhile evaluating: " + condition.toString(SmartTree.LabelDisplay.NONE));
            }

            // Example: previous at 4 and next at 2 is rejected; previous at 2 and next at 2 or 4
            // survives.
            if (nPrevPosition > nNextPosition) {
              if (VERBOSITY == 3) {
                System.out.println("BOOL: Rejected hypothesis due to wrong ordering.");
              }
              continue;
            } else {
              if (VERBOSITY == 3) {
                System.out.println("BOOL: Hypothesis survived.");
              }
              // construct a new surviving hypothesis with this additional data and be done with it for now
              ComparisonResult survivingHypothesis = hypothesis.uniqueCopy();
              survivingHypothesis.addOperand(nextPosition);
              survivingHypotheses.add(survivingHypothesis);
            }
          }
        }

        // Hypotheses that found no accepted next position are discarded here.
        hypotheses = survivingHypotheses;
      }

      // The check loop runs only when assertions are enabled.
      if (DebugUtils.isAssertEnabled()) {
        for (int i = 0; i < hypotheses.size(); i++) {
          assert hypotheses.get(i).getConditionNode() != null : "Null condition detected for result at index " + i;
        }
      }

      return hypotheses;
    }
  }

  protected static ArrayList<ComparisonResult> evaluateDifferent(TreeNode condition, String functionName, Rule rule) throws ParseException, CorpusException {
    // Exactly two arguments; every pairing of their results is tested.
    if (condition.getChildren().size() != 2) {
      throw new ParseException("function " + functionName + " takes 2 arguments: " + condition, -1);
    } else {
      ArrayList<LexicalResult> resultsA;
      ArrayList<LexicalResult> resultsB;
      resultsA = ConstituentFunctionEvaluator.evaluateConstituent(condition.getChildren().get(0), rule);
      resultsB = ConstituentFunctionEvaluator.evaluateConstituent(condition.getChildren().get(1), rule);

      ArrayList<ComparisonResult> mergedResults = new ArrayList<ComparisonResult>(resultsA.size() * resultsB.size());

      for (LexicalResult resultA : resultsA) {
        for (LexicalResult resultB : resultsB) {

          // Pairs rejected by the overlap check never produce a result, for any function.
          if (!OverlapEvaluator.isProperPair(rule, true, resultA, resultB)) {
            continue;
          }

          ArrayList<TreeNode> lexiconsA = resultA.getCurrentResult();
          ArrayList<TreeNode> lexiconsB = resultB.getCurrentResult();
          // Equal-length phrases are compared word by word, and every word pair must satisfy the
          // function. Two empty phrases skip the loop and satisfy every function.
          if (lexiconsA.size() == lexiconsB.size()) {
            boolean isSatisfied = true;
            for (int i = 0; i < lexiconsA.size(); i++) {
              ArrayList<String> valuesA = lexiconsA.get(i).getValues();
              ArrayList<String> valuesB = lexiconsB.get(i).getValues();
              // Each matched node must carry exactly a POS tag and a lexical entry; the word is at
              // index 1.
              if (valuesA.size() != 2) {
                throw new CorpusException("Expected 2 values: POS tag and lexical entry");
              }
              if (valuesB.size() != 2) {
                throw new CorpusException("Expected 2 values: POS tag and lexical entry");
              }

              String lexA = valuesA.get(1);
              String lexB = valuesB.get(1);
              // Words are compared with ==, so both must be interned.
              assert lexA == lexA.intern() : "lexA not interned: " + lexA;
              assert lexB == lexB.intern() : "lexB not interned: " + lexB;
              assert lexA.length() > 0 : "Zero length words are not allowed";
              assert lexB.length() > 0 : "Zero length words are not allowed";

              // Only first and last characters are compared, e.g. "walks"/"walked" share the first
              // and differ in the last, so different-suffix holds.
              char firstCharA = lexA.charAt(0);
              char lastCharA = lexA.charAt(lexA.length() - 1);
              char firstCharB = lexB.charAt(0);
              char lastCharB = lexB.charAt(lexB.length() - 1);

              if (functionName == "different") {
                // For multi-word phrases this requires every word pair to differ, e.g. "the
                // cat"/"the dog" fails on "the".
                isSatisfied = lexA != lexB;
              } else if (functionName == "different-suffix") {
                isSatisfied = ((firstCharA == firstCharB) && (lastCharA != lastCharB));
              } else if (functionName == "different-prefix") {
                // Example: "cat"/"bat" differ in the first and share the last character, so
                // different-prefix holds.
                isSatisfied = ((firstCharA != firstCharB) && (lastCharA == lastCharB));
              } else if (functionName == "different-affix") {
                boolean hasDifferentSuffix = ((firstCharA == firstCharB) && (lastCharA != lastCharB));
                boolean hasDifferentPrefix = ((firstCharA != firstCharB) && (lastCharA == lastCharB));
                isSatisfied = hasDifferentSuffix || hasDifferentPrefix;
              } else if (functionName == "same") {
                isSatisfied = (lexA == lexB) && (lexA.length() > 0);
              } else if (functionName == "same-prefix") {
                isSatisfied = firstCharA == firstCharB;
              } else if (functionName == "same-suffix") {
                isSatisfied = lastCharA == lastCharB;
              } else if (functionName == "same-affix") {
                boolean hasSamePrefix = (firstCharA == firstCharB);
                boolean hasSameSuffix = (lastCharA == lastCharB);
                // True if either end matches, unlike the different-* checks, which require one end
                // to match and the other to differ.
                isSatisfied = hasSamePrefix || hasSameSuffix;
              } else {
                throw new ParseException("Unrecognized difference function name: " + functionName, -1); // all boolean functions should be evaluated by now
              }
              if (!isSatisfied) {
                // Stops at the first failing word pair, leaving isSatisfied false.
                break; // when using an AND function, if any one expression returns false then the whole thing returns false
              }

            }

            if (isSatisfied) {
              ComparisonResult comparisonResult = new ComparisonResult(2);
              comparisonResult.addOperand(resultA);
              comparisonResult.addOperand(resultB);
              comparisonResult.setConditionNode(condition);
              comparisonResult.addComment(functionName);
              mergedResults.add(comparisonResult);
            }

          } else {
            // phrases of different lengths only satisfy "different"
            if (functionName == "different") {
              ComparisonResult comparisonResult = new ComparisonResult(2);
              comparisonResult.addOperand(resultA);
              comparisonResult.addOperand(resultB);
              comparisonResult.setConditionNode(condition);
              comparisonResult.addComment(functionName);
              mergedResults.add(comparisonResult);
            } else if (functionName == "different-suffix" ||
                    functionName == "different-prefix" ||
                    functionName == "different-affix" ||
                    functionName == "same" ||
                    functionName == "same-suffix" ||
                    functionName == "same-prefix" ||
                    functionName == "same-affix") {
              // ignore this value (do nothing)
            } else {
              throw new ParseException("Unrecognized difference function name: " + functionName, -1); // all boolean functions should be evaluated by now
            }

          }
        }
      }

      if (DebugUtils.isAssertEnabled()) {
        for (int i = 0; i < mergedResults.size(); i++) {
          assert mergedResults.get(i).getConditionNode() != null : "Null condition detected for result at index " + i;
        }
      }

      return mergedResults;
    }
  }

  protected static ArrayList<ComparisonResult> evaluateNumeric(TreeNode condition, String functionName, Rule rule) throws ParseException, CorpusException {
    // this code won't work if we move to a multi-parameter specification for numeric constraints (e.g. =(X,1) instead of (= X 1))
    if (condition.getChildren().size() == 1 && condition.getValues().size() >= 2) {
      // A non-integer value throws NumberFormatException, not ParseException.
      int nValue = Integer.parseInt(condition.getValues().get(1));
      ArrayList<ComparisonResult> accepted = new ArrayList<ComparisonResult>();
      ArrayList<NumericResult> numResults = CountFunctionEvaluator.evaluateCount(condition.getChildren().get(0), rule);

      for (NumericResult numResult : numResults) {
        // && binds tighter than ||, so each operator is paired with its own test; (> X 2) keeps a
        // count of 3 and rejects 2.
        if (functionName == "=" && numResult.getCountValue() == nValue
                || functionName == "<" && numResult.getCountValue() < nValue
                || functionName == ">" && numResult.getCountValue() > nValue) {
          ComparisonResult c = new ComparisonResult(1);
          c.addOperand(numResult);
          c.setConditionNode(condition);
          c.addComment(functionName);
          accepted.add(c);
        }

      }

      return accepted;

    } else {
      throw new ParseException("function " + functionName + " takes 2 arguments (required integer, numeric function): " + condition, -1);
    }
  }

  @SuppressWarnings("unused")
  protected static ArrayList<ComparisonResult> evaluateAsserted(TreeNode condition, String functionName, Rule rule) throws ParseException {
    throw new Error("Deprecated function: " + functionName);
  }
}
