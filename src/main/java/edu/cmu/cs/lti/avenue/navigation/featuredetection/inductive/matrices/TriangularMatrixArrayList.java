/*
 * Upper-triangular matrix of value lists for cells with row <= column < size, stored as jagged
 * arrays so that only the triangle takes space.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;

import java.util.ArrayList;

public class TriangularMatrixArrayList<T>
{
	public static int nEntries = 0;
	
	protected final ArrayList<T>[][] matrix;
	
	protected static final int SMALL_SIZE = 1;
	
	@SuppressWarnings("unchecked")
	private static final ArrayList EMPTY_LIST = new ArrayList(0);
	
	public TriangularMatrixArrayList(int size)
	{
		matrix = new ArrayList[size][];
		
		for (int i = 0; i < matrix.length; i++)
		{
			// Row i keeps size - i slots indexed by column - row. For size 3, row 0 holds columns
			// 0..2 and row 2 holds only column 2. A column below the row gives a negative index
			// and throws.
			matrix[i] = new ArrayList[size - i];
		}
	}
	
	public void append(int row, int column, T value)
	{
		if (matrix[row][column - row] == null)
		{
			matrix[row][column - row] = new ArrayList<T>(SMALL_SIZE);
		}
		
		nEntries++;
		matrix[row][column - row].add(value);
	}

	public ArrayList<T> get(int row, int column)
	{
		if (matrix[row][column - row] == null)
		{
			@SuppressWarnings("unchecked")
			final ArrayList<T> result = (ArrayList<T>) EMPTY_LIST;
			
			return result;
		}
		else
		{
			return matrix[row][column - row];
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
	
	/**
	 * Calls the visitor for every cell in the triangle, filled or empty, row by row with columns
	 * ascending. That makes size*(size+1)/2 calls, e.g. 6 for size 3.
	 */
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
