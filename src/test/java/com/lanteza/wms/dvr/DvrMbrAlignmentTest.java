package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DvrMbrAlignmentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IDvrStreamStore createStore(IApplicationInstance appInstance, String streamName, List<DvrManifestEntry> entries)
	{
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(appInstance, streamName, folder.getRoot(), false, 0);
		manager.initialManifest(streamName + ".0", null);
		manager.addManifestEntries(streamName + ".0", entries);
		return manager.getStreamStore(streamName + ".0");
	}

	@Test
	public void gapOfOneBitrateIsFilledFromTheOther()
	{
		IApplicationInstance appInstance = DvrTestSupport.appInstance(folder.getRoot());
		// ten chunks of two seconds in the low encoding; the high encoding lost four seconds of packets after its fourth chunk
		IDvrStreamStore low = createStore(appInstance, "cam_low", DvrTestSupport.videoEntries(10, 2000, 0, -1, 0));
		IDvrStreamStore high = createStore(appInstance, "cam_high", DvrTestSupport.videoEntries(8, 2000, 0, 4, 4000));

		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertNotNull(alignment);
		assertSame("the alignment of a group of stores is kept", alignment, DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignment.getId()));
		assertSame(alignment, DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(Arrays.asList(1000000L, 500000L), Arrays.asList(high, low)));

		// before the gap the high bitrate plays its own chunks
		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 3);
		assertSame(high, entry.actualStore);
		assertEquals(3, entry.actualStoreIndex);

		// in the gap the low bitrate's chunks of the same time are played
		entry = alignment.getAlignedEntryByIndex(high, 4);
		assertSame(low, entry.actualStore);
		assertEquals(4, entry.actualStoreIndex);
		entry = alignment.getAlignedEntryByIndex(high, 5);
		assertSame(low, entry.actualStore);
		assertEquals(5, entry.actualStoreIndex);

		// after the gap the high bitrate's own chunks come back
		entry = alignment.getAlignedEntryByIndex(high, 6);
		assertSame(high, entry.actualStore);
		assertEquals(4, entry.actualStoreIndex);

		entry = alignment.getAlignedEntryByIndex(low, 5);
		assertSame(low, entry.actualStore);
		assertEquals(5, entry.actualStoreIndex);
	}

	@Test
	public void gapFoundOnUpdateIsTimedLikeOneFoundAtStart()
	{
		IApplicationInstance appInstance = DvrTestSupport.appInstance(folder.getRoot());
		// both encodings have their first four chunks when the alignment is made
		List<DvrManifestEntry> lowEntries = DvrTestSupport.videoEntries(10, 2000, 0, -1, 0);
		List<DvrManifestEntry> highEntries = DvrTestSupport.videoEntries(8, 2000, 0, 4, 4000);
		IDvrStreamStore low = createStore(appInstance, "cam3_low", lowEntries.subList(0, 5));
		IDvrStreamStore high = createStore(appInstance, "cam3_high", highEntries.subList(0, 5));
		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));

		// then the high encoding loses four seconds of packets and the alignment is updated
		low.addManifestEntries(lowEntries.subList(5, lowEntries.size()));
		high.addManifestEntries(highEntries.subList(5, highEntries.size()));
		alignment.timeReset(high, 0, 0, null);

		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 5);
		assertSame(low, entry.actualStore);
		assertEquals(5, entry.actualStoreIndex);
		// the gap chunk plays at its own time: playlist time 10 s minus the low chunk's start 10 s
		assertEquals(0, alignment.getAlignmentByBitrate(1000000L).getStoreDelta(5));
		entry = alignment.getAlignedEntryByIndex(high, 6);
		assertSame(high, entry.actualStore);
		assertEquals(4, entry.actualStoreIndex);
		assertEquals(4000, entry.delta);
	}

	@Test
	public void spanWithoutRecordedFirstChunkIsPassedOver()
	{
		IApplicationInstance appInstance = DvrTestSupport.appInstance(folder.getRoot());
		IDvrStreamStore low = createStore(appInstance, "cam4_low", DvrTestSupport.videoEntries(10, 2000, 0, -1, 0));
		// the high encoding's first three chunks are purged and its chunk 6, where its time mapping changes, has no video
		List<DvrManifestEntry> highEntries = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry e : DvrTestSupport.videoEntries(10, 2000, 0, 6, 0))
		{
			if (!(e instanceof DvrManifestChunkEntry) || (e.getIndex() >= 3 && e.getIndex() != 6))
				highEntries.add(e);
		}
		IDvrStreamStore high = createStore(appInstance, "cam4_high", highEntries);

		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertNotNull(alignment);
		// the spans with recorded chunks are aligned
		DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(high, 6);
		assertSame(high, entry.actualStore);
		assertEquals(3, entry.actualStoreIndex);
	}

	@Test
	public void mismatchedBitratesAndStoresGiveNoAlignment()
	{
		IApplicationInstance appInstance = DvrTestSupport.appInstance(folder.getRoot());
		IDvrStreamStore low = createStore(appInstance, "cam2_low", DvrTestSupport.videoEntries(4, 2000, 0, -1, 0));
		assertNull(DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(Arrays.asList(500000L, 1000000L), Arrays.asList(low)));
		assertNull(DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment("no such alignment"));
	}
}
