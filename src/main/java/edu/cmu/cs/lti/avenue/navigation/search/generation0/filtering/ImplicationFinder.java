/*
 * Gathers features discovered over time and, when asked, returns the implied feature of every
 * universal whose group is contained in what has been discovered so far. Discovered features are
 * kept across calls in first-seen order and never removed.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering;

import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Applies implicational universals to the discovered features. Each universal is a group holding
 * its trigger feature, with the implied feature as its value. Implications are not chained.
 */
public class ImplicationFinder
{
	private final ArrayList<FeatureGroup<Feature>> implicationalUniversals;
	private final LinkedHashSet<Feature> discoveredFeatures = new LinkedHashSet<Feature>();
	
	public ImplicationFinder(ArrayList<FeatureGroup<Feature>> implicationalUniversals)
	{
		this.implicationalUniversals = implicationalUniversals;
	}
	
	public void addDiscoveredFeatures(ArrayList<Feature> features)
	{
		discoveredFeatures.addAll(features);
	}
	
	/**
	 * @return the features implied by any universal whose trigger has been discovered so far
	 */
	public ArrayList<Feature> getImplications()
	{
		// Wraps the discovered set in a group with no value, so that isSubsetOf can compare each
		// universal with it.
		final FeatureGroup<Void> discovered = new FeatureGroup<Void>(discoveredFeatures, null);
		// A set, so a feature implied by several universals is returned once, in the order it was
		// first implied.
		final LinkedHashSet<Feature> implications = new LinkedHashSet<Feature>();
		for (FeatureGroup<Feature> universal : implicationalUniversals)
		{
			if (universal.isSubsetOf(discovered))
			{
				implications.add(universal.getValue());
			}
		}
		return new ArrayList<Feature>(implications);
	}
}
