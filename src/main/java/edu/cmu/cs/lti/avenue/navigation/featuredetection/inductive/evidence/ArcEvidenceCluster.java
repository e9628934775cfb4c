package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.morphology.Segmenter;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueInteraction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.PlateauFunction;

import java.util.TreeSet;

/**
 * A collection of ArcEvidence objects, tracked by an absolute count and a
 * count weighted by a distance penalty. All evidence queries are delegated
 * to the most representative member.
 */
public class ArcEvidenceCluster<T extends ArcEvidence> extends ArcEvidence {
	/**
	 * The inherited equals, hashCode and compareTo follow this marking. Replacing it changes the
	 * cluster's identity, so avoid adding evidence while the cluster is a key in a set or map.
	 */
	private ArcEvidence representativeMarking;
	private int frequency = 0;
	private float weightedFrequency = 0;
	
	/**
	 * Creates a new arc evidence cluster with a single initial piece of evidence (marking)
	 */
	public ArcEvidenceCluster(ArcEvidence marking, PlateauFunction distancePenalty){
		this.representativeMarking = marking;
		// A new cluster starts with a count of 1 for its initial marking.
		this.frequency ++;
		this.weightedFrequency+=getWeightedFreq(marking, distancePenalty);
		
	}

	/**
	 * Weight of a marking: the distance penalty applied to the distance
	 * between the ids of its two sentence pairs.
	 */
	private static float getWeightedFreq(ArcEvidence marking, PlateauFunction distancePenalty) {
		// Example: pair ids 12 and 7 give a distance of 5, which is passed to the penalty. The
		// double result is narrowed to float.
		int articleDistance = Math.abs(marking.getPairA().getId()-marking.getPairB().getId());
		return (float) distancePenalty.getScalingFactor(articleDistance);
	}
	/**
	 * Adds this evidence to the cluster.  The most representative piece
	 * of evidence is the one with the highest distance-penalty weight.
	 * @throws CorpusException
	 */
	public void addEvidence(ArcEvidence marking, PlateauFunction distancePenalty) throws CorpusException{
		// sanity check
		assert(representativeMarking.getFeatureValueA() == marking.getFeatureValueA())
		: "feature mismatch: " + representativeMarking.getFeatureValueA()
		+ " vs " + marking.getFeatureValueA();
		// Both checks compare references, not equals, and run only when assertions are enabled.
		assert(representativeMarking.getFeatureValueB() == marking.getFeatureValueB())
		: "feature mismatch" + representativeMarking.getFeatureValueB()
		+ " vs " + marking.getFeatureValueB();
		
		// keep the marking with the higher distance-penalty weight
		double oldWeight = getWeightedFreq(representativeMarking,distancePenalty);
		// The old weight is recomputed with the penalty passed now, so different penalties across
		// calls change the outcome.
		double newWeight = getWeightedFreq(marking,distancePenalty);
		// Strictly greater: on a tie the earlier marking stays representative.
		if(newWeight > oldWeight){
			representativeMarking = marking;
		}
		this.frequency ++;
		// The new weight is added whether or not the marking became representative.
		this.weightedFrequency += newWeight;
	}
	
	/** @return the absolute number of evidence items in this Cluster*/
	public int getAbsoluteFrequency(){
		return frequency;
	}
	/** @return the sum of the weights of the evidence items in this Cluster*/
	public float getWeightedFrequency(){
		return weightedFrequency;
	}
	
	/** @return a marking that is most representative to this cluster*/
	public ArcEvidence getRepresentativeMarking(){
		return representativeMarking;
	}
	
	@Override
	public TreeSet<String> getAddedWordsA() throws CorpusException {
		return representativeMarking.getAddedWordsA();
	}
	@Override
	public TreeSet<String> getAddedWordsB() throws CorpusException {
		return representativeMarking.getAddedWordsB();
	}
	@Override
	public TreeSet<String> getReorderedWords() throws CorpusException {
		return representativeMarking.getReorderedWords();
	}
	@Override	
	public SentencePair getPairA() {
		return representativeMarking.getPairA();
	}
	@Override	
	public SentencePair getPairB() {
		return representativeMarking.getPairB();
	}
	@Override	
	public FeatureValueInteraction getFeatureValueA() {
		return representativeMarking.getFeatureValueA();
	}
	@Override	
	public FeatureValueInteraction getFeatureValueB() {
		return representativeMarking.getFeatureValueB();
	}
	
	@Override
	public String toLatexString() throws CorpusException {
		// The printed count is the absolute one, not the weighted one. The escaped backslashes
		// produce a LaTeX line break.
		return "count = " + frequency + " \\\\ \n" 
			+ representativeMarking.toLatexString();
	}

	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesA(Segmenter segm)
			throws SegmenterException, CorpusException {
		return representativeMarking.getAddedMorphemesA(segm);
	}

	@Override
	public TreeSet<ObservedMorpheme> getAddedMorphemesB(Segmenter segm)
			throws SegmenterException, CorpusException {
		return representativeMarking.getAddedMorphemesB(segm);
	}



}
