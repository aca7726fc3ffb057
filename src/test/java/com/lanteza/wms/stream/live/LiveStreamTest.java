package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.StreamTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LiveStreamTest
{
	private StreamTestSupport support = null;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
	}

	@After
	public void tearDown()
	{
		support.close();
	}

	/**
	 * A live stream that stands behind no licence slot (created outside the stream index of the
	 * map, as a disconnected source is): packets fed to MediaStreamLive go through its LiveReceiver
	 * and a client's play stream, played by MediaStreamLivePlay/LivePlayer, writes them out.
	 */
	@Test
	public void packetsFedToLiveStreamReachPlayer() throws Exception
	{
		MediaStreamLive source = new MediaStreamLive();
		source.init(support.streams, 1, new WMSProperties());
		source.setOpen(true);
		source.setName("live1");

		byte[] key = StreamTestSupport.videoFrame(true, 10);
		byte[] inter = StreamTestSupport.videoFrame(false, 40);
		byte[] audio = StreamTestSupport.audioFrame(70);
		StreamTestSupport.feedVideo(source, key, 0);
		StreamTestSupport.feedAudio(source, audio, 10);
		StreamTestSupport.feedVideo(source, inter, 33);
		source.flush();

		List<AMFPacket> packets = source.getPlayPackets();
		assertEquals(3, packets.size());
		assertEquals(9, packets.get(0).getType());
		assertEquals(8, packets.get(1).getType());
		assertEquals(33, packets.get(2).getAbsTimecode());

		Client client = new Client(support.vhost, 7);
		client.setStreamType("live");
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("live1");
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);

		// the client's response cycle: the play stream is polled, then its player writes out
		client.addPlayStreams(play);
		client.getPlayResponse();
		assertTrue(client.getRespStreams().isPending());
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		int written = client.getRespStreams().output(out, client);

		byte[] bytes = out.toByteArray();
		assertTrue(written > 0);
		assertTrue(StreamTestSupport.contains(bytes, key));
		assertTrue(StreamTestSupport.contains(bytes, audio));
		assertTrue(StreamTestSupport.contains(bytes, inter));
	}

	/**
	 * A live stream published through the stream map holds a licence slot; with no licence
	 * information the slot is refused and no packet is kept for players.
	 */
	@Test
	public void streamInMapIsRefusedWithoutLicence()
	{
		assertTrue(MediaStreamBase.sinfo.isEmpty());

		IMediaStream source = support.streams.getStreamClientless(support.streams.getNextStreamIndex(), "live");
		assertTrue(source instanceof MediaStreamLive);
		source.setOpen(true);
		source.setName("live2");

		// the refusal is logged through the hidden message table, which throws; either way nothing is kept
		for (int i = 0; i < 2; i++)
		{
			try
			{
				StreamTestSupport.feedVideo(source, StreamTestSupport.videoFrame(i == 0, i), i * 40);
			}
			catch (RuntimeException e)
			{
			}
		}
		source.flush();

		assertEquals(0, source.getPlayPackets().size());
	}

	/**
	 * A stream looked up again by its id in the map is the stream made the first time; the stream
	 * listeners hear of its creation once.
	 */
	@Test
	public void streamLookedUpAgainIsNotCreatedAgain()
	{
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		support.streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		int id = support.streams.getNextStreamIndex();
		IMediaStream source = support.streams.getStreamClientless(id, "live");
		assertTrue(source == support.streams.getStreamClientless(id, "live"));
		assertEquals(1, created.size());
		assertTrue(created.get(0) == source);
	}

	/**
	 * A player of a stream name nobody publishes has nothing to play and sends nothing.
	 */
	@Test
	public void playerOfMissingStreamSendsNothing() throws Exception
	{
		Client client = new Client(support.vhost, 8);
		client.setStreamType("live");
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("nobody");

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		assertEquals(0, play.getPlayer().play(out, null, null, null, new long[6]));
		assertFalse(support.streams.getStream("nobody") != null);
	}

	private MediaStreamLive liveSource(String name)
	{
		MediaStreamLive source = new MediaStreamLive();
		source.init(support.streams, 1, new WMSProperties());
		source.setOpen(true);
		source.setName(name);
		return source;
	}

	private static void feedKeyAndInter(IMediaStream source, int payload, long timecode)
	{
		StreamTestSupport.feedVideo(source, StreamTestSupport.videoFrame(true, payload), timecode);
		StreamTestSupport.feedVideo(source, StreamTestSupport.videoFrame(false, payload + 1), timecode + 33);
		source.flush();
	}

	/**
	 * A player switched to a live stream that has no metadata provider writes the packets of the
	 * stream it switched to.
	 */
	@Test
	public void switchToStreamWithoutMetaDataProvider() throws Exception
	{
		MediaStreamLive first = liveSource("live3");
		MediaStreamLive second = liveSource("live4");
		second.setMetaDataProvider(null);
		feedKeyAndInter(first, 10, 0);
		feedKeyAndInter(second, 20, 0);

		Client client = new Client(support.vhost, 9);
		client.setStreamType("live");
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("live3");
		client.addPlayStreams(play);
		play.getPlayer().play(new FasterByteArrayOutputStream(), client.getRespAMFAudioObj(play), client.getRespAMFVideoObj(play), client.getRespAMFDataObj(play), new long[6]);

		play.switchName("live4", null, null, null, 0.0, -1.0, 0);
		feedKeyAndInter(first, 30, 66);
		byte[] after = StreamTestSupport.videoFrame(true, 40);
		StreamTestSupport.feedVideo(second, after, 66);
		second.flush();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		for (int i = 0; i < 3; i++)
			play.getPlayer().play(out, client.getRespAMFAudioObj(play), client.getRespAMFVideoObj(play), client.getRespAMFDataObj(play), new long[6]);

		assertEquals("live4", play.getName());
		assertTrue(StreamTestSupport.contains(out.toByteArray(), after));
	}
}
