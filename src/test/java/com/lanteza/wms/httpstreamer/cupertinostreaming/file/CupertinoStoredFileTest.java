/*
 * Tests the Cupertino media readers on stored files, with the application, stream and index
 * replaced by reflection proxies. The MP3 test writes a file of numbered frames, lets the reader
 * split it into index items and fill the second chunk. It then checks the chunk's ID3 tag, frame
 * run and timestamp. The H.264 test overrides the reader's sample access so a three-frame track
 * fills a chunk from memory. The reader's calls must come in the order used here: set reader item,
 * init, open, indexFile, fillChunk, close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264CursorTest;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stored MP3 file streamed by Cupertino: the file's MP3 reader indexes it into chunks for the
 * index, then fills one chunk, as the file index has it do.
 */
public class CupertinoStoredFileTest
{
	/**
	 * Every frame is this long and lasts 1152 samples at 44.1 kHz, about 26.12 ms.
	 */
	static final int FRAMESIZE = 417;	// MPEG-1 layer III, 128 kbps, 44.1 kHz, 1152 samples

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A proxy handler must return a boxed value for a primitive return type, since null there
	 * makes the proxy call throw. This gives false or zero for boolean, int, long and double, and
	 * null for every other type.
	 */
	static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0.0;
		return null;
	}

	/**
	 * Every frame gets the same 4-byte header and its number, big-endian, in bytes 4 and 5. Later
	 * checks use this number to tell which frames were copied and in what order.
	 */
	File mp3File(int frames) throws Exception
	{
		File file = folder.newFile("song.mp3");
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = 0x00;
			frame[4] = (byte)(i >> 8);	// the frame's number, in its (unread) side information
			frame[5] = (byte)i;
			out.write(frame);
		}
		out.close();
		return file;
	}

	@Test
	public void storedFileIsIndexedAndAChunkFilled() throws Exception
	{
		// 460 frames × 1152 samples / 44100 Hz = 12.016 s.
		final File file = mp3File(460);	// 12.016 s
		// Shared by the application and stream proxies: both hand out the MP3 file for
		// getStreamFileForRead and default values for everything else.
		InvocationHandler environment = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForRead"))
					return file;
				return defaultValue(method.getReturnType());
			}
		};
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, environment);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class}, environment);

		final List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
		final List<Object> streamModes = new ArrayList<Object>();
		IHTTPStreamerCupertinoIndex index = (IHTTPStreamerCupertinoIndex)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPStreamerCupertinoIndex.class}, new InvocationHandler()
		{
			// One codec info object is kept and returned on every call, so whatever the reader
			// stores in it is still there on the next call.
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("addIndexItem"))
				{
					items.add((IHTTPStreamerCupertinoIndexItem)args[0]);
					// Returns the list's new size, the 1-based position of the item just added.
					return items.size();
				}
				if (method.getName().equals("setStreamMode"))
					streamModes.add(args[0]);
				if (method.getName().equals("getCodecInfoAudio"))
					return codecInfoAudio;
				return defaultValue(method.getReturnType());
			}
		});

		// The reader item must be set before init, and init must come before open and indexing.
		MediaReaderMP3Cupertino reader = new MediaReaderMP3Cupertino();
		reader.setMediaReaderItem(new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName()));
		reader.init(appInstance, stream, "mp3", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());
		reader.indexFile(index);

		// 10 s chunks, the last one shorter; an MP3 file is streamed as audio only (mode 2)
		assertEquals(2, items.size());
		assertEquals(0, items.get(0).getStartTimecode());
		assertEquals(10000, items.get(0).getStopTimecode());
		assertEquals(10000, items.get(1).getStartTimecode());
		assertEquals(12016, items.get(1).getStopTimecode());
		assertEquals(2, streamModes.get(0));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(2);
		// Fills the second index item, the one from 10000 to 12016 ms.
		reader.fillChunk(null, index, items.get(1), chunk, false, null, null);
		reader.close();

		assertEquals(10000, chunk.getStartTimecode());
		// 12016 - 10000 = 2016 ms.
		assertEquals(2016, chunk.getDuration());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = out.toByteArray();

		// an ID3 timestamp tag, then the file's frames from (about) 10 s to its end, untouched
		assertEquals('I', data[0]);
		// The tag size is the ID3v2 header's four 7-bit bytes plus its 10-byte header.
		int tagLen = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
		// After the tag, the data must be whole frames only, with none cut.
		assertEquals(0, (data.length - tagLen) % FRAMESIZE);
		int frames = (data.length - tagLen) / FRAMESIZE;
		// Reads the frame number written into the first copied frame.
		int firstFrame = ((data[tagLen + 4] & 0xFF) << 8) | (data[tagLen + 5] & 0xFF);
		// The frames run to the end of the file: first frame number plus count is 460.
		assertEquals(460, firstFrame + frames);
		// The first frame must start within 27 ms of 10 s, about one frame's length; for example
		// frame 383 starts at 383 × 1152 × 1000 / 44100 = 10004 ms.
		assertTrue(Math.abs(firstFrame * 1152L * 1000L / 44100L - 10000) <= 27);
		for (int i = 0; i < frames; i++)
		{
			assertEquals(0xFF, data[tagLen + i*FRAMESIZE] & 0xFF);
			assertEquals(firstFrame + i, ((data[tagLen + i*FRAMESIZE + 4] & 0xFF) << 8) | (data[tagLen + i*FRAMESIZE + 5] & 0xFF));
		}
		// the tag's timestamp is that of the first frame (90 kHz, to a frame's length)
		long timestamp = ((data[tagLen-4] & 0xFFL) << 24) | ((data[tagLen-3] & 0xFFL) << 16) | ((data[tagLen-2] & 0xFFL) << 8) | (data[tagLen-1] & 0xFFL);
		// The tag's last four bytes hold a 90 kHz timestamp, allowed to be off by one frame, 2351
		// ticks. For example frame 383 gives 383 × 1152 × 90000 / 44100 = 900440.
		assertEquals(firstFrame * 1152L * 90000L / 44100L, timestamp, 1152L * 90000L / 44100L);
		// Expects one audio packet per three frames, rounded up: 77 frames would give 26.
		assertEquals((frames + 2) / 3, chunk.getAudioCount());
	}

	/**
	 * The first chunk of an MP4 file with video key frames is filled from its video: 3 H.264 frames
	 * at 30 fps, the first a key frame, each one slice NAL unit, go into a transport stream chunk.
	 */
	@Test
	public void firstChunkOfAVideoFileHoldsItsVideo() throws Exception
	{
		// A sample table of three 7-byte samples in one chunk at offset 1000, with sample 1 as the
		// only sync sample.
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		stbl.setTimeToSample(H264CursorTest.intTable(8, 3, 3000));
		stbl.setSampleSize(7);
		stbl.setSampleToChunk(H264CursorTest.intTable(12, 1, 3, 1));
		stbl.setChunkOffsets(H264CursorTest.longTable(1000));
		stbl.setSyncSamples(H264CursorTest.longTable(1));
		final QTAtomtrak trak = H264CursorTest.track(90000, 9000, stbl);

		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino()
		{
			{
				// The instance initializer sets the cursor before any call, so fillChunk reads the
				// table above and no file is opened.
				cursor = new H264Cursor(trak, null, null);
			}

			protected H264ReadAheadPacket getReadAheadPacket(int cursorType, long sample)
			{
				// Each packet sits at 1000 + sample × 7, matching the table's chunk offset and
				// sample size.
				H264ReadAheadPacket packet = new H264ReadAheadPacket(1000 + sample * 7, 7, 0);
				// A 4-byte length of 3, then a NAL header giving type 5 (IDR slice) for sample 0
				// and type 1 for the others.
				packet.buffer = new byte[]{0, 0, 0, 3, (byte)(sample == 0 ? 0x65 : 0x41), 1, 2};
				return packet;
			}

			protected byte[] getVideoCodecConfig(long sampleDesc)
			{
				// No codec config is returned for any sample description.
				return null;
			}
		};
		HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		item.setIndex(1);
		item.setStartTimecode(0);
		// Three frames at 30 fps last 100 ms, so the item covers all of them.
		item.setStopTimecode(100);
		item.setStartVideoSample(0);
		item.setLastVideoSample(-1);

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		reader.fillChunk(null, null, item, chunk, true, null, null);

		assertEquals(1, chunk.getStreamMode());
		assertEquals(3, chunk.getVideoCount());
		// Only sample 0 is a sync sample, so only one key frame is counted.
		assertEquals(1, chunk.getVideoKeyCount());
	}
}
