package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlaylistPlayerTest
{
	// MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes and 1152 samples (26.1 ms) a frame
	private static final int FRAME_SIZE = 417;

	private StreamTestSupport support = null;
	private Client client = null;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
		MediaReaderItem mp3Reader = new MediaReaderItem("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
		mp3Reader.setFileExtension("mp3");
		support.mediaReaders.getMediaReaderDefs().put("mp3", mp3Reader);
		support.streamTypes.getStreamDefs().put("default", new StreamItem("default", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay"));

		client = new Client(support.vhost, 11);
		client.setStreamType("default");
		client.setIsConnected(true);
	}

	@After
	public void tearDown()
	{
		support.close();
	}

	private void writeMP3(String name, int frames) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(support.contentDir, name + ".mp3"));
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x00;
			out.write(frame);
		}
		out.close();
	}

	private IMediaStream playStream(String name)
	{
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		play.setName(name, null, "mp3", "", 0.0, -1.0, 1);
		return play;
	}

	// one response cycle of the client; returns the number of audio messages written
	private long respond(IMediaStream play, FasterByteArrayOutputStream out)
	{
		long[] stats = new long[6];
		play.getPlayer().play(out, client.getRespAMFAudioObj(play), client.getRespAMFVideoObj(play), client.getRespAMFDataObj(play), stats);
		return stats[1];
	}

	/**
	 * A stored MP3 played through MediaStreamFilePlay: its PlaylistPlayer opens a MediaReaderMP3
	 * from the playlist item and writes the frames out; after a seek near the end only the frames
	 * from there to the end are written.
	 */
	@Test
	public void storedStreamPlaysAndSeeks() throws Exception
	{
		// single character names: the stream file mapper places each character of a name in its own folder
		writeMP3("a", 120);
		IMediaStream play = playStream("a");
		assertTrue(play.getPlayer() instanceof MediaStreamFilePlay);

		client.addPlayStreams(play);
		play.getPlayer().startPlay();
		assertTrue(play.getPlayer().play());

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		long fromStart = respond(play, out);
		assertTrue(fromStart > 10);
		assertTrue(out.size() > fromStart * (FRAME_SIZE - 4));

		// 120 frames are 3.13 s; after a seek to 3.0 s only the last frames are left to write
		play.getPlayer().seek(3000);
		FasterByteArrayOutputStream seekOut = new FasterByteArrayOutputStream();
		long afterSeek = 0;
		for (int i = 0; i < 4; i++)
			afterSeek += respond(play, seekOut);
		assertTrue(afterSeek > 0);
		assertTrue(afterSeek <= 6);
	}

	/**
	 * A playlist item whose file does not exist writes nothing (the reader does not open).
	 */
	@Test
	public void missingFileWritesNoMedia() throws Exception
	{
		IMediaStream play = playStream("b");
		client.addPlayStreams(play);
		play.getPlayer().startPlay();

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		assertEquals(0, respond(play, out));
		assertFalse(new File(support.contentDir, "b.mp3").exists());
	}

	/**
	 * Play starting later than the maximum timecode amount (eight seconds): the first fill of the
	 * buffer writes the frames after the start point.
	 */
	@Test
	public void playStartingPastMaxTimecodeFillsBuffer() throws Exception
	{
		// 600 frames are 15.7 s; play from 10 s
		writeMP3("c", 600);
		IMediaStream play = support.streams.getStream(client, 1, true);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("c", null, "mp3", "", 10000.0, -1.0, 1);
		client.addPlayStreams(play);
		play.getPlayer().startPlay();

		assertTrue(respond(play, new FasterByteArrayOutputStream()) > 10);
	}
}
