/*
 * Upper-triangular matrix with the same layout as the list variant, whose cells group ArcEvidence
 * into clusters. append merges a value into the cluster whose key compares equal to it or starts a
 * new one, and get returns a cell's clusters.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.PlateauFunction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidence;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidenceCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

public class TriangularMatrixEvidenceCluster<T extends ArcEvidence>
{
	public static int nEntries = 0;
	
	/**
	 * Each cell is a TreeMap keyed by evidence, so the ArcEvidence ordering decides which values
	 * share a cluster and the order in which get returns them.
	 */
	protected final TreeMap<ArcEvidence, ArcEvidenceCluster<T>>[][] matrix;
	
	protected static final int SMALL_SIZE = 1;
	
	@SuppressWarnings("unchecked")
	private static final ArrayList EMPTY_LIST = new ArrayList(0);
	
	public TriangularMatrixEvidenceCluster(int size)
	{
		matrix = new TreeMap[size][];
		
		for (int i = 0; i < matrix.length; i++)
		{
			matrix[i] = new TreeMap[size - i];
		}
	}
	
	public void append(int row, int column, T value, PlateauFunction distancePenalty) throws CorpusException
	{
		if (matrix[row][column - row] == null)
		{
			matrix[row][column - row] = new TreeMap<ArcEvidence, ArcEvidenceCluster<T>>();
		}
		
		nEntries++;
		
		final TreeMap<ArcEvidence, ArcEvidenceCluster<T>> clusters = matrix[row][column - row];
		ArcEvidenceCluster<T> cluster = clusters.get(value);
		
		// An existing cluster absorbs the value with the distance penalty; otherwise the value
		// becomes both the seed and the key of a new cluster.
		if (cluster != null)
		{
			cluster.addEvidence(value, distancePenalty);
		}
		else
		{
			cluster = new ArcEvidenceCluster<T>(value, distancePenalty);
			matrix[row][column - row].put(value, cluster);
		}
	}

	public Collection<ArcEvidenceCluster<T>> get(int row, int column)
	{
		if (matrix[row][column - row] == null)
		{
			@SuppressWarnings("unchecked")
			final ArrayList<ArcEvidenceCluster<T>> result = EMPTY_LIST;
			
			return result;
		}
		else
		{
			// Returns the TreeMap's live values view, so later appends to this cell show up in it;
			// an empty cell returns the shared static empty list.
			return matrix[row][column - row].values();
		}
	}
	
	public void clear()
	{
		for (int i = 0; i < matrix.length; i++)
		{
			for (int j = 0; j < matrix[i].length; j++)
			{
				matrix[i][j] = null;
			}
		}
	}
	
	public void visit(MatrixVisitor visitor) throws CorpusException
	{
		for (int row = 0; row < matrix.length; row++)
		{
			for (int j = 0; j < matrix[row].length; j++)
			{
				int column = j + row;
				visitor.visit(row, column);
			}
		}
	}
}
