/*
 * Holds an inclusive range of manifest indexes; the default range is [-1, -1], which counts as
 * empty.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest indexes; empty while its start is negative.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// A range is empty when its start is negative or its end is below its start. For example,
		// [5, 4] is empty and [3, 3] holds one index.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;
		// Both ends count, so for [2, 5] the indexes 2 and 5 are in range and 6 is not.
		return index >= startIndex && index <= endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + startIndex + ", " + endIndex + "]";
	}
}
