package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives an RTP session that has no RTSP connection of its own (an RTP pull to a destination) from
 * the vhost's idle workers
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void onIdle(long timeMS)
	{
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.idle(null, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("RTPIdleHandler.onIdle: "+e.toString());
		}
	}
}
