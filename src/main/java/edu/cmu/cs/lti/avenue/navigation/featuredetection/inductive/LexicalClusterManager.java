/*
 * Assigns each sentence pair to the first existing LexicalCluster that accepts it, testing
 * clusters in creation order. If none accepts it, a new cluster starts with the pair as its
 * prototype.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;

import java.util.ArrayList;
import java.util.HashSet;

public class LexicalClusterManager {

	private ArrayList<LexicalCluster> clusters = new ArrayList<LexicalCluster>();
	private final LexicalCluster.LexClusterScores thresholds;
	private final HashSet<String> stopwords;

	public LexicalClusterManager(LexicalCluster.LexClusterScores thresholds, HashSet<String> stopwords) {
		this.thresholds = thresholds;
		this.stopwords = stopwords;
	}

	/**
	 * Clusters are only appended, so returned indices stay valid and a new cluster's index is the
	 * old size.
	 */
	public int mapToCluster(SentencePair pair) throws CorpusException {
		for (int i = 0; i < clusters.size(); i++) {
			final LexicalCluster cluster = clusters.get(i);
			if (cluster.isLike(pair)) {
				cluster.addSentence(pair);
				return i;
			}
		}

		final LexicalCluster cluster = new LexicalCluster(this.thresholds, stopwords, pair);
		clusters.add(cluster);
		return clusters.size() - 1;
	}

	public Iterable<LexicalCluster> getClusters() {
		return clusters;
	}

	public int getNumClusters() {
		return clusters.size();
	}

}
