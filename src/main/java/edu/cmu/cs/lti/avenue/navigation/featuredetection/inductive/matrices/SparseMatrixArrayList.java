/*
 * Sparse matrix whose cells each hold a growing list of values, kept in nested sorted red-black
 * tree maps. append creates the row map and the cell list on first use, and get reads a cell's
 * list back.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;

import java.util.ArrayList;

public class SparseMatrixArrayList<T>
{
	/**
	 * Counters shared by every instance and never reset. nRows counts row maps created, nCols
	 * counts cells created (not distinct columns), and nEntries counts appended values.
	 */
	public static int nRows = 0;
	public static int nCols = 0;
	public static int nEntries = 0;
	
	private final Int2ObjectRBTreeMap<Int2ObjectRBTreeMap<ArrayList<T>>> rows
		= new Int2ObjectRBTreeMap<Int2ObjectRBTreeMap<ArrayList<T>>>();
	
	
	private static final int SMALL_SIZE = 1;
	
	private int maxRow = 0;
	private int maxColumn = 0;
	
	@SuppressWarnings("unchecked")
	private static final ArrayList EMPTY_LIST = new ArrayList(0);
	
	public void append(int sourceIndex, int targetIndex, T value)
	{
		// The maxima start at 0 and only grow, so negative indexes never lower them.
		maxRow = Math.max(maxRow, sourceIndex);
		maxColumn = Math.max(maxColumn, targetIndex);
		
		Int2ObjectRBTreeMap<ArrayList<T>> targetMap = rows.get(sourceIndex);
		
		if (targetMap == null)
		{
			targetMap = new Int2ObjectRBTreeMap<ArrayList<T>>();
			
			rows.put(sourceIndex, targetMap);
			
			nRows++;
		}
		
		ArrayList<T> list = targetMap.get(targetIndex);
		
		if (list == null)
		{
			list = new ArrayList<T>(SMALL_SIZE);
			targetMap.put(targetIndex, list);
			
			nCols++;
		}
		
		nEntries++;
		list.add(value);
	}

	public ArrayList<T> get(int sourceIndex, int targetIndex)
	{
		Int2ObjectRBTreeMap<ArrayList<T>> rowData = rows.get(sourceIndex);
		
		if (rowData != null)
		{
			ArrayList<T> entry = rowData.get(targetIndex);
			
			if (entry != null)
			{
				return entry;
			}
		}
		
		// A missing row or cell yields the one shared static empty list, so a miss allocates
		// nothing.
		@SuppressWarnings("unchecked")
		final ArrayList<T> result = (ArrayList<T>) EMPTY_LIST;
		return result;
	}
	
	public int getMaxRow()
	{
		return maxRow;
	}
	
	public int getMaxColumn()
	{
		return maxColumn;
	}
	
	/**
	 * Drops all rows but leaves maxRow, maxColumn and the static counters as they were.
	 */
	public void clear()
	{
		rows.clear();
	}
}
