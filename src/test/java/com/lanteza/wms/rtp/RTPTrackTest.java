package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/**
 * RTP track setup as RTSP SETUP drives it for a stream being played.
 */
public class RTPTrackTest
{
	@Test
	public void multicastDestinationOverrideSetsTheTrackTTL()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 44100);
		RTPStream rtpStream = track.getRTPStream();
		rtpStream.setMode(RTPStream.MODE_PLAY);
		RTPDestination destination = new RTPDestination();
		destination.setHost("239.255.41.9");
		destination.setAudioPort(5004);
		destination.setTTL(5);
		rtpStream.setRTPDestination(destination);

		// setup comes before bind: the track has no RTP ports yet
		track.setup(new RTPRequestStatus(), "RTP/AVP;multicast");
		assertEquals(5, track.getRTPTTL());
		assertEquals(5, track.getRTCPTTL());
	}
}
