/*
 * Holds transcoder definitions by name in a HashMap, with lookup returning null for unknown names,
 * and a limit on concurrent transcodes.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> transcoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Defaults to 0; this class only stores the value and enforces nothing.
	 */
	private int maximumConcurrentTranscodes = 0;

	public LiveStreamTranscoderList()
	{
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return transcoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return transcoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return transcoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
