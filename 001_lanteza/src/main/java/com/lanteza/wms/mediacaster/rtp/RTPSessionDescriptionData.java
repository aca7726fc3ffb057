package com.lanteza.wms.mediacaster.rtp;

/**
 * The SDP description of an RTP source a media caster pulls and how its ports are set up: negotiated
 * (RTSP SETUP) or as the SDP gives them, one port for all tracks or one per track
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	/**
	 * Both flags start false: ports are taken as the SDP gives them, with one port per track.
	 */
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	/**
	 * True when there is a session description to open the session from
	 */
	public boolean isValid()
	{
		// Text that is only whitespace counts as no description, so null and blank both make the
		// data invalid.
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}
}
