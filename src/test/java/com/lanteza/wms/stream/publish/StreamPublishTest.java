package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.stream.live.MediaStreamLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamPublishTest
{
	private StreamTestSupport support = null;
	private Stream stream = null;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
	}

	@After
	public void tearDown()
	{
		// A test that fails before closing its Stream leaves it open. It is closed here, before
		// the support it depends on.
		if (stream != null)
			stream.closeAndWait();
		support.close();
	}

	private MediaStreamLive liveSource(String name, int id)
	{
		MediaStreamLive source = new MediaStreamLive();
		source.init(support.streams, id, new WMSProperties());
		source.setOpen(true);
		source.setName(name);
		return source;
	}

	private static void waitFor(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
	}

	/**
	 * A server side Stream publishes its name through a Publisher; playing a live stream pulls
	 * the source's packets through PublishingProviderLive into the publisher. The published
	 * stream holds a licence slot, which is refused without licence information, so it keeps no
	 * packet. Closing the Stream unpublishes the name.
	 */
	@Test
	public void streamPublishesLiveSourceThroughPublisher() throws Exception
	{
		// The licence information is static and shared by all tests. It must be empty for the
		// published stream's slot to be refused.
		assertTrue(MediaStreamBase.sinfo.isEmpty());

		MediaStreamLive source = liveSource("camera", 100);
		StreamTestSupport.feedVideo(source, StreamTestSupport.videoFrame(true, 1), 0);
		source.flush();

		// createInstance publishes "channel1" at once, so the map finds it before anything is
		// played.
		stream = Stream.createInstance(support.vhost, "app", "channel1");
		assertNotNull(stream);
		assertEquals("channel1", stream.getName());

		IMediaStream published = support.streams.getStream("channel1");
		assertNotNull(published);
		assertSame(published, stream.getPublisher().getStream());
		assertTrue(published.isOpen());
		assertFalse(published.isPlay());

		assertTrue(stream.play("camera", -2, -1, true));
		for (int i = 0; i < 4; i++)
		{
			// Inter frames go in at timecodes 40, 80, 120 and 160, each flushed on its own.
			StreamTestSupport.feedVideo(source, StreamTestSupport.videoFrame(false, 10 + i), 40 * (i + 1));
			source.flush();
			// The pauses give the provider time to pull packets. The count below stays 0 because
			// the slot is refused, not for lack of time.
			waitFor(100);
		}

		assertEquals(0, published.getPlayPackets().size());

		stream.closeAndWait();
		stream = null;
		// closeAndWait returns only after the name is unpublished, so the lookup is already null.
		assertNull(support.streams.getStream("channel1"));
	}

	/**
	 * A Stream can not be made for an application the virtual host does not have.
	 */
	@Test
	public void streamForUnknownApplicationIsNotCreated()
	{
		// When getApplication answers null, createInstance returns null rather than a Stream.
		support.vhostAnswers.put("getApplication", null);
		assertNull(Stream.createInstance(support.vhost, "noapp", "channel2"));
	}

	/**
	 * Once closed, a Stream takes no more items.
	 */
	@Test
	public void closedStreamRefusesPlay()
	{
		stream = Stream.createInstance(support.vhost, "app", "channel3");
		// A plain close is enough to refuse play. tearDown still calls closeAndWait on this
		// Stream.
		stream.close();
		assertFalse(stream.play("camera", -2, -1, true));
	}
}
