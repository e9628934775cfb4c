package edu.cmu.cs.lti.avenue.navigation.search.generation1;

import edu.cmu.cs.lti.avenue.corpus.Alignment;
import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.RawAlignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AlignmentScorer {

	/**
	 * Fetches the display alignment but always returns 0.
	 */
	public double getScore(SentencePair pair) {
		pair.getDisplayAlignment();
		
		return 0;
	}
	
	/**
	 * Counts, for each raw alignment, earlier alignments reaching back to or past its first
	 * target, and later alignments starting at or before its last target, so each crossing counts
	 * from both ends.
	 */
	public int getCrossings(SentencePair pair) throws CorpusException {
		RawAlignment[] rawAlignments = pair.getNormalizedAlignment().getRawAlignments();
		
		int crossings = 0;
		
		for(int i=0; i<rawAlignments.length; i++) {
			RawAlignment alignment = rawAlignments[i];
			
			int[] targetIndices = alignment.targetTerminals;
			// Requires targetTerminals to be non-empty and ascending, since the first and last
			// entries are taken as min and max. An empty array throws
			// ArrayIndexOutOfBoundsException.
			int minTargetIndex = targetIndices[0];
			int maxTargetIndex = targetIndices[targetIndices.length - 1];
			
			// Look behind
			for(int j=0; j<i; j++) {
				RawAlignment prevAlignment = rawAlignments[j]; // Remember, i>j at this point
				
				int[] prevTarget = prevAlignment.targetTerminals;
				int prevMaxTarget = prevTarget[prevTarget.length-1]; // j
				
				if(prevMaxTarget >= minTargetIndex) {
					crossings++;
				}
			}
			
			// Look ahead
			for(int j=i+1; j<rawAlignments.length; j++) {
				RawAlignment nextAlignment = rawAlignments[j]; // Remember, j>i at this point
				
				int[] nextTarget = nextAlignment.targetTerminals;
				int nextMinTarget = nextTarget[0]; // j
				
				if(nextMinTarget <= maxTargetIndex) {
					crossings++;
				}
			}
			
		}
		
		
		return crossings;
	}
	
	/**
	 * Counts labeled nodes by constituent class. The assert only runs when assertions are enabled.
	 */
	public HashMap<String, Integer> getConstituentCounts(SentencePair pair) throws CorpusException {
		assert pair.getSourceConstituentStructure() != null : "Null c-structure for: " + pair.getDisplaySourceSentence();
		
		ArrayList<TreeNode> nodes = pair.getSourceConstituentStructure().getLabeledNodes();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		
		for(TreeNode node : nodes) {
			String constituentType = node.getValues().get(0); // First value is constituent class
			HashUtils.increment(counts, constituentType);
		}
		
		return counts;
	}
	
	/**
	 * For each source word i in a constituent aligned to target b, every later source word j in
	 * the whole sentence is scanned. Any of its targets a < b counts one reordering under the
	 * constituent's class. Example: i=0 to b=3 and j=1 to a=1 adds one.
	 */
	public HashMap<String, Integer> getReorderingsWithinConstituents(SentencePair pair) throws CorpusException {
		Alignment alignment = pair.getNormalizedAlignment();
		int nSourceLen = pair.getNormalizedSourceTokens().length;
		
		ArrayList<TreeNode> nodes = pair.getSourceConstituentStructure().getLabeledNodes();
		HashMap<String, Integer> crossings = new HashMap<String, Integer>();

		for(TreeNode node : nodes) {
			// For every word (i) being aligned to target word (b) in a constituent
			for(TreeNode terminal : node.getLexicalTerminals()) {
				for(int i : terminal.getTerminalIndices()) {
					for(int b : alignment.getTargetIndices(i)) {
						// For every source word j following i
						for(int j=i+1; j<=nSourceLen; j++) {
							for(int a : alignment.getTargetIndices(j)) {
								assert j>i : "Expected i>a";
								if(a < b) {
									String constituentType = node.getValues().get(0); // First value is constituent class
									HashUtils.increment(crossings, constituentType);
								}
								else {
									// Leaves j at its first target >= b, so the count depends on
									// the order returned by getTargetIndices.
									break; // Don't continue looking at other target words if this one passes
								}
							}
						}
					}
				}
			}
		}
		
		return crossings;
	}
	
	public enum DiscontinuityType {
		EXTERNAL_INTERRUPTION, // Finds if the interral spaces contain any alignment points to words NOT under the node
		ANY_BREAK // Finds if any internal space contains ANY alignment points (no matter what they're to)
	}
	
	/**
	 * Counts every break in the target side of each raw alignment under the
	 * key "ALIGNMENT".
	 * 
	 * @param pair
	 * @return
	 * @throws CorpusException
	 */
	public HashMap<String, Integer> getDiscontinuitiesWithinConstituentC(SentencePair pair, DiscontinuityType d) throws CorpusException {
		RawAlignment[] rawAlignments = pair.getNormalizedAlignment().getRawAlignments();
		
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		
		for(int i=0; i<rawAlignments.length; i++) {
			RawAlignment alignment = rawAlignments[i];
			int[] targetIndices = alignment.targetTerminals;
			int prev = targetIndices[0];
			
			for(int j=1; j<targetIndices.length; j++) {
				if(targetIndices[j] != prev+1) {
					HashUtils.increment(counts, "ALIGNMENT");
				}
				prev = targetIndices[j];
			}
		}
		
		return counts;
	}
	
	/**
	 * Counts each constituent at most once. A constituent is counted if some target position
	 * between its min and max aligned target is unaligned (ANY_BREAK only) or aligned to a source
	 * word outside it. A node with no aligned words keeps min above max, skips the loop and is not
	 * counted.
	 */
	public HashMap<String, Integer> getDiscontinuitiesWithinConstituentC_Old(SentencePair pair, DiscontinuityType d) throws CorpusException {
		Alignment alignment = pair.getNormalizedAlignment();
		ArrayList<TreeNode> nodes = pair.getSourceConstituentStructure().getLabeledNodes();
		HashMap<String, Integer> discontinuities = new HashMap<String, Integer>();
		
		for(TreeNode node : nodes) {
			int maxTargetIndex = Integer.MIN_VALUE;
			int minTargetIndex = Integer.MAX_VALUE;
			
			// For every word (i) being aligned to target word (b) in a constituent
			for(TreeNode terminal : node.getLexicalTerminals()) {
				for(int i : terminal.getTerminalIndices()) {
					for(int b : alignment.getTargetIndices(i)) {
						maxTargetIndex = Math.max(maxTargetIndex, b);
						minTargetIndex = Math.min(minTargetIndex, b);
					}
				}
			}
			
			boolean contiguous = true;
			ArrayList<Integer> sourceLeaves = node.getTerminalIndices();
			
			for(int t=minTargetIndex; t<=maxTargetIndex; t++) {
				int[] sourceIndices = alignment.getSourceIndices(t);
				
				if(d == DiscontinuityType.ANY_BREAK && sourceIndices.length == 0) {
					contiguous = false;
				}
				
				if(d == DiscontinuityType.ANY_BREAK || d == DiscontinuityType.EXTERNAL_INTERRUPTION) {
					// Make sure all of the alignment points are children of node
					for(int sourceIndex : sourceIndices) {
						if(!sourceLeaves.contains(sourceIndex)) {
							// Found one that wasn't in the tree!
							contiguous = false;
						}
						
						if(!contiguous)
							break;
					}
				}
				else {
					// A null d also reaches here and throws.
					throw new RuntimeException("Unknown discontinuity type: " + d);
				}
				
				if(!contiguous)
					break;
			}
			
			if(!contiguous) {
				String constituentType = node.getValues().get(0); // First value is constituent class
				HashUtils.increment(discontinuities, constituentType);
			}
		}
		
		return discontinuities;
		
	}
	
	/**
	 * Lists the offending target positions per node instead of counting nodes. Each position is
	 * appended at most once, and nodes with no breaks get no entry.
	 */
	public HashMap<TreeNode, ArrayList<Integer>> getDiscontinuitiesWithinConstituentL(SentencePair pair, DiscontinuityType d) throws CorpusException {
		Alignment alignment = pair.getNormalizedAlignment();
		ArrayList<TreeNode> nodes = pair.getSourceConstituentStructure().getLabeledNodes();
		HashMap<TreeNode, ArrayList<Integer>> discontinuities = new HashMap<TreeNode, ArrayList<Integer>>();
		
		for(TreeNode node : nodes) {
			int maxTargetIndex = Integer.MIN_VALUE;
			int minTargetIndex = Integer.MAX_VALUE;
			
			// For every word (i) being aligned to target word (b) in a constituent
			for(TreeNode terminal : node.getLexicalTerminals()) {
				for(int i : terminal.getTerminalIndices()) {
					for(int b : alignment.getTargetIndices(i)) {
						maxTargetIndex = Math.max(maxTargetIndex, b);
						minTargetIndex = Math.min(minTargetIndex, b);
					}
				}
			}
			
			ArrayList<Integer> sourceChildren = node.getTerminalIndices();
			
			for(int t=minTargetIndex; t<=maxTargetIndex; t++) {
				int[] sourceIndices = alignment.getSourceIndices(t);
				
				if(d == DiscontinuityType.ANY_BREAK && sourceIndices.length == 0) {
					HashUtils.append(discontinuities, node, t);
				}
				
				if(d == DiscontinuityType.ANY_BREAK || d == DiscontinuityType.EXTERNAL_INTERRUPTION) {
					// Make sure all of the alignment points are children of node
					for(int sourceIndex : sourceIndices) {
						if(!sourceChildren.contains(sourceIndex)) {
							// Found one that wasn't in the tree!
							HashUtils.append(discontinuities, node, t);
							break;
						}
					}
				}
				else {
					throw new RuntimeException("Unknown discontinuity type: " + d);
				}
			}
		}
		
		return discontinuities;
	}
}
