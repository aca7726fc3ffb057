/*
 * Base for the DVR player adapters. Playlist queries go through playlistRequestDelegate,
 * getEntries picks the manifest entries a request covers, and dvrEntriesToShiftedEntries places
 * those entries on a playlist, shifting them by an alignment entry when one is given.
 * isPlaylistReady decides from how many entries getEntries finds whether a playlist can be built
 * yet. calcBitrate and calculateDuration derive totals from entries, while the playlist and chunk
 * conversion methods return null here, so subclasses supply the format-specific output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the DVR player adapters of the HTTP streaming formats share: the playlist request, the
 * entries a request covers, their shift onto an aligned multi-bitrate playlist, bitrates and durations.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/** number of entries used to measure a store's bitrate */
	protected static final int BITRATE_SAMPLE_COUNT = 10;

	/**
	 * These flags are only stored and returned in this class.
	 */
	protected boolean debug = false;
	protected boolean mbrDebug = false;

	/**
	 * Both getDvrPlaylistRequest overloads forward to this delegate; because the field is
	 * protected, a subclass can put another delegate in its place.
	 */
	protected DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrStartDurationPlaylistRequestDelegate();

	public DvrPlayerAdapterBase()
	{
	}

	@Override
	public boolean isDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	@Override
	public boolean isMbrDebug()
	{
		return mbrDebug;
	}

	@Override
	public void setMbrDebug(boolean mbrDebug)
	{
		this.mbrDebug = mbrDebug;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = null;
		if (appContext != null)
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance != null)
				props = appInstance.getDvrProperties();
		}
		// Never returns null: without an app instance or DVR properties a new empty WMSProperties
		// is returned, so values set on it are not kept anywhere.
		return props == null ? new WMSProperties() : props;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
	{
		return playlistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams)
	{
		return playlistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStores, queryParams);
	}

	/**
	 * A playlist is ready when the store holds the minimum number of chunks from the request's start,
	 * or any chunk once the store is no longer live.
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return false;

		List<DvrManifestEntry> entries = getEntries(dvrStreamStore, playlistRequest, true);
		// Asks for live entries, which getEntries uses only when the request has no end and the
		// store is live.
		int count = entries == null ? 0 : entries.size();
		if (!dvrStreamStore.isLive())
			return count > 0;

		// A live store needs the manager's minimum chunk count, or 1 without a manager; with a
		// minimum of 3 and only 2 entries the playlist is not ready yet.
		int minChunks = 1;
		IDvrStreamManager manager = dvrStreamStore.getDvrManager();
		if (manager != null)
			minChunks = manager.getMinimumAvailableChunks();
		return count >= minChunks;
	}

	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStores == null || dvrStreamStores.isEmpty())
			return false;
		// Every store must be ready; an empty or null list is never ready.
		for (IDvrStreamStore store : dvrStreamStores)
		{
			if (!isPlaylistReady(store, playlistRequest))
				return false;
		}
		return true;
	}

	@Override
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
			return null;
		DvrSessionInfo sessionInfo = session.getDvrSessionInfo();
		if (sessionInfo == null || sessionInfo.getPlaylistAlignmentId() == null)
			return null;
		// Null when the session has no DVR info or no alignment id; otherwise the alignment
		// registered under that id.
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(sessionInfo.getPlaylistAlignmentId());
	}

	/**
	 * @return the versioned name of the store the stream is played from
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		if (dvrStreamManager == null)
			return null;

		IDvrStreamStore store = null;
		// The version handler's choice wins; the manager's default streaming store is used when
		// there is no handler or the handler finds no store.
		IDvrStreamVersionHandler versionHandler = dvrStreamManager.getStreamVersionHandler();
		if (versionHandler != null)
			store = versionHandler.determineExistingStoreForPlaying(dvrStreamManager, streamName);
		if (store == null)
			store = dvrStreamManager.getDefaultStreamingStore();
		return store == null ? null : store.getStreamName();
	}

	@Override
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long startTime)
	{
		if (dvrStreamStore == null)
			return 0;
		// Measures from at most BITRATE_SAMPLE_COUNT recorded entries of the type, starting at
		// startTime.
		return calcBitrate(dvrStreamStore.getRecordedEntriesWithLimit(type, startTime, BITRATE_SAMPLE_COUNT));
	}

	/**
	 * @return the bitrate (bits per second) of the chunks of the entries
	 */
	protected int calcBitrate(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;

		long totalBytes = 0;
		long totalDuration = 0;
		for (DvrManifestEntry entry : entries)
		{
			// Entries that are not chunk entries, or that have no artifact, add neither bytes nor
			// duration.
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			totalBytes += artifact.size;
			totalDuration += entry.getDuration();
		}

		if (totalDuration <= 0)
			return 0;
		// Bytes times 8000 over milliseconds gives bits per second, computed in long before the
		// int cast: 10 chunks of 250,000 bytes at 2,000 ms each give 2,500,000 × 8000 / 20,000 =
		// 1,000,000.
		return (int)((totalBytes * 8L * 1000L) / totalDuration);
	}

	/**
	 * @return the playing time (milliseconds) of the shifted entries
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long duration = 0;
		if (shiftedEntries == null)
			return duration;
		for (DvrMbrShiftedEntry entry : shiftedEntries)
			duration += entry.stop - entry.start;
		return duration;
	}

	protected long determineDvrWindowDuration(int windowSeconds, long durationMS)
	{
		// A positive window caps the duration: 60 seconds with 90,000 ms gives 60,000 ms, while 0
		// or less leaves the duration unchanged.
		if (windowSeconds > 0)
			return Math.min(durationMS, windowSeconds * 1000L);
		return durationMS;
	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean liveEntries)
	{
		if (dvrStreamStore == null)
			return null;
		// Same type choice as DvrBasePlaylistRequestDelegate.getDefaultPlaylistRequest: 9 when the
		// store has video, otherwise 8.
		int type = dvrStreamStore.hasVideo() ? 9 : 8;
		return getEntries(type, dvrStreamStore, playlistRequest, liveEntries);
	}

	/**
	 * @return the entries of a type that the request covers: from the entry that holds its start to
	 * its end, or to the last entry (the live entries when asked for and the store is live)
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean liveEntries)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Returns an empty list rather than null when the store, manifest or channel is missing or
		// the channel is empty.
		if (dvrStreamStore == null || dvrStreamStore.getManifest() == null)
			return entries;

		DvrChannelManifest channel = dvrStreamStore.getManifest().getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return entries;

		// A null request means the default of DVR time scale, start 0 and no end; any other
		// request is first converted to the DVR time scale so it matches the channel's times.
		DvrPlaylistRequest request = playlistRequest == null ? new DvrPlaylistRequest() : DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
		// The start goes through the channel's expandStartTime before any of the three lookups
		// below.
		long start = channel.expandStartTime(request.getPlaylistStart());

		// A specified end always yields recorded entries, even when liveEntries is true and the
		// store is live.
		if (request.hasSpecifiedEnd())
			return channel.getRecordedEntries(start, request.getPlaylistEnd());

		if (liveEntries && dvrStreamStore.isLive())
			return channel.getLiveEntries(start);

		return channel.getRecordedEntries(start);
	}

	/**
	 * @return the entries placed on the playlist: their playlist index and times, shifted by the
	 * alignment when the store is part of an aligned multi-bitrate group
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null)
			return shiftedEntries;

		for (DvrManifestEntry entry : entries)
		{
			long index = entry.getIndex();
			long start = entry.getStartTimecode();
			long stop = entry.getStopTimecode();

			if (alignmentEntry != null)
			{
				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = null;
				// Picks the item with the largest storeIndex not above the entry's index, skipping
				// items that have an altEntry; on an equal storeIndex the later item wins because
				// of >=.
				for (DvrPlaylistAlignmentEntry.AlignerItem item : alignmentEntry.getStoreItems())
				{
					if (item.altEntry != null || item.storeIndex > index)
						continue;
					if (alignerItem == null || item.storeIndex >= alignerItem.storeIndex)
						alignerItem = item;
				}
				// With storeIndex 5, playlistIndex 12 and delta 300, entry 7 spanning 14000 to
				// 16000 becomes playlist index 14 spanning 14300 to 16300; entries below every
				// item keep their own index and times.
				if (alignerItem != null)
				{
					index = alignerItem.playlistIndex + (index - alignerItem.storeIndex);
					start += alignerItem.delta;
					stop += alignerItem.delta;
				}
			}

			shiftedEntries.add(new DvrMbrShiftedEntry(dvrStreamStore, entry, index, start, stop));
		}
		return shiftedEntries;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		// Null when there is no store or the store has no manager.
		if (dvrStreamStore == null || dvrStreamStore.getDvrManager() == null)
			return null;
		return dvrStreamStore.getDvrManager().getEncryptionDelegate();
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		return getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest, null);
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment alignment)
	{
		// Returns null in this class; the three-argument overload and
		// getMultibitrateAbsolutePlaylist both end up here.
		return null;
	}

	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment alignment)
	{
		return getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest, alignment);
	}

	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long clipId)
	{
		// Returns null in this class.
		return null;
	}
}
