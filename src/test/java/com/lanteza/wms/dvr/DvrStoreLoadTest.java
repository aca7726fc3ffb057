/*
 * Tests the DVR store from several sides. An origin's recording is replayed into a repeater
 * through serialized repeater messages, and a message larger than 65535 bytes is read back. Raw
 * chunk blocks, manifest entries, time map records and an audio codec config packet are
 * round-tripped. The main manifest is read from a store folder, and an HTTP chunk reader is handed
 * a 404 answer. Each test builds its own stores, files or sockets, under a TemporaryFolder rule
 * where files are needed, so no state passes between tests.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DvrStoreLoadTest
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so every store written
	 * here starts empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A repeater loads the store of its origin from the messages the origin sends: the manifest,
	 * its entries and the store's state.
	 */
	@Test
	public void repeaterLoadsTheOriginStore() throws Exception
	{
		File dir = folder.getRoot();
		// Origin and repeater share one application instance, so both resolve "myStream" under the
		// same application.
		IApplicationInstance appInstance = DvrTestSupport.appInstance(dir);

		DvrTestSupport.TestDvrStreamManager origin = new DvrTestSupport.TestDvrStreamManager(appInstance, "myStream", folder.newFolder("origin"), true, 0);
		IDvrStreamStore originStore = DvrTestSupport.startRecording(origin);
		// Two calls store video (type 9) and audio (type 8) chunks. The second call's start and
		// last argument both move on by 2000 from the first, so the two pairs follow each other in
		// time: the second video entry covers 2000 to 4000, as asserted below.
		origin.storeChunks(2000, DvrTestSupport.holder(9, 0, 2000, 500, 1000000), 2000, DvrTestSupport.holder(8, 0, 2000, 500, 1000000), 0, null);
		origin.storeChunks(2000, DvrTestSupport.holder(9, 2000, 2000, 500, 1002000), 2000, DvrTestSupport.holder(8, 2000, 2000, 500, 1002000), 0, null);

		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		// Fills the list with the messages the origin sends a newly joined repeater.
		origin.getInitialRepeaterItems(items);

		DvrTestSupport.TestDvrStreamManager repeater = new DvrTestSupport.TestDvrStreamManager(appInstance, "myStream", folder.newFolder("edge"), false, 0);
		for (DvrRepeaterHolder item : items)
		{
			// Every item goes through serialize and deserialize (header buffer, offset, length),
			// so the repeater only sees what survives that format.
			DvrRepeaterHolderSerialized serialized = item.serialize(null);
			DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
			assertNotNull(received);
			String name = received.getVersionedStreamName();
			// Only these three repeater types are applied; any other type in the list is skipped.
			switch (received.getRepeaterType())
			{
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				repeater.initialManifest(name, received.getManifest());
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				repeater.addManifestEntries(name, received.getManifestEntries());
				break;
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				repeater.stateChange(name, received.getState());
				break;
			}
		}

		// The store is looked up under the origin's versioned stream name, which the received
		// items carry.
		IDvrStreamStore loaded = repeater.getStreamStore(originStore.getStreamName());
		assertTrue(loaded instanceof DvrRepeaterStreamStore);
		assertTrue("the origin records, so the repeated store is live", loaded.isLive());

		IDvrManifest manifest = loaded.getManifest();
		assertEquals(2, manifest.getRecordedEntries(9).size());
		assertEquals(2, manifest.getRecordedEntries(8).size());
		// Besides the two video and two audio entries, the repeated manifest holds a single entry
		// under type 999.
		assertEquals(1, manifest.getRecordedEntries(999).size());
		// Index 1 is the second recorded video entry, the one from the second storeChunks call.
		DvrManifestEntry video = manifest.getRecordedEntryByIndex(9, 1);
		assertEquals(2000, video.getStartTimecode());
		assertEquals(4000, video.getStopTimecode());
		// The first time map record's UTC timecode must come through unchanged, or the repeater
		// would map play times to other wall-clock times.
		assertEquals(originStore.getManifest().getTimeMap().getTimeMap().get(0).utcTimecode, manifest.getTimeMap().getTimeMap().get(0).utcTimecode);
	}

	@Test
	public void largeRepeaterMessageIsReadBackWhole()
	{
		// the entries of a long recording make a message of more than 65535 bytes
		List<DvrManifestEntry> entries = DvrTestSupport.videoEntries(3000, 2000, 0, -1, 0);
		// Sequence 1 and stream name "myStream.0" are carried with the 3000 entries.
		DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 1, "myStream.0", entries).serialize(null);
		// Makes sure the message really passes the 16-bit length limit, so deserialize has to read
		// a length above 65535.
		assertTrue(serialized.getHlen() > 65535);
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
		assertNotNull(received);
		assertEquals(entries.size(), received.getManifestEntries().size());
	}

	/**
	 * An edge reads the chunks the origin sends it in a raw chunk block.
	 */
	@Test
	public void edgeReadsTheChunksOfTheOrigin()
	{
		DvrChunk chunk = new DvrChunk();
		// The bytes start with a moof box header and are compared byte for byte after the round
		// trip.
		chunk.setBytes(new byte[] {0, 0, 0, 8, 'm', 'o', 'o', 'f', 1, 2, 3});
		chunk.setDvrStart(2000);
		chunk.setDuration(2000);
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		codecInfo.setVideoWidth(320);
		codecInfo.setVideoHeight(240);
		chunk.setMediaInfoVideo(codecInfo);

		DvrRawChunksHolder sent = new DvrRawChunksHolder();
		// Block type 9 and index 1 are checked on the received block below.
		sent.addChunk(new DvrRawChunkBlock(9, 1, chunk));

		DvrRawChunksHolder received = new DvrRawChunksHolder();
		// The received holder is filled only from the sent holder's serialized bytes.
		received.deserialize(sent.serialize());
		assertEquals(1, received.getNumberChunks());
		DvrRawChunkBlock block = received.getBlockList().get(0);
		assertEquals(9, block.getType());
		assertEquals(1, block.getIndex());
		assertArrayEquals(chunk.getBytes(), block.getChunk().getBytes());
		assertEquals(320, block.getChunk().getMediaInfoVideo().getVideoWidth());
		// No audio codec info was set, so the field must come back null rather than as an empty
		// object.
		assertNull(block.getChunk().getMediaInfoAudio());

		// a copy made for a player is independent of the stored chunk
		DvrChunk copy = new DvrChunk();
		// deepCopy gives the copy its own byte array: writing 9 into the copy leaves the stored
		// chunk's first byte at 0.
		copy.deepCopy(block.getChunk());
		copy.getBytes()[0] = 9;
		assertEquals(0, block.getChunk().getBytes()[0]);
	}

	@Test
	public void storedEntriesAndRecordsAreReadBack() throws Exception
	{
		// an onMetadata entry without metadata
		DvrManifestOnMetadataEntry metadata = new DvrManifestOnMetadataEntry(3, 6000, 56000, 1056000, new DvrChunkArtifact("00", "m3", 100), null);
		// The factory must pick the entry's subclass from its serialized form, even without
		// metadata.
		DvrManifestEntry read = DvrManifestEntryFactory.deserialize(metadata.serialize());
		assertTrue(read instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, read.getIndex());
		assertEquals(6000, read.getStartTimecode());

		// named time map records one after the other in one buffer
		TimeMapRecord first = new TimeMapRecord(0, 50000, 1050000, "first");
		TimeMapRecord second = new TimeMapRecord(2000, 62000, 1052000, "second");
		// The buffer is exactly as long as both records, so a wrong offset or size would overrun
		// it.
		byte[] bytes = new byte[first.getSerializeSize() + second.getSerializeSize()];
		// serialize returns the offset after the record it wrote, which becomes the second
		// record's start: if the first record takes n bytes, the second is written from n.
		second.serialize(bytes, first.serialize(bytes, 0));
		TimeMapRecord readFirst = new TimeMapRecord();
		TimeMapRecord readSecond = new TimeMapRecord();
		// deserialize likewise returns the offset after the first record, and each read is bounded
		// by the buffer's length.
		readSecond.deserialize(bytes, readFirst.deserialize(bytes, 0, bytes.length), bytes.length);
		assertEquals("first", readFirst.getName());
		assertEquals(62000, readSecond.getPacketTimecode());
		assertEquals("second", readSecond.getName());

		// the codec config packet of an audio codec other than AAC or MP3
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecConfig(new byte[] {1, 2});
		// The method isn't public, so it is reached by reflection and made accessible.
		Method createCodecInfoPacket = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecInfoPacket", UUIDCodecInfoData.class);
		createCodecInfoPacket.setAccessible(true);
		AMFPacket packet = (AMFPacket)createCodecInfoPacket.invoke(new DvrChunkToAMFPacketParser(), new UUIDCodecInfoData(8, 11, audio));
		// The packet data is the codec config (1, 2) with a single zero byte in front.
		assertArrayEquals(new byte[] {0, 1, 2}, packet.getData());
	}

	@Test
	public void mainManifestIsReadFromTheStoreFolder() throws Exception
	{
		File dir = folder.getRoot();
		// Uses the default file system class, rooted at the temporary folder, with the store path
		// "dvrapp/myStream.0" under it.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(null, DvrDefaultFileSystem.class.getName(), dir.getAbsolutePath(), "dvrapp/myStream.0");
		assertNotNull(fileSystem);

		DvrManifestReader reader = new DvrManifestReader(fileSystem, null);
		// Loading fails while the store folder doesn't exist yet.
		assertFalse("no store folder yet", reader.loadManifestFromFileSystem());

		// createFileSystem creates the store folder; loading still fails until a main manifest
		// file is in it.
		assertTrue(fileSystem.createFileSystem());
		assertFalse("no main manifest yet", reader.loadManifestFromFileSystem());

		String text = "<manifest><canRecord>false</canRecord><canPlay>true</canPlay><chunkGroupDuration>300</chunkGroupDuration></manifest>";
		// A minimal main manifest is written under the name the reader looks for.
		Files.write(new File(fileSystem.getAbsolutePath(DvrManifestUtils.MAIN_MANIFEST_FILENAME)).toPath(), text.getBytes(StandardCharsets.UTF_8));

		assertTrue(reader.loadManifestFromFileSystem());
		// Each default is the opposite of the expected value, so only a real read from the file
		// passes.
		assertEquals(300, reader.getMainManifestInfo().getPropertyInt("chunkGroupDuration", 0));
		assertTrue(reader.getMainManifestInfo().getPropertyBoolean("canPlay", false));
		assertFalse(reader.getMainManifestInfo().getPropertyBoolean("canRecord", true));

		// Truncated XML makes the load fail and clears the info loaded before, as the null check
		// below shows.
		Files.write(new File(fileSystem.getAbsolutePath(DvrManifestUtils.MAIN_MANIFEST_FILENAME)).toPath(), "<manifest><canPlay>".getBytes(StandardCharsets.UTF_8));
		assertFalse("a broken main manifest isn't loaded", reader.loadManifestFromFileSystem());
		assertNull(reader.getMainManifestInfo());
	}

	/**
	 * An edge's chunk reader takes the origin's answer to its request when it is set up.
	 */
	@Test
	public void edgeChunkReaderTakesTheOriginsAnswer() throws Exception
	{
		// Port 0 makes the system pick a free port, read back below with getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		Thread origin = new Thread()
		{
			public void run()
			{
				// The fake origin takes a single connection and answers 404 with no body.
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					// Waits for the first byte of the request, so the reply isn't sent before the
					// reader asks.
					in.read();
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// Draining keeps the socket open until the reader closes it, so the reader
					// must judge by the status line alone.
					while (in.read() >= 0)
						;
				}
				catch (Exception e)
				{
					// the reader closed the connection
				}
			}
		};
		// As a daemon, the thread can't keep the JVM running if no connection ever comes.
		origin.setDaemon(true);
		origin.start();

		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		try
		{
			// The chunk is asked for by base URL and path; the answer is read while the reader is
			// set up, before exists is called.
			reader.init("http://127.0.0.1:" + server.getLocalPort(), "/dvrapp/myStream/chunk_9_1");
			assertFalse("the origin has no such chunk", reader.exists());
		}
		finally
		{
			// Closing the reader ends the drain loop; closing the server makes a still-waiting
			// accept throw, which the thread ignores.
			reader.close();
			server.close();
		}
	}
}
