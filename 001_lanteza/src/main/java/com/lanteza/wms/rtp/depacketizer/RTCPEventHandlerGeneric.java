package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * RTCP event handler every depacketizer installs: makes sure the stream's metadata goes out once
 * the track's timecodes are in sync.
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long timecode, Map<String,String> params)
	{
		if (WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).debug("RTCPEventHandlerGeneric.onSDES["+track.getTrackId()+"]: "+params);

		long adjTimecode = timecodeProvider == null ? timecode : timecodeProvider.getAdjTimecode(track);
		if (adjTimecode >= 0)
			track.checkSendMetadata(adjTimecode);
	}
}
