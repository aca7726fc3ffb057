package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * Writes a whole audio frame once the track's timecodes are in sync, the track's codec config
	 * ahead of the first one
	 */
	protected void sendPacket(RTPTrack audioTrack, RTPPacket packet, boolean immediateFlush)
	{
		try
		{
			int timebase = audioTrack.getTimescale();
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(audioTrack, packet.getTimecode());
			if (!isTimeSyncReady)
				checkRTCPMissingWarning();
			else
			{
				long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timebase);
				if (isFirstPacket)
				{
					byte[] codecConfig = audioTrack.getCodecConfig();
					if (codecConfig != null)
						RTPUtils.writeCodecConfig(audioTrack, packet.getCodec(), adjustedTimecode, codecConfig);
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);
				packet.write(audioTrack, adjustedTimecode, immediateFlush);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: "+e.toString());
		}
	}
}
