package com.lanteza.wms.parsers.atom;

/**
 * One sample of a track run: its duration, size and composition time offset.
 */
public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	/**
	 * Composition time offset: presentation time minus decode time for this sample.
	 */
	public int ctts = 0;

	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}

	@Override
	public String toString()
	{
		return "{duration:" + duration + ", size:" + size + ", ctts:" + ctts + "}";
	}
}
