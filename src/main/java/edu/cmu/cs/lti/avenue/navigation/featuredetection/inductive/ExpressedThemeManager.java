/*
 * Turns the node evidence of each feature value cluster into a scored, pruned list of expressed
 * themes, one per distinct morpheme string, and a table mapping feature names to morpheme-to-value
 * pairings. addFeatureValueCluster does all the work. It merges added morphemes into themes while
 * summing weighted frequencies, scores each theme by frequency or by the share of corpus sentences
 * that back it, prunes those under the threshold and stores the rest sorted. The getters and the
 * running retention counts reflect only clusters already passed to that method. Scores, pruning
 * decisions, gold-standard matches and evidence sentences are printed to standard output.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;
import edu.cmu.cs.lti.avenue.morphanalyzer.MorphologicalAnalyzer;
import edu.cmu.cs.lti.avenue.morphology.Paradigm;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.NodeEvidence;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ObservedMorpheme;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.util.FormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Collects the expressed themes (morphemes) observed for each feature value cluster,
 * scores them and prunes those scoring below the expression threshold.
 */
public class ExpressedThemeManager
{
	private static final long serialVersionUID = -1743207015657595506L;
	/**
	 * Themes whose probability falls strictly below this value are pruned; a theme exactly at the
	 * threshold is kept.
	 */
	private final double expressionThreshold;
	private final HashMap<String, Integer> corpusCounts;
	/**
	 * Maps a normalized target word to the sentence pairs containing it; it is read only when
	 * scoring a theme by its share of supporting sentences.
	 */
	private final HashMap<String, ArrayList<SentencePair>> invertedCorpusVocabulary;
	/**
	 * When set, a node evidence's weighted frequency is split evenly across the morphemes it adds,
	 * instead of being credited in full to each.
	 */
	private final boolean minPairsWithMoreChangesAreLessReliable;
	/**
	 * Chooses which score becomes a theme's probability: the sentence share when set, otherwise
	 * the weighted frequency, which may be normalized.
	 */
	private final boolean scoreThemesWithInvertedVocabulry;
	private final boolean normalizeWeightedFrequencies;
	/**
	 * Consulted only to tag kept themes as matching or not matching a gold morpheme in the printed
	 * output; it never affects pruning or storage.
	 */
	private final InductiveResultsEvaluator gold;
	
	/**
	 * Running totals over every call to addFeatureValueCluster, combined by
	 * getPercentOfThemesKept.
	 */
	private int allKeptThemes = 0;
	private int allTotalThemes = 0;
	/**
	 * Holds each added cluster's kept themes, sorted by descending weighted frequency.
	 */
	private transient final HashMap<FeatureValueCluster, Collection<ExpressedTheme>> expressedThemes =
		new HashMap<FeatureValueCluster, Collection<ExpressedTheme>>();
	/**
	 * Feature name to a map of morpheme to value name; a morpheme recorded under a second value of
	 * the same feature keeps only the later value.
	 */
	private final HashMap<String, HashMap<ObservedMorpheme, String>> morphTable =
		new HashMap<String, HashMap<ObservedMorpheme, String>>();
	
	public ExpressedThemeManager(HashMap<String, Integer> corpusCounts,
			HashMap<String, ArrayList<SentencePair>> invertedCorpusVocabulary,
			double expressionThreshold,
			boolean minPairsWithMoreChangesAreLessReliable,
			boolean scoreThemesWithInvertedVocabulry,
			boolean normalizeWeightedFrequencies,
			InductiveResultsEvaluator gold)
	{
		this.expressionThreshold = expressionThreshold;
		this.invertedCorpusVocabulary = invertedCorpusVocabulary;
		this.corpusCounts = corpusCounts;
		this.minPairsWithMoreChangesAreLessReliable = minPairsWithMoreChangesAreLessReliable;
		this.scoreThemesWithInvertedVocabulry = scoreThemesWithInvertedVocabulry;
		this.normalizeWeightedFrequencies = normalizeWeightedFrequencies;
		this.gold = gold;
	}
	
	public String[] getExpressedFeatureNames()
	{
		// Lists only features for which addFeatureValueCluster has recorded at least one morpheme.
		return this.morphTable.keySet().toArray(new String[this.morphTable.size()]);
	}
	
	public HashMap<ObservedMorpheme, String> getMorphemeFeatureValuePairingsFor(String featureName)
	{
		// Returns the stored map itself, or null for a feature never recorded.
		return this.morphTable.get(featureName);
	}
	
	public Collection<ExpressedTheme>
	getExpressedThemes(FeatureValueCluster valueCluster)
	{
		// Null for a cluster never passed to addFeatureValueCluster.
		return this.expressedThemes.get(valueCluster);
	}
	
	public MorphologicalAnalyzer makeMorphologicalAnalyzer(Segmenter segmenter)
	{
		return new MorphologicalAnalyzer(this, segmenter);
	}
	
	private void addObservedMorpheme(String featureName, String featureValue, ObservedMorpheme morph)
	{
		HashMap<ObservedMorpheme, String> morphs = this.morphTable.get(featureName);
		if (morphs == null)
		{
			morphs = new HashMap<ObservedMorpheme, String>();
			this.morphTable.put(featureName, morphs);
		}
		morphs.put(morph, featureValue);
	}
	
	/**
	 * Returns the fraction of corpus sentences containing the word whose feature structure has a
	 * two-value leaf naming one of the given feature values; each sentence counts at most once.
	 * For example, if the word occurs in 4 sentences and 3 of them carry a leaf such as NUMBER
	 * over SINGULAR with SINGULAR among the values, the result is 0.75.
	 */
	private double getPercentOfSentencesWhereThisWordHasOneOfTheseMeanings(
			String word,
			Set<String> competingWords,
			List<FeatureValueSpec> featureValues)
	{
		final List<SentencePair> sentences = 
			invertedCorpusVocabulary.get(word);
	
		// A morpheme cut from a word by the segmenter is no corpus word, so no sentence supports it.
		if (sentences == null)
			return 0;
		
		int matches = 0;
		for (SentencePair sent : sentences)
		{
			// competing words do not currently exclude a sentence
			for (String otherWord : sent.getNormalizedTargetTokens())
			{
				if (competingWords.contains(otherWord))
				{
				}
			}
			
			// check feature values for sentence
			
			SmartTree featureStructure = sent.getFeatureStructure();
			List<TreeNode> leaves = featureStructure.getTerminalNodes();
			/**
			 * In feature structures, leaves are either of size 1 (which means T_pos-type feature) or 
			 * of size 2 and they are one containing feature name and an immediate child with a list of its values,
			 * for example
			 * 						NUMBER
								SINGULAR
			 * Hence, I am interested in nodes of size 2. Further, second element should be in featureValues vector.
			 */
			for (TreeNode leaf : leaves)
			{
				boolean correct = false;
				if (leaf.getValues().size() == 2)
				{
					String leafValue = leaf.getValues().get(1);
					for (FeatureValueSpec f : featureValues)
					{
						// If find one, this leaf is good
						if (f.getName().equals(leafValue))
						{
							correct = true;
							matches++;
							break;
						}
					}
				}
				// Once a leaf matches, move to another sentence
				if (correct)
				{
					break;
				}
			}
		}
		System.out.println("CORRELATION: " + word + " as " + featureValues + " = " + matches + 
				" / " + sentences.size());
		return (double)matches / (double)sentences.size();
	}
	
	public void addFeatureValueCluster(FeatureValueCluster valueCluster) throws SegmenterException
	{
		final String featureName = valueCluster.getParentFeatureNames();
		final String valueName = valueCluster.getShortName();
		
		HashMap<String, ExpressedTheme> themes = 
				new HashMap<String, ExpressedTheme>();
		final Collection<NodeEvidence> morphemes = 
				valueCluster.getWords().values();
		double sumOfWeightedFrequencies = 0;
		
		/*
		 * Some NodeEvidence contains multiple pairs of nodes as evidence.. May revise later
		 * but for now decided to take the following strategy: divide its weighted frequency
		 * by the number of ObservedMorpheme's they correspond to...
		 */
		for (NodeEvidence nodeEvidence : morphemes)
		{
			Collection<ObservedMorpheme> addedMorphemes = nodeEvidence.getAddedMorphemes();
			for (ObservedMorpheme addedMorpheme : addedMorphemes)
			{
				// Every morpheme is recorded here before any pruning, so pruned themes still
				// appear in the morpheme-value pairings.
				addObservedMorpheme(featureName, valueName, addedMorpheme);
				for (Paradigm p : addedMorpheme.paradigms)
				{
					System.out.print("Found paradigm for expressed theme: " + p + " ------- ");
				}
				// Themes are keyed by morpheme string, so the same string from different evidence
				// merges into one theme whose ObservedMorpheme is the first one seen.
				ExpressedTheme theme = themes.get(addedMorpheme.morpheme);
				if (theme == null)
				{
					theme = new ExpressedTheme(addedMorpheme);
					themes.put(addedMorpheme.morpheme, theme);
				}
				double weight = nodeEvidence.getWeightedFrequency();
				if (this.minPairsWithMoreChangesAreLessReliable) 
				{
					// For example, evidence with weighted frequency 3.0 that adds two morphemes
					// contributes 1.5 to each theme, so its total contribution stays 3.0.
					weight = weight / (double)addedMorphemes.size();
				}
				
				theme.setWeightedFrequency(theme.getWeightedFrequency() + weight);
				theme.getEvidence().add(nodeEvidence);
				// Each contribution is added once, so this sum equals the total of all theme
				// frequencies and serves as the normalization denominator.
				sumOfWeightedFrequencies += weight;
			}
		}
		
		// keeping internal statistics
		final int nTotalThemes = themes.size();
		
		int nProbs = 0;
		double logprobSum = 0;
		
		final ArrayList<ExpressedTheme> themeList = 
				new ArrayList<ExpressedTheme>(themes.values());
		
		for (int i = 0; i < themeList.size(); i++)
		{
			ExpressedTheme theme = themeList.get(i);
			// The cluster's word keys are passed as competing words, and the theme's morpheme
			// string is looked up directly in the corpus vocabulary.
			double percentOfSentences = getPercentOfSentencesWhereThisWordHasOneOfTheseMeanings(
					theme.getMorpheme().morpheme, valueCluster.getWords().keySet(), valueCluster.getFeatureValues());
			
			double nodeEvidenceProb = theme.getWeightedFrequency();
			if (this.normalizeWeightedFrequencies)
			{
				// For example, two themes with frequencies 1.5 and 4.5 sum to 6.0 and get 0.25 and
				// 0.75.
				nodeEvidenceProb = theme.getWeightedFrequency()/sumOfWeightedFrequencies;
			}
			if (this.scoreThemesWithInvertedVocabulry)
			{
				theme.setProbability(percentOfSentences);
			} else
			{
				theme.setProbability(nodeEvidenceProb);
			}
			
			System.out.print("THEME: " + valueCluster.getShortName() + " ==> " + theme.getMorpheme().morpheme + " = " + 
						FormatUtils.formatDouble4(theme.getProbability()) + 
						" (probNodeEvidenceSupportingThisWord = " + FormatUtils.formatDouble4((nodeEvidenceProb)) + 
						"; percentOfSentencesWhereThisWordHasOneOfTheseMeanings = " + 
						FormatUtils.formatDouble4(percentOfSentences) + 
						") ... ");
			
			if (theme.getProbability() < expressionThreshold)
			{
				System.out.println("Pruned.");
				// Stepping i back after the removal makes the next iteration read the element that
				// shifted into this slot; without it, the theme after each pruned one would be
				// skipped.
				themeList.remove(i);
				i--;
			}
			else
			{
				System.out.println("Kept.");
				// Math.log is the natural logarithm; only kept themes are added to the sum and to
				// its count.
				double logprob = Math.log(theme.getProbability());
				logprobSum += logprob;
				
				++nProbs;
				String correct = ">>INCORRECT<<";
				// ----------------------------------------------- HAND CHECKING FOR CHEATING -----------------------------------------------
				for (FeatureValueSpec fv : valueCluster.getFeatureValues())
				{
					// A theme is labelled good if its morpheme equals any gold morpheme listed for
					// any of the cluster's feature values; the label only changes the printed
					// line.
					InductiveResultRow row = gold.getRowForFeatureValue(fv.getName());
					if (row != null)
					{
						for (String goldTheme : row.morphemes)
						{
							if (theme.getMorpheme().morpheme.equals(goldTheme))
							{
								correct = "++GOOD++";
								break;
							}
						}
					} 
				}
				// --------------------------------------------------------------------------------------------------------------------------
				System.out.println("EVIDENCE: " + valueCluster.getShortName() + " ==> " + theme.getMorpheme().morpheme + " = " + 
								FormatUtils.formatDouble4(theme.getProbability()) + 
								" (probNodeEvidenceSupportingThisWord = " + FormatUtils.formatDouble4((nodeEvidenceProb)) + 
								"; percentOfSentencesWhereThisWordHasOneOfTheseMeanings = " + 
								FormatUtils.formatDouble4(percentOfSentences) + 
								") " +
								"... Evidence Sentences for " + valueName 
								+ " for theme (morpheme) = \"" + theme.getMorpheme().morpheme 
								+ "\", MARKED ON: " + theme.getMorpheme().getMarkedOnString() + " -------------- (WEIGHTED) FREQUENCY = " + theme.getWeightedFrequency()
								+ " " + correct);
				
				// Used for debugging purposes, prints evidence sentences for each such pair...
				for (NodeEvidence nodeEvidence : theme.getEvidence())
				{
					List<ArcEvidenceCluster<FeatureMarking>> arcs = nodeEvidence.getArcEvidenceClusters();
					// Only the first arc cluster of each evidence is printed, so every node
					// evidence of a kept theme needs at least one arc cluster, or get(0) throws.
					ArcEvidenceCluster<FeatureMarking> arc = arcs.get(0);
					System.out.println(arc.getPairA().getId() + ") " + arc.getPairA()+ "\n" + arc.getPairB().getId() + ") " + arc.getPairB());
				}
				System.out.println();
			}
		}
		
		final int nKeptThemes = themeList.size();
		// For example, 3 kept out of 4 total gives 75.0.
		final double retained = (double)nKeptThemes / (double)nTotalThemes * 100.0;
		
		System.out.println("THEMES: Kept " + nKeptThemes + "/" +
				nTotalThemes + " themes (" + FormatUtils.formatDouble2(retained) +
				"% retention) for value cluster: " + valueCluster);
		
		double entropy = -logprobSum / (double)nProbs;
		double perplexity = Math.pow(2, entropy);
		this.allKeptThemes += nKeptThemes;
		this.allTotalThemes += nTotalThemes;
		
		// Sorts highest first by weighted frequency, not by the probability used for pruning;
		// equal frequencies return 0 and keep their relative order because Collections.sort is
		// stable.
		Collections.sort(themeList, new Comparator<ExpressedTheme>() {
			public int compare(ExpressedTheme o1, ExpressedTheme o2) {
				double diff = o2.getWeightedFrequency() - o1.getWeightedFrequency();

				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				else
					return 0;
			}});
		
		// A second call with an equal cluster replaces its earlier theme list, while the running
		// totals and morphTable keep accumulating.
		this.expressedThemes.put(valueCluster, themeList);
	}

	public double getPercentOfThemesKept() {
		// Computed across all clusters added so far; before any cluster is added, both counts are
		// zero and the double division yields NaN.
		return (double)allKeptThemes / allTotalThemes * 100.0;
	}
}
