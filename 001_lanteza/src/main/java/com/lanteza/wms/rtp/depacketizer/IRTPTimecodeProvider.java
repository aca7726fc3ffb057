package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	/**
	 * Last timecode of the track in server time (milliseconds) or -1 while time sync is not ready
	 */
	public long getAdjTimecode(RTPTrack track);
}
