/*
 * Tests how DVR playlist requests pick a time range. Stores of ten two-second video chunks are
 * built through DvrTestSupport's stream manager. The start/duration delegate made by
 * DvrPlaylistRequestDelegateFactory then turns query values into playlist start and end times.
 * Other cases cover ranges outside the store, unparsable values, live stores, and holding back the
 * newest entries of a live channel. They also cover delegate class names that give no delegate,
 * and turning a packet-time request into DVR time.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlaylistRequestTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The chunks cover DVR times 0 to 20000 ms; the live argument fills two of the state's flags,
	 * which decides isLiveRequest below.
	 */
	private IDvrStreamStore createStore(boolean live)
	{
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, 0);
		manager.initialManifest("myStream.0", null);
		// ten chunks of two seconds
		manager.addManifestEntries("myStream.0", DvrTestSupport.videoEntries(10, 2000, 0, -1, 0));
		manager.stateChange("myStream.0", new DvrStreamStoreState(live, false, live, false, true));
		return manager.getStreamStore("myStream.0");
	}

	/**
	 * Both keys get the same value, so query("4000") means start 4000 and duration 4000, giving
	 * end 8000.
	 */
	private static Map<String, String> query(String value)
	{
		// the start and duration parameters are named by the application's DVR settings
		Map<String, String> query = new HashMap<String, String>();
		query.put(DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_START, value);
		query.put(DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_DURATION, value);
		return query;
	}

	@Test
	public void startAndDurationSelectPartOfTheStore()
	{
		IDvrStreamStore store = createStore(false);
		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());
		assertNotNull(delegate);

		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, store, query("4000"));
		assertEquals(4000, request.getPlaylistStart());
		assertEquals(8000, request.getPlaylistEnd());
		assertFalse(request.isLiveRequest());

		// Channel 9 is the one videoEntries fills. With 2000 ms chunks, the range 4000 to 8000
		// holds the chunks starting at 4000 and 6000, indexes 2 and 3.
		List<DvrManifestEntry> entries = store.getManifest().getManifestChannel(9).getRecordedEntries(request.getPlaylistStart(), request.getPlaylistEnd());
		assertEquals(2, entries.size());
		assertEquals(2, entries.get(0).getIndex());
		assertEquals(3, entries.get(1).getIndex());
	}

	@Test
	public void requestOutsideTheStoreKeepsTheWholeStore()
	{
		IDvrStreamStore store = createStore(false);
		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());

		// A start of 30000 lies past the store's 20000 ms end, so the request falls back to the
		// whole store, 0 to 20000. An unparsable value has the same result.
		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, store, query("30000"));
		assertEquals(0, request.getPlaylistStart());
		assertEquals(20000, request.getPlaylistEnd());

		request = delegate.getDvrPlaylistRequest(null, store, query("not-a-number"));
		assertEquals(0, request.getPlaylistStart());
		assertEquals(20000, request.getPlaylistEnd());
	}

	@Test
	public void liveStoreGivesLiveRequest()
	{
		IDvrStreamStore store = createStore(true);
		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());

		// With no start or duration given, a live store gives a live request from 0.
		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, store, new HashMap<String, String>());
		assertEquals(0, request.getPlaylistStart());
		assertTrue(request.isLiveRequest());

		// on a live store start and duration still select a fixed part
		request = delegate.getDvrPlaylistRequest(null, store, query("6000"));
		// 6000 plus a 6000 duration gives the end 12000 rather than an open live end.
		assertEquals(6000, request.getPlaylistStart());
		assertEquals(12000, request.getPlaylistEnd());
	}

	@Test
	public void liveListHoldsBackNewestEntriesAfterPurge()
	{
		// retain two entries, hold back the two newest from the live list
		DvrChannelManifest channel = new DvrChannelManifest(9, true, 2, 2);
		for (DvrManifestEntry entry : DvrTestSupport.videoEntries(10, 2000, 0, -1, 0))
			if (entry.getType() == 9)
				channel.addToManifest(entry);
		channel.purge(5);

		// With entries 0 to 9, holding back 8 and 9 and keeping two leaves indexes 6 and 7.
		List<DvrManifestEntry> live = channel.getLiveEntries(0);
		assertEquals(2, live.size());
		assertEquals(6, live.get(0).getIndex());
		assertEquals(7, live.get(1).getIndex());
	}

	@Test
	public void unknownDelegateClassGivesNoDelegate()
	{
		// A missing class and an existing class that is not a delegate both give null rather than
		// an exception.
		assertEquals(null, DvrPlaylistRequestDelegateFactory.createInstance("com.lanteza.wms.dvr.NoSuchDelegate"));
		assertEquals(null, DvrPlaylistRequestDelegateFactory.createInstance(DvrChunk.class.getName()));
	}

	@Test
	public void packetTimeRequestIsConvertedToDvrTime()
	{
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, 0);
		manager.initialManifest("myStream.0", null);
		// packet times start at 50000 and jump by 10000 after the fifth chunk
		manager.addManifestEntries("myStream.0", DvrTestSupport.videoEntries(10, 2000, 50000, 5, 10000));
		IDvrStreamStore store = manager.getStreamStore("myStream.0");

		// Packet time 54000 falls in the first five chunks, which are offset by 50000, so it maps
		// to 4000. Packet time 72000 falls after the 10000 jump: chunk 5 starts at packet time
		// 70000 and DVR time 10000, so 72000 maps to 12000.
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(store, new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME, 54000, 72000));
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, converted.getTimeScale());
		assertEquals(4000, converted.getPlaylistStart());
		assertEquals(12000, converted.getPlaylistEnd());
	}
}
