/*
 * Holds parallel arrays of fragment start times and durations from a read-ahead box and prints
 * them in pairs.
 */
package com.lanteza.wms.parsers.atom;

/**
 * Read ahead box: start times and durations of the fragments that follow.
 */
public class UUIDReadAheadData
{
	public long[] timecodes = null;
	public long[] durations = null;

	public UUIDReadAheadData(long[] timecodes, long[] durations)
	{
		this.timecodes = timecodes;
		this.durations = durations;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		// The count comes from timecodes alone, and durations is read at the same indexes, so
		// durations needs at least as many entries.
		int count = timecodes == null ? 0 : timecodes.length;
		ret.append("uuid(readAhead): count:" + count);
		for (int i = 0; i < count; i++)
			ret.append(" {time:" + timecodes[i] + ", duration:" + durations[i] + "}");
		return ret.toString();
	}
}
