/*
 * Accumulates feature value interactions into one cluster, along with four lists of arc evidence.
 * These are difference evidence, similarity evidence, and the counter-evidence recorded when
 * values were merged despite differences or kept apart despite similarities. Adding evidence also
 * adds the values it concerns, and addCluster merges another cluster in by a union of values and a
 * concatenation of evidence lists. A LinkedHashSet keeps values in joining order, which fixes the
 * order of names built from them. The getters hand out the stored collections, so changes made
 * through them change the cluster.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureSimilarity;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.NodeEvidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A group of feature values that the evidence says are marked alike, with the evidence for and
 * against the grouping. A cluster of one value is fully expressed; a larger one is jointly
 * expressed. Clusters change while they sit in sets and maps, so equality is identity.
 */
public class FeatureValueCluster {

	/**
	 * A static counter shared across all clusters, so ids run c0, c1, and so on in creation order
	 * within a run, including clusters made by subtract.
	 */
	private static int nextId = 0;

	private final String id = "c" + (nextId++);
	private final LinkedHashSet<FeatureValueInteraction> values = new LinkedHashSet<FeatureValueInteraction>();
	private final ArrayList<ArcEvidenceCluster<FeatureMarking>> differenceEvidence = new ArrayList<ArcEvidenceCluster<FeatureMarking>>();
	private final ArrayList<ArcEvidenceCluster<FeatureSimilarity>> similarityEvidence = new ArrayList<ArcEvidenceCluster<FeatureSimilarity>>();
	private final ArrayList<ArcEvidenceCluster<FeatureSimilarity>> differenceCounterEvidence = new ArrayList<ArcEvidenceCluster<FeatureSimilarity>>();
	private final ArrayList<ArcEvidenceCluster<FeatureMarking>> similarityCounterEvidence = new ArrayList<ArcEvidenceCluster<FeatureMarking>>();
	/**
	 * Keyed by the joined words, so a later putAll with the same key replaces the earlier
	 * NodeEvidence.
	 */
	private final HashMap<String, NodeEvidence> words = new HashMap<String, NodeEvidence>();
	/**
	 * Starts false and changes only through setUnobserved; nothing else in this class reads it.
	 */
	private boolean unobserved = false;

	/**
	 * Takes over the other cluster's values and evidence.
	 */
	public void addCluster(FeatureValueCluster other) {
		// Evidence lists are concatenated without removing duplicates, so evidence shared by both
		// clusters ends up in the list twice. Values and words are deduplicated by the set and the
		// map.
		values.addAll(other.values);
		differenceEvidence.addAll(other.differenceEvidence);
		similarityEvidence.addAll(other.similarityEvidence);
		differenceCounterEvidence.addAll(other.differenceCounterEvidence);
		similarityCounterEvidence.addAll(other.similarityCounterEvidence);
		words.putAll(other.words);
	}

	/**
	 * Evidence that a and b are marked alike; both join this cluster.
	 */
	public void addSimilarityEvidence(Collection<ArcEvidenceCluster<FeatureSimilarity>> evidence,
			FeatureValueInteraction a, FeatureValueInteraction b) {
		values.add(a);
		values.add(b);
		similarityEvidence.addAll(evidence);
	}

	/**
	 * Differences observed between values that were merged anyway.
	 */
	public void addSimilarityCounterEvidence(Collection<ArcEvidenceCluster<FeatureMarking>> evidence) {
		similarityCounterEvidence.addAll(evidence);
	}

	/**
	 * Evidence that value is marked differently from another value; value joins this cluster.
	 */
	public void addDifferenceEvidence(Collection<ArcEvidenceCluster<FeatureMarking>> evidence,
			FeatureValueInteraction value) {
		values.add(value);
		differenceEvidence.addAll(evidence);
	}

	/**
	 * Similarities observed between values that were kept apart anyway.
	 */
	public void addDifferenceCounterEvidence(Collection<ArcEvidenceCluster<FeatureSimilarity>> evidence) {
		differenceCounterEvidence.addAll(evidence);
	}

	public ArrayList<ArcEvidenceCluster<FeatureMarking>> getDifferenceEvidence() {
		return differenceEvidence;
	}

	public Collection<ArcEvidenceCluster<FeatureSimilarity>> getSimilarityEvidence() {
		return similarityEvidence;
	}

	public Collection<ArcEvidenceCluster<FeatureSimilarity>> getDifferenceCounterEvidence() {
		return differenceCounterEvidence;
	}

	public Collection<ArcEvidenceCluster<FeatureMarking>> getSimilarityCounterEvidence() {
		return similarityCounterEvidence;
	}

	public boolean contains(FeatureValueInteraction value) {
		return values.contains(value);
	}

	/**
	 * @return a new cluster with every value but the given one and a copy of all evidence
	 */
	public FeatureValueCluster subtract(FeatureValueInteraction value) {
		final FeatureValueCluster result = new FeatureValueCluster();
		// Copying first and then removing the value keeps all evidence, including evidence that
		// concerned only the removed value. The new cluster gets a fresh id.
		result.addCluster(this);
		result.values.remove(value);
		return result;
	}

	public void addInteraction(FeatureValueInteraction value) {
		values.add(value);
	}

	/**
	 * @return the values in the order they joined
	 */
	public Collection<FeatureValueInteraction> getFeatureInteractions() {
		return values;
	}

	/**
	 * @return the added words of the marking evidence, keyed by the words joined with "_"
	 */
	public Map<String, NodeEvidence> getWords() {
		return words;
	}

	/**
	 * @return the value specs of every value in the cluster
	 */
	public List<FeatureValueSpec> getFeatureValues() {
		final ArrayList<FeatureValueSpec> result = new ArrayList<FeatureValueSpec>();
		// Specs are flattened in cluster order, then in feature order within each value. Repeats
		// are kept, so a spec shared by two values appears twice.
		for (FeatureValueInteraction value : values) {
			for (FeatureValueSpec spec : value.getFeatureValues()) {
				result.add(spec);
			}
		}
		return result;
	}

	/**
	 * @return the names of the features the values belong to, joined by "X", e.g. "np-number"
	 */
	public String getParentFeatureNames() {
		// Only the first value is read, so the result describes the others only when they cover
		// the same features. An empty cluster makes next() throw NoSuchElementException.
		final FeatureValueSpec[] specs = values.iterator().next().getFeatureValues();
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < specs.length; i++) {
			builder.append(i > 0 ? "X" : "").append(specs[i].getParent().name);
		}
		return builder.toString();
	}

	/**
	 * @return the value names joined by "+", e.g. "num-pl", or "tense-past+tense-present" for a
	 *         joint cluster; never holds whitespace or "|"
	 */
	public String getShortName() {
		final StringBuilder builder = new StringBuilder();
		for (FeatureValueInteraction value : values) {
			// The separator depends on the builder's length, so + goes between names and never in
			// front of the first one.
			builder.append(builder.length() > 0 ? "+" : "").append(value.getName());
		}
		return builder.toString();
	}

	public String getId() {
		return id;
	}

	public boolean isUnobserved() {
		return unobserved;
	}

	public void setUnobserved(boolean unobserved) {
		this.unobserved = unobserved;
	}

	public String toString() {
		// Reuses the short name with each + turned into a comma, e.g. {tense-past, tense-present}.
		return "{" + getShortName().replace("+", ", ") + "}";
	}
}
