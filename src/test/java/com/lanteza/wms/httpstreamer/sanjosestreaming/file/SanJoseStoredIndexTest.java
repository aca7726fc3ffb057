package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stored file's San Jose index: the bootstrap (abst) box the manifest carries for a rendition
 * whose fragments the media reader has indexed, and the fragments it cannot serve.
 */
public class SanJoseStoredIndexTest
{
	/**
	 * 144 × 128000 / 44100 = 417.96 bytes, which is 417 without padding.
	 */
	static final int FRAMESIZE = 417;	// MPEG-1 layer III, 128 kbps, 44.1 kHz, 1152 samples

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static HTTPStreamerSanJoseIndexItemH264 fragment(int index, long start, long stop)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(index);
		item.setStartTimecode(start);
		item.setStopTimecode(stop);
		// -1 for both video samples: the fragment has no video.
		item.setStartVideoSample(-1);
		item.setLastVideoSample(-1);
		return item;
	}

	static HTTPStreamerSanJoseIndex indexOfOneFile()
	{
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		HTTPStreamerSanJoseIndexItem rendition = new HTTPStreamerSanJoseIndexItem(index);
		rendition.setStreamName("a.mp3");
		// as MediaReaderMP3SanJose indexes a 25 s file in 10 s fragments
		rendition.addIndexItem(fragment(1, 0, 10000));
		rendition.addIndexItem(fragment(2, 10000, 20000));
		rendition.addIndexItem(fragment(3, 20000, 25000));
		index.order.add(rendition);
		return index;
	}

	@Test
	public void bootstrapListsTheFragments()
	{
		// The cast picks the String overload.
		byte[] abst = indexOfOneFile().getABSTData((String)null);
		ByteBuffer b = ByteBuffer.wrap(abst);

		// box size; the box type names are among the code's hidden strings
		assertEquals(abst.length, b.getInt());
		assertEquals(1, b.get());			// version
		b.position(b.position()+3);			// flags
		assertEquals(1, b.getInt());		// bootstrap info version
		assertEquals(0, b.get());			// not live, not encrypted
		assertEquals(1000, b.getInt());		// timescale
		// 25000 is fragment 3's stop timecode.
		assertEquals(25000, b.getLong());	// current media time: the end of the last fragment
		assertEquals(0, b.getLong());		// SMPTE offset
		b.position(b.position()+1+1+1+1+3);	// movie id, servers, quality entries, drm, metadata
		assertEquals(1, b.get());			// one segment run table

		int asrtStart = b.position();
		int asrtSize = b.getInt();
		// The segment run table is skipped by its own size.
		b.position(asrtStart + asrtSize);
		assertEquals(1, b.get());			// one fragment run table

		int afrtStart = b.position();
		assertEquals(abst.length - afrtStart, b.getInt());
		b.position(b.position()+4);			// version and flags
		assertEquals(1000, b.getInt());
		b.position(b.position()+2);			// quality entries
		assertEquals(3, b.getInt());
		// Each entry is first fragment, start timecode and duration; fragment 3 lasts 25000 −
		// 20000 = 5000.
		long[][] expected = {{1, 0, 10000}, {2, 10000, 10000}, {3, 20000, 5000}};
		for (long[] entry : expected)
		{
			assertEquals(entry[0], b.getInt());
			assertEquals(entry[1], b.getLong());
			assertEquals(entry[2], b.getInt());
		}
		// Nothing follows the fragment run table.
		assertEquals(abst.length, b.position());
	}

	@Test
	public void fragmentsThatCannotBeServed()
	{
		HTTPStreamerSanJoseIndex index = indexOfOneFile();

		// no fragment 4, and no media reader is open for the file
		assertNull(index.getChunk(0, 4));
		assertNull(index.getChunk(0, 2));

		// an empty rendition has no bootstrap
		HTTPStreamerSanJoseIndex empty = new HTTPStreamerSanJoseIndex();
		empty.order.add(new HTTPStreamerSanJoseIndexItem(empty));
		assertNull(empty.getABSTData((String)null));
	}

	@Test
	public void storedFileIsIndexedAndAFragmentFilled() throws Exception
	{
		final File file = folder.newFile("song.mp3");
		FileOutputStream out = new FileOutputStream(file);
		// 460 frames × 1152 / 44100 s = 12.016 s.
		for (int i = 0; i < 460; i++)	// 12.016 s
		{
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			// 0xFFFB is MPEG-1 layer III without CRC; 0x90 is bitrate index 9 (128 kbps), 44.1
			// kHz, no padding.
			frame[2] = (byte)0x90;
			out.write(frame);
		}
		out.close();

		InvocationHandler environment = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The reader finds the file through getStreamFileForRead; every other call gets
				// false, 0, 0L or null.
				if (method.getName().equals("getStreamFileForRead"))
					return file;
				Class<?> type = method.getReturnType();
				// Null for any other primitive return type would throw NullPointerException.
				return type == boolean.class ? (Object)false : type == int.class ? (Object)0 : type == long.class ? (Object)0L : null;
			}
		};
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, environment);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class}, environment);

		MediaReaderMP3SanJose reader = new MediaReaderMP3SanJose();
		reader.setMediaReaderItem(new MediaReaderItem("mp3", MediaReaderMP3SanJose.class.getName()));
		reader.init(appInstance, stream, "mp3", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		HTTPStreamerSanJoseIndexItem rendition = new HTTPStreamerSanJoseIndexItem(index);
		rendition.setStreamName("song.mp3");
		reader.indexFile(rendition);

		// 10 s fragments, the last one shorter
		assertEquals(2, rendition.getIndexCount());
		assertEquals(10000, rendition.getIndexItem(0).getStopTimecode());
		assertEquals(12016, rendition.getIndexItem(1).getStopTimecode());
		assertEquals(12016, rendition.getTrimmedDuration());
		// 417 × 8 bits per 26.12 ms frame ≈ 127.7 kbps, which is within 500 of 128000.
		assertEquals(128000, rendition.getCalculatedBitrate(), 500);

		LiveStreamPacketizerSanJoseChunk fragment = new LiveStreamPacketizerSanJoseChunk(2);
		reader.fillChunk(rendition.getIndexItem(1), fragment);
		reader.close();

		assertEquals(10000, fragment.getStartTimecode());
		// 12016 − 10000 = 2016.
		assertEquals(2016, fragment.getDuration());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : fragment.getBlockList())
			bytes.write(block.getBuffer(), block.getOffset(), block.getLen());
		ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray());

		// FLV audio tags, each a frame, from 10 s to the end of the file
		int tags = 0;
		long lastTimestamp = -1;
		while (b.remaining() > 0)
		{
			// The FLV tag header is type 8, a 24 bit size, a 24 bit timestamp with an extension
			// byte as its top 8 bits, and a 3 byte stream id.
			assertEquals(8, b.get());
			int len = ((b.get() & 0xFF) << 16) | ((b.get() & 0xFF) << 8) | (b.get() & 0xFF);
			long timestamp = ((b.get() & 0xFFL) << 16) | ((b.get() & 0xFFL) << 8) | (b.get() & 0xFFL) | ((b.get() & 0xFFL) << 24);
			b.position(b.position() + 3);
			// One FLV audio header byte precedes each 417 byte frame.
			assertEquals(1 + FRAMESIZE, len);
			assertEquals(0xFF, b.get(b.position() + 1) & 0xFF);
			b.position(b.position() + len);
			// Each tag ends with its size plus the 11 byte header.
			assertEquals(len + 11, b.getInt());
			assertTrue(timestamp > lastTimestamp);
			if (tags == 0)
				assertEquals(10000, timestamp, 27);
			lastTimestamp = timestamp;
			tags++;
		}
		// Frames 383 to 459 start at or after 10 s, which makes 77, with one frame of leeway at
		// the edge.
		assertEquals(77, tags, 1);
	}
}
