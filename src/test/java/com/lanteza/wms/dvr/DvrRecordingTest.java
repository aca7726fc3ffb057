/*
 * Tests the live DVR recording path. Making a recorder without a licence is refused, and
 * DvrPacketHandler keeps data packets whose times restart after a stream reset. A recording
 * TestDvrStreamManager writes video and audio chunk holders into a store's manifest. The checks
 * cover chunk indexes, start and stop timecodes, time map entries (type 998), codec entries (type
 * 999), and new time mappings when packet times jump back. They also cover the records given to
 * time reset listeners, UTC mapping of audio-only recordings, and refusal of bad chunks or chunks
 * after recording stops.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrRecordingTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recorderIsRefusedWithoutLicence() throws Exception
	{
		// as the live stream creates its DVR recorders
		IApplicationInstance appInstance = DvrTestSupport.appInstance(folder.getRoot());
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getName", "myStream");
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = DvrTestSupport.answering(IMediaStream.class, streamAnswers);
		// The factory returns null rather than passing on the refusal.
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName())));

		try
		{
			// The constructor itself throws, and either exception type below counts as the
			// refusal.
			new LiveStreamDvrRecorder();
			fail("the DVR recorder must not be created without a licence");
		}
		catch (LicensingException e)
		{
			// refused
		}
		catch (RuntimeException e)
		{
			// refused: the refusal's message comes from the hidden string tables, which this build leaves empty
		}
	}

	@Test
	public void dataPacketsAfterStreamResetAreKept()
	{
		final List<Long> handled = new ArrayList<Long>();
		// handleHolder only records each holder's packet timecode, so the list shows which packets
		// the handler passed on and in what order.
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			@Override
			public void handleHolder(DvrPacketHolder holder)
			{
				handled.add(holder.getPacketTimecode());
			}
		};
		handler.initCapabilities(false, false, true);

		long[] timecodes = {5000, 6000, 100};
		for (int i = 0; i < timecodes.length; i++)
		{
			// the encoder restarts before the last packet: the stream is reset and its times start again
			if (i == 2)
				handler.resetStream(null);
			// Each packet is type 18 with a one-byte body; only its absolute timecode differs.
			AMFPacket packet = new AMFPacket(18, 1, 1);
			packet.addData(new byte[] {0x05}, 0, 1);
			packet.setAbsTimecode(timecodes[i]);
			handler.handlePacket(null, new DvrAMFPacket(packet, 1000000 + i));
		}
		// All three packets arrive, including 100, which is below the earlier 5000 and 6000
		// because the reset came before it.
		assertEquals(3, handled.size());
		assertEquals(100, handled.get(2).longValue());
	}

	@Test
	public void liveStreamPacketsAreRecordedIntoTheStore()
	{
		File dir = folder.getRoot();
		IApplicationInstance appInstance = DvrTestSupport.appInstance(dir);
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(appInstance, "myStream", dir, true, 0);

		// startRecording gives the store that the manager records into; its folder under the
		// application context must exist on disk.
		IDvrStreamStore store = DvrTestSupport.startRecording(manager);
		assertNotNull(store);
		assertTrue(store instanceof DvrRecordableStreamStore);
		assertTrue(manager.isRecording());
		assertTrue(store.isLive());
		assertTrue("the store's folder is created by its file system", new File(dir, DvrTestSupport.APP_CONTEXT).isDirectory());

		// storeChunks takes a duration and a holder for video, then for audio, then a third pair
		// left empty, and returns the new chunk's index, 0 and then 1. Going by the asserts below,
		// a holder's second, third and fifth arguments are its start, duration and UTC start time.
		long first = manager.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 2000, DvrTestSupport.holder(8, 0, 2000, 500, 1000000), 0, null);
		long second = manager.storeChunks(2000, DvrTestSupport.holder(9, 2000, 2000, 500, 1002000), 2000, DvrTestSupport.holder(8, 2000, 2000, 500, 1002000), 0, null);
		assertEquals(0, first);
		assertEquals(1, second);

		IDvrManifest manifest = store.getManifest();
		assertTrue(manifest.hasVideo());
		assertTrue(manifest.hasAudio());
		assertEquals(2, manifest.getRecordedEntries(9).size());
		assertEquals(2, manifest.getRecordedEntries(8).size());

		// Chunk 1 starts where chunk 0 stopped, so its DVR range is 2000 to 4000 and its UTC start
		// comes from its holder.
		DvrManifestEntry video = manifest.getRecordedEntryByIndex(9, 1);
		assertEquals(2000, video.getStartTimecode());
		assertEquals(4000, video.getStopTimecode());
		assertEquals(1002000, video.getUtcStartTime());
		assertTrue(((DvrManifestChunkEntry)video).getDvrArtifact() != null);

		// one time map entry for the start of the recording, one codec entry while the codecs don't change
		assertEquals(1, manifest.getRecordedEntries(998).size());
		assertEquals(1, manifest.getRecordedEntries(999).size());
		// The video channel's DVR time is the stop of its last chunk: 2000 + 2000 = 4000.
		assertEquals(4000, manifest.getDvrTime(9));
		// The next index follows the two stored chunks, 0 and 1.
		assertEquals(2, manifest.getNextChunkIndex());
	}

	@Test
	public void packetTimeJumpStartsNewTimeMapping()
	{
		File dir = folder.getRoot();
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(dir), "myStream", dir, true, 0);
		IDvrStreamStore store = DvrTestSupport.startRecording(manager);

		manager.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 0, null, 0, null);
		// the encoder restarts: packet times jump back, the DVR time line goes on
		manager.storeChunks(2000, DvrTestSupport.holder(9, 100, 2000, 500, 1002000), 0, null, 0, null);

		IDvrManifest manifest = store.getManifest();
		// The jump back to packet time 100 adds a second time map entry. The chunk keeps DVR start
		// 2000 while its packet start is 100, so the mapper turns packet time 100 into DVR time
		// 2000.
		assertEquals(2, manifest.getRecordedEntries(998).size());
		DvrManifestEntry video = manifest.getRecordedEntryByIndex(9, 1);
		assertEquals(2000, video.getStartTimecode());
		assertEquals(100, video.getPacketStartTime());
		assertEquals(2000, store.getTimeMapper().getDvrTime(100));
	}

	@Test
	public void timeResetListenersReceiveTheNewTimeMapping()
	{
		File dir = folder.getRoot();
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(dir), "myStream", dir, true, 0);
		final List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		// A dynamic proxy stands for the listener; only timeReset calls are recorded, and the
		// fourth argument is their time map record.
		manager.addDvrRecordingListener((IDvrRecordingListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrRecordingListener.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("timeReset"))
				records.add((TimeMapRecord)args[3]);
			return null;
		}));
		DvrTestSupport.startRecording(manager);

		manager.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 0, null, 0, null);
		// the encoder restarts: packet times jump back
		manager.storeChunks(2000, DvrTestSupport.holder(9, 100, 2000, 500, 1002000), 0, null, 0, null);

		// The second record belongs to the jump and pairs DVR time 2000 with packet time 100.
		assertEquals(2, records.size());
		assertNotNull(records.get(1));
		assertEquals(2000, records.get(1).dvrTime);
		assertEquals(100, records.get(1).packetTimecode);
	}

	@Test
	public void audioOnlyRecordingIsMappedToItsUtcTime()
	{
		File dir = folder.getRoot();
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(dir), "myStream", dir, true, 0);
		IDvrStreamStore store = DvrTestSupport.startRecording(manager);

		// With no video, the audio chunk still gets index 0, and its holder's UTC 1000000 becomes
		// the first time mapping's utcTimecode.
		assertEquals(0, manager.storeChunks(0, null, 2000, DvrTestSupport.holder(8, 0, 2000, 500, 1000000), 0, null));
		DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)store.getManifest().getFirstEntry(998);
		assertEquals(1000000, timeMapEntry.getTimeMapping().utcTimecode);
	}

	@Test
	public void chunksAreRefusedWhenInvalidOrNotRecording()
	{
		File dir = folder.getRoot();
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(dir), "myStream", dir, true, 0);
		IDvrStreamStore store = DvrTestSupport.startRecording(manager);

		// no duration
		assertEquals(-1, store.storeChunks(0, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 0, null, 0, null));
		// audio and video too far apart
		assertEquals(-1, store.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 2000, DvrTestSupport.holder(8, 5000, 2000, 500, 1005000), 0, null));
		// Neither refused call added a video entry to the manifest.
		assertFalse(store.getManifest().hasVideo());

		// stopRecording returns a non-null result, and afterwards the store reports it is not
		// recording.
		assertNotNull(manager.stopRecording());
		assertFalse(store.isRecording());
		// Once recording has stopped, even a valid video chunk is refused with -1.
		assertEquals(-1, store.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 0, null, 0, null));
		// audio only
		assertEquals(-1, store.storeChunks(0, null, 2000, DvrTestSupport.holder(8, 0, 2000, 500, 1000000), 0, null));
		// The audio-only call was refused too, so the manifest still holds no video.
		assertFalse(store.getManifest().hasVideo());
	}
}
