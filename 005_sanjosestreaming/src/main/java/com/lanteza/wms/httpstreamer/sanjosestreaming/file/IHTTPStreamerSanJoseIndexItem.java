package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a stored file's San Jose index: its number and its start and stop in milliseconds.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();
	public long getStartTimecode();
	/**
	 * A fragment lasts its stop minus its start, both in milliseconds.
	 */
	public long getStopTimecode();
}
