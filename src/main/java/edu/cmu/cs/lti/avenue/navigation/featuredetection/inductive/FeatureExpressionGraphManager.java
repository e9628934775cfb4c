/*
 * Builds one feature expression graph per combination of 1 to nInteractions allowed features,
 * either for each feature context or once under FeatureContext.ANY, and routes minimal-pair
 * observations to the matching graph. The constructor enumerates combinations recursively, records
 * each as a FeatureInteraction and files its graph in fegs by combination size and interaction
 * name. doObservation applies the same include and exclude rules to each minimal pair, rebuilds
 * that name from the pair's context and feature names, and either adds or simulates the
 * observation. The simulation begin, end and result calls are forwarded to every graph of every
 * size.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureSpec;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.simulation.SimulationResult;
import edu.cmu.cs.lti.avenue.navigation.search.generation1.tables.ConfigurationException;

import info.jonclark.log.LogUtils;
import info.jonclark.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Manages one or more FEGs, using only the features allowed by the included and excluded feature sets.
 */
public class FeatureExpressionGraphManager
{
	private static final Logger log = LogUtils.getLogger();
	/**
	 * Initial capacity of each per-size map.
	 */
	private static final int EXPECTED_FEGS = 4000;
	
	private final LexicalClusterManager lexMan;
	
	// contains different numbers of interacting feature sets --> 3 sets is 3D graph of connections of 3 features
	private final int nInteractions;
	
	/**
	 * When set, graphs are built and looked up under each pair's own feature context; otherwise
	 * everything is filed under FeatureContext.ANY.
	 */
	private final boolean separateFegPerContext;
	
	private final HashSet<String> excludedFeatures;
	private final HashSet<String> includedFeatures;
	
	/**
	 * Index i holds the graphs for combinations of i + 1 features, keyed by an interaction name
	 * that includes the context.
	 */
	private final HashMap<String, FeatureExpressionGraph>[] fegs;
	/**
	 * Receives every FeatureInteraction created during construction, in creation order.
	 */
	private final ArrayList<FeatureInteraction> interactions = new ArrayList<FeatureInteraction>();
	
	private final PlateauFunction distancePenalty;
	private final FeatureStructureManager fsMan;
	
	@SuppressWarnings("unchecked")
	public FeatureExpressionGraphManager(final double expressionThreshold, final FeatureStructureManager fsMan,
			final Segmenter segmenter,
			final PlateauFunction distancePenalty, final LexicalClusterManager lexMan,
			final HashSet<String> includedFeatures, final HashSet<String> excludedFeatures,
			final int nInteractions, final boolean separateFegPerContext)
			throws IOException, SAXException, ParserConfigurationException, ConfigurationException
	{
		this.fsMan = fsMan;
		this.excludedFeatures = excludedFeatures;
		this.includedFeatures = includedFeatures;
		this.distancePenalty = distancePenalty;
		this.lexMan = lexMan;
		this.nInteractions = nInteractions;
		this.separateFegPerContext = separateFegPerContext;
		
		// Java cannot create a generic array directly, so a raw HashMap array is used, which is
		// why the constructor suppresses unchecked warnings.
		fegs = new HashMap[nInteractions];
		
		for (int i = 0; i < nInteractions; i++)
		{
			fegs[i] = new HashMap<String, FeatureExpressionGraph>(EXPECTED_FEGS);
			
			final Collection<FeatureContext> featureContexts = fsMan.getFeatureContexts();
			if (separateFegPerContext)
			{
				for (final FeatureContext featureContext : featureContexts)
				{
					// Passes i + 1 as the combination size, so sizes run from 1 to nInteractions.
					initializeInteractionsForCount(expressionThreshold, fsMan, segmenter, featureContext, i + 1);
				}
			}
			else
			{
				initializeInteractionsForCount(expressionThreshold, fsMan, segmenter, FeatureContext.ANY, i + 1);
			}
		}
	}
	
	/**
	 * The exclude set wins over the include set, and an empty include set admits every feature not
	 * excluded; for example, with excluded {B} and an empty include set, A is used and B is not.
	 */
	public static boolean shouldUseFeature(final HashSet<String> excludedFeatures, final HashSet<String> includedFeatures, final FeatureSpec featureSpec)
	{
		if (excludedFeatures.contains(featureSpec.name))
			return false;
		if (!includedFeatures.isEmpty() && !includedFeatures.contains(featureSpec.name))
			return false;
		
		return true;
	}
	
	private void initializeInteractionsForCount(final double expressionThreshold, final FeatureStructureManager fsMan,
			final Segmenter segmenter, final FeatureContext featureContext, final int nInteractions)
	{
		// One slot per feature in the combination; the recursion overwrites the slots in place as
		// it backtracks.
		final FeatureSpec[] interactingSpecs = new FeatureSpec[nInteractions];
		initializeInteractions(expressionThreshold, fsMan, segmenter, featureContext, interactingSpecs, nInteractions, 0);
	}
	
	// fills interactingSpecs recursively; once every slot is set, creates the FEG for that combination
	private void initializeInteractions(final double expressionThreshold, final FeatureStructureManager fsMan,
			final Segmenter segmenter, final FeatureContext featureContext, final FeatureSpec[] interactingSpecs,
			final int nInteractions, final int nCurrentDepth)
	{
		if (nCurrentDepth < nInteractions)
		{
			// Every allowed spec is tried at every depth, so combinations include repeats and
			// every ordering; with allowed features A and B and size 2, this yields AA, AB, BA and
			// BB.
			for (final FeatureSpec featureSpec : fsMan.getFeatureSpecs())
			{
				if (shouldUseFeature(excludedFeatures, includedFeatures, featureSpec))
				{
					interactingSpecs[nCurrentDepth] = featureSpec;
					initializeInteractions(expressionThreshold, fsMan, segmenter, featureContext, interactingSpecs,
							nInteractions, nCurrentDepth + 1);
				}
			}
		}
		else
		{
			// The copy is needed because interactingSpecs is reused and overwritten by later
			// branches of the recursion.
			final FeatureSpec[] interactingSpecsCopy = new FeatureSpec[interactingSpecs.length];
			System.arraycopy(interactingSpecs, 0, interactingSpecsCopy, 0, interactingSpecs.length);
			final FeatureInteraction interaction = new FeatureInteraction(interactingSpecsCopy, featureContext);
			interactions.add(interaction);
			final FeatureExpressionGraph feg = new FeatureExpressionGraph(interaction, expressionThreshold,
					segmenter, distancePenalty);
			// Here nInteractions is the parameter holding the combination size, not the field of
			// the same name.
			fegs[nInteractions - 1].put(interaction.getName(), feg);
		}
	}
	
	public boolean shouldConsiderContext()
	{
		return separateFegPerContext;
	}
	
	public void observe(final SentencePair pair, final List<MinimalPairMapping> minPairs) throws CorpusException
	{
		doObservation(pair, minPairs, false);
	}
	
	public void simulateObserving(final SentencePair pair, final List<MinimalPairMapping> minPairs) throws CorpusException
	{
		doObservation(pair, minPairs, true);
	}
	
	private void doObservation(final SentencePair pair, final List<MinimalPairMapping> minPairs,
			final boolean simulate) throws CorpusException
	{
		// Computed once per sentence and given to every graph that receives one of its minimal
		// pairs; a CorpusException from it propagates before any graph is touched.
		final int nLexCluster = lexMan.mapToCluster(pair);
		try
		{
			for (final MinimalPairMapping minPair : minPairs)
			{
				// A pair is skipped if any of its features is excluded, or if an include set is
				// given and not all of its features are in it; this matches shouldUseFeature, so
				// surviving pairs have a graph.
				if (CollectionUtils.containsAny(excludedFeatures, minPair.featureNames))
					continue;
				
				if (!includedFeatures.isEmpty() &&
						!CollectionUtils.containsAll(includedFeatures, minPair.featureNames))
						continue;
				
				final String featureContext;
				// if we're considering context, use the one for this minPair only
				if (separateFegPerContext)
				{
					featureContext = minPair.featureContext.name;
				}
				else
				{
					featureContext = FeatureContext.ANY.name;
				}
				
				final String strFeatureNamesWithContext = FeatureInteraction.makeName(
						featureContext, minPair.featureNames);
				// A pair with more features than nInteractions indexes past the end of fegs and
				// throws ArrayIndexOutOfBoundsException.
				final int interactionsIndex = minPair.featureNames.length - 1;
				final HashMap<String, FeatureExpressionGraph> fegsForI = fegs[interactionsIndex];
				final FeatureExpressionGraph feg = fegsForI.get(strFeatureNamesWithContext);
				
				if (feg == null)
				{
					// Reaching this means the name built here differs from every name built at
					// construction, so the method fails loudly instead of dropping the
					// observation.
					throw new RuntimeException("null FEG: expected all FEGs to already be present, but didn't find: "
							+ strFeatureNamesWithContext
							+ "; see " + pair.getFeatureSourceLine());
				}
				
				if (simulate)
				{
					feg.simulateObserving(pair, minPair.featureValues, nLexCluster, minPair.id,
							minPair.featureContext.id, minPair);
				}
				else
				{
					feg.addObservation(pair, minPair.featureValues, nLexCluster, minPair.id, minPair.featureContext.id, minPair);
				}
			}
		}
		catch (final FeatureStructureException e)
		{
			// The try wraps the whole loop, so a feature-structure error logs a warning and skips
			// the remaining minimal pairs of this sentence.
			log.warning("Error in feature structure for sentence: "
					+ pair.getDisplaySourceSentence() + "\n"
					+ pair.getFeatureSourceLine() + "\n"
					+ e.getMessage() + "\n");
		}
	}
	
	public void beginSimulation()
	{
		for (int i = 0; i < fegs.length; i++)
		{
			for (final FeatureExpressionGraph feg : fegs[i].values())
			{
				feg.beginSimulation();
			}
		}
	}
	
	public void endSimulation()
	{
		for (int i = 0; i < fegs.length; i++)
		{
			for (final FeatureExpressionGraph feg : fegs[i].values())
			{
				feg.endSimulation();
			}
		}
	}
	
	public SimulationResult getSimulationResult() throws SegmenterException, CorpusException
	{
		final SimulationResult result = new SimulationResult();
		
		for (int i = 0; i < fegs.length; i++)
		{
			for (final FeatureExpressionGraph feg : fegs[i].values())
			{
				// Merges the per-graph results into one result across all graphs.
				result.add(feg.getSimulationResult());
			}
		}
		
		return result;
	}
	
	public ArrayList<FeatureInteraction> getFeatureInteractions()
	{
		// Returns the internal list itself, so changes made by callers affect this manager.
		return interactions;
	}
	
	public ArrayList<FeatureExpressionGraph> getFeatureExpressionGraphs()
	{
		// Builds a new list of graphs of all sizes, smallest combinations first; the order within
		// a size follows HashMap iteration.
		final ArrayList<FeatureExpressionGraph> values = new ArrayList<FeatureExpressionGraph>();
		for (int i = 0; i < fegs.length; i++)
			values.addAll(fegs[i].values());
		return values;
	}
	
	public Collection<FeatureContext> getUsedFeatureContexts()
	{
		// Returns the contexts that match how the graphs were keyed at construction.
		if (separateFegPerContext)
		{
			return fsMan.getFeatureContexts();
		}
		else
		{
			final ArrayList<FeatureContext> list = new ArrayList<FeatureContext>(1);
			list.add(FeatureContext.ANY);
			return list;
		}
	}

	public FeatureExpressionGraph getFeatureExpressionGraphFor(final String featureContext, final String... featureNames)
	{
		final String strFeatureNamesWithContext = FeatureInteraction.makeName(featureContext, featureNames);
		final FeatureExpressionGraph value = fegs[featureNames.length - 1].get(strFeatureNamesWithContext);
		// The assert runs only with assertions enabled; otherwise a missing name returns null, and
		// an empty featureNames throws on index -1.
		assert(value != null) : "no result found for: " + strFeatureNamesWithContext;
		return value;
	}
	
	public Iterable<LexicalCluster> getLexicalClusters()
	{
		return lexMan.getClusters();
	}
}
