package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaStreamMediaCasterPlayTest
{
	private StreamTestSupport support = null;
	private Client client = null;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
		// These are canned answers for the vhost's getMediaCasterList and the application's
		// getMediaCasterStreams. Both start empty.
		support.vhostAnswers.put("getMediaCasterList", new MediaCasterList());
		support.instAnswers.put("getMediaCasterStreams", new MediaCasterStreamMap(support.appInstance));
		// This registers the "mediacaster" stream type with MediaStreamLive as its stream and
		// MediaStreamMediaCasterPlay as its player. The client's stream type set below selects it.
		support.streamTypes.getStreamDefs().put("mediacaster", new StreamItem("mediacaster", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay"));

		client = new Client(support.vhost, 9);
		client.setStreamType("mediacaster");
	}

	@After
	public void tearDown()
	{
		support.close();
	}

	private IMediaStream playStream(String name)
	{
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		// the stream is pulled by a media caster the test stands in for, not registered with one here
		play.setMediaCasterPlay(false);
		play.setName(name);
		return play;
	}

	/**
	 * A play stream of the media caster stream type is played by MediaStreamMediaCasterPlay from the
	 * stream the media caster publishes under the stream's media caster id (the plain name when
	 * there is no packetizer or repeater).
	 */
	@Test
	public void mediaCasterStreamReachesPlayer()
	{
		MediaStreamLive casterStream = new MediaStreamLive();
		// The caster stream is built outside the map's stream index, like the disconnected source
		// in LiveStreamTest, so no licence slot is asked for.
		casterStream.init(support.streams, 50, new WMSProperties());
		casterStream.setOpen(true);
		// With no packetizer or repeater, the play stream's media caster id is its plain name, so
		// this name must match the one passed to playStream.
		casterStream.setName("rtspcam");
		byte[] key = StreamTestSupport.videoFrame(true, 20);
		byte[] audio = StreamTestSupport.audioFrame(90);
		StreamTestSupport.feedVideo(casterStream, key, 0);
		StreamTestSupport.feedAudio(casterStream, audio, 20);
		casterStream.flush();

		IMediaStream play = playStream("rtspcam");
		assertTrue(play.getPlayer() instanceof MediaStreamMediaCasterPlay);
		play.getPlayer().startPlay();

		client.addPlayStreams(play);
		client.getPlayResponse();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		int written = client.getRespStreams().output(out, client);

		assertTrue(written > 0);
		assertTrue(StreamTestSupport.contains(out.toByteArray(), key));
		assertTrue(StreamTestSupport.contains(out.toByteArray(), audio));
	}

	/**
	 * Until the media caster stream exists, the player has nothing to play.
	 */
	@Test
	public void playerWithoutMediaCasterStreamSendsNothing()
	{
		IMediaStream play = playStream("notyet");
		// Without the caster stream, play() reports false and play(out, ...) writes 0 bytes.
		assertFalse(play.getPlayer().play());
		assertEquals(0, play.getPlayer().play(new FasterByteArrayOutputStream(), null, null, null, new long[6]));
	}
}
