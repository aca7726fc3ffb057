package com.lanteza.wms.rtp.model;

/**
 * An RTP session started by RTPUtils.startRTPPull and the SDP data that describes it
 */
public class RTPPushPublishSession
{
	/**
	 * Both fields stay null until their setters are called, so callers must expect null from
	 * either getter.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
