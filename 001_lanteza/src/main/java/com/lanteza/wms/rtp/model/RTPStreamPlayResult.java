package com.lanteza.wms.rtp.model;

/**
 * Range and RTP-Info an RTP stream's play or record returns for the RTSP response
 */
public class RTPStreamPlayResult
{
	/**
	 * -1.0 marks a range end that was not set. rtpInfo stays null until it is set.
	 */
	private double rangeStart = -1.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
