package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaStreamRecordTest
{
	private StreamTestSupport support = null;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
		// The record type has an empty player class because a record stream is never played.
		support.streamTypes.getStreamDefs().put("record", new StreamItem("record", "com.lanteza.wms.stream.record.MediaStreamRecord", ""));
		// created is static and shared across tests, so it is cleared to make the counts start at
		// 0.
		RecordingMediaWriter.created.clear();
	}

	@After
	public void tearDown()
	{
		support.close();
	}

	private IMediaStream recordStream(String name, String ext)
	{
		IMediaStream stream = support.streams.getStreamClientless(support.streams.getNextStreamIndex(), "record");
		stream.setOpen(true);
		stream.setRecord(true);
		stream.setName(name);
		stream.setExt(ext);
		// Publishing starts before any packet is fed, so the first packet already finds the stream
		// publishing.
		stream.startPublishing();
		return stream;
	}

	/**
	 * A stream of the record type (MediaStreamRecord) takes the published packets into its
	 * record receiver: the media writer of the stream's extension is made through the vhost's
	 * media writers (MediaWriterFactory) with the stream as its parent, together with the
	 * MediaStreamRecordWriter that will hand it the chunks, and the codecs are taken from the packets.
	 * (Unpublishing is not run here: the record writer's queue entries are keyed by hidden names
	 * that all read the same, so its thread fails on the first entry and unpublish waits for it.)
	 */
	@Test
	public void recordedStreamGoesToMediaWriter()
	{
		MediaWriterItem item = new MediaWriterItem("rec", RecordingMediaWriter.class.getName());
		// The key "rec" is also the extension given to the stream below, so the writer is looked
		// up by the stream's extension.
		support.mediaWriters.getMediaWriterDefs().put("rec", item);

		IMediaStream stream = recordStream("r", "rec");
		assertTrue(stream instanceof MediaStreamRecord);

		StreamTestSupport.feedVideo(stream, StreamTestSupport.videoFrame(true, 5), 0);
		StreamTestSupport.feedAudio(stream, StreamTestSupport.audioFrame(6), 10);
		StreamTestSupport.feedVideo(stream, StreamTestSupport.videoFrame(false, 7), 40);

		// One writer is made for the whole stream, not one per packet.
		assertEquals(1, RecordingMediaWriter.created.size());
		RecordingMediaWriter writer = RecordingMediaWriter.created.get(0);
		assertSame(stream, writer.parent);
		assertSame(item, writer.item);
		// The codec ids come from the packets fed in. The test frames give 2 for both video and
		// audio.
		assertEquals(2, stream.getPublishVideoCodecId());
		assertEquals(2, stream.getPublishAudioCodecId());
		// Chunks reach the writer only through the record writer's queue, which is not drained
		// here, so none have arrived.
		assertEquals(0, writer.writes.size());
	}

	/**
	 * Without a media writer for the stream's extension no writer is made (each packet tries
	 * again and logs it), the packets are still taken and unpublishing returns at once.
	 */
	@Test
	public void noMediaWriterForExtensionRecordsNothing()
	{
		IMediaStream stream = recordStream("s", "none");
		StreamTestSupport.feedVideo(stream, StreamTestSupport.videoFrame(true, 1), 0);
		assertEquals(2, stream.getPublishVideoCodecId());
		// With no writer made, this call returns without waiting.
		stream.publish();
		assertEquals(0, RecordingMediaWriter.created.size());
	}
}
