package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaReader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * RTP track setup and play as RTSP SETUP and PLAY drive them for a stream being played.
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

	@Test
	public void playRangeStoppingBeforeTheEndSetsThePlayLength() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPStream rtpStream = support.createTrack(9, 90000).getRTPStream();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getDuration", Long.valueOf(10000));
		Field field = RTPStream.class.getDeclaredField("mediaReader");
		field.setAccessible(true);
		field.set(rtpStream, RTPTestSupport.answering(IMediaReader.class, answers));

		// a 10 s file played from 0 to 4 s
		rtpStream.play(new RTPRequestStatus(), 0.0, 4.0);
		assertEquals(4000, rtpStream.getVODPlayLen());
	}
}
