package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Play side of a stream that plays a live stream of the same application through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * A subclass can set player first. Otherwise a LivePlayer is made here so that super.init
	 * initialises it.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
