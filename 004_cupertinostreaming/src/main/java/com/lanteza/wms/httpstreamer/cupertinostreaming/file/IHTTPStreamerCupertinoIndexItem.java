package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of a stored file's Cupertino index: its number, its start and stop in milliseconds
 * and the encryption it is served with.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	/**
	 * Start and stop timecodes are in milliseconds.
	 */
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	/**
	 * Encryption is held per item, so each chunk of one index carries its own setting.
	 */
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
