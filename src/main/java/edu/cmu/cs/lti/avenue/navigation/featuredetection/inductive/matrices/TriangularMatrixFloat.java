/*
 * Stores only the upper triangle, with row i holding size - i floats, so a size-n matrix takes
 * n(n+1)/2 cells; for example, size 3 keeps rows of 3, 2 and 1.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;

import java.util.Arrays;

/**
 * Upper-triangular float matrix indexed like TriangularMatrixEvidenceCluster: cell (row, column)
 * with column >= row is stored at [row][column - row]. Unset cells hold the default value.
 */
public class TriangularMatrixFloat
{
	private final float[][] matrix;
	private final float defaultValue;
	
	public TriangularMatrixFloat(float defaultValue, int size)
	{
		this.defaultValue = defaultValue;
		matrix = new float[size][];
		for (int i = 0; i < matrix.length; i++)
		{
			matrix[i] = new float[size - i];
		}
		clear();
	}
	
	public void set(int row, int column, float value)
	{
		// The caller must pass column >= row. A smaller column gives a negative index and an
		// ArrayIndexOutOfBoundsException, and (column, row) is never mirrored.
		matrix[row][column - row] = value;
	}
	
	public float get(int row, int column)
	{
		return matrix[row][column - row];
	}
	
	/**
	 * Resets every cell to the default value.
	 */
	public void clear()
	{
		for (float[] row : matrix)
		{
			Arrays.fill(row, defaultValue);
		}
	}
	
	/**
	 * Visits every cell of the triangle, the diagonal included, row by row.
	 */
	public void visit(MatrixVisitor visitor) throws CorpusException
	{
		for (int row = 0; row < matrix.length; row++)
		{
			for (int j = 0; j < matrix[row].length; j++)
			{
				// j is the offset within the row, so j + row turns it back into the real column.
				visitor.visit(row, j + row);
			}
		}
	}
}
