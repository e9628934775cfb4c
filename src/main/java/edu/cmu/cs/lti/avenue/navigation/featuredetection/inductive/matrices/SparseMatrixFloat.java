/*
 * Sparse float matrix that stores only the cells that were set, in nested sorted maps. set creates
 * a row map on first use, and get returns the constructor's default for any absent row or cell.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.matrices;

import it.unimi.dsi.fastutil.ints.Int2FloatRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;

public class SparseMatrixFloat
{
	private final Int2ObjectRBTreeMap<Int2FloatRBTreeMap> rows
		= new Int2ObjectRBTreeMap<Int2FloatRBTreeMap>();
	
	private final float defaultValue;
	
	private int maxRow = 0;
	private int maxColumn = 0;
	
	public SparseMatrixFloat(float defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	public void set(int sourceIndex, int targetIndex, float value)
	{
		maxRow = Math.max(maxRow, sourceIndex);
		maxColumn = Math.max(maxColumn, targetIndex);
		
		Int2FloatRBTreeMap targetMap = rows.get(sourceIndex);
		
		if (targetMap == null)
		{
			targetMap = new Int2FloatRBTreeMap();
			// Each row map returns defaultValue for absent columns, so get needs no null check for
			// a missing cell. For example, with default 0, setting (2,5)=1.5 makes get(2,4) return
			// 0.
			targetMap.defaultReturnValue(defaultValue);
			rows.put(sourceIndex, targetMap);
		}
		
		targetMap.put(targetIndex, value);
	}

	public float get(int sourceIndex, int targetIndex)
	{
		Int2FloatRBTreeMap targetMap = rows.get(sourceIndex);
		
		if (targetMap != null)
		{
			return targetMap.get(targetIndex);
		}
		else
		{
			return defaultValue;
		}
	}
	
	public int getMaxRow()
	{
		return maxRow;
	}
	
	public int getMaxColumn()
	{
		return maxColumn;
	}
	
	public void clear()
	{
		rows.clear();
	}

}
