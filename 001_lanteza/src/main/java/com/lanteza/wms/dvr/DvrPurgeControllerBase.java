package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Purges the entries of a DVR store that fall out of its DVR window: as the store's current DVR
 * time moves on, the entries that end more than the window before it are purged (at most once
 * for each purge interval). A window of zero keeps every entry.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	/**
	 * The window and all times below are in milliseconds of DVR time.
	 */
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	/** the chunk entry types (audio, video, data) */
	protected static final int[] CHUNK_TYPES = {8, 9, 18};
	/** the other entry types (onMetadata, codec, time map) */
	protected static final int[] SETTING_TYPES = {0, 999, 998};

	protected IDvrStreamStore dvrStreamStore = null;
	protected long dvrWindowSize = 0;
	protected long purgeInterval = 0;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		IDvrStreamManager manager = dvrStreamStore == null ? null : dvrStreamStore.getDvrManager();
		if (manager != null)
			this.dvrWindowSize = manager.getDvrStorageWindowSeconds() * 1000L;
		// purge at most ten times for each window
		this.purgeInterval = this.dvrWindowSize / 10;
		// The first purge waits until one full window is recorded. A 60000 ms window gives a 6000
		// ms purge interval and a first purge at 60000.
		this.nextPurgeTime = this.dvrWindowSize;
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		// The current time is stored before these checks, so getCurrentTime stays current even
		// when no purge runs.
		if (dvrWindowSize <= 0 || dvrStreamStore == null)
			return;
		if (currentDvrTime < nextPurgeTime)
			return;

		// With current time 75000 and a 60000 window, entries ending before 15000 go, and the next
		// purge is due at 81000.
		purge(currentDvrTime - dvrWindowSize);
		lastPurgeTime = currentDvrTime;
		nextPurgeTime = currentDvrTime + purgeInterval;
	}

	/**
	 * Purges the entries that end before the given DVR time. Of the codec and time map entries, the
	 * one that applies to the first entry left stays.
	 */
	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = dvrStreamStore.getManifest();
		// A purge time of 0 or less means the store holds less than one window, so there is
		// nothing to purge.
		if (manifest == null || purgeTime <= 0)
			return;

		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		// keepTime becomes the earliest start among the first entries each chunk channel keeps,
		// and is never later than purgeTime.
		long keepTime = purgeTime;
		for (int type : CHUNK_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
			// When nothing is purged from a channel, its first entry is the first one left.
			DvrManifestEntry firstLeft = range.isEmpty() ? channel.getFirstEntry() : channel.getRecordedEntryByIndex(range.getEndIndex() + 1);
			if (firstLeft != null)
				keepTime = Math.min(keepTime, firstLeft.getStartTimecode());
			if (!range.isEmpty())
				group.addRange(range);
		}

		for (int type : SETTING_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			long channelPurgeTime = purgeTime;
			// onMetadata entries are cut at purgeTime alone. Codec and time map entries are cut at
			// the start of the entry that applies at keepTime, so that entry survives. If no such
			// entry exists, the channel is left whole.
			if (type != 0)
			{
				DvrManifestEntry applying = channel.getRecordedEntryStartingBeforeTime(keepTime, true);
				if (applying == null)
					continue;
				channelPurgeTime = applying.getStartTimecode();
			}

			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(channelPurgeTime);
			if (!range.isEmpty())
				group.addRange(range);
		}

		if (group.isEmpty())
			return;

		WMSLoggerFactory.getLogger(logClass).debug("DvrPurgeControllerBase.purge[" + dvrStreamStore.getContextStr() + "]: " + group);

		IDvrStreamManager manager = dvrStreamStore.getDvrManager();
		// The purge goes through the manager only when this store is the one registered under its
		// stream name. Otherwise the store purges itself.
		if (manager != null && manager.getStreamStore(dvrStreamStore.getStreamName()) == dvrStreamStore)
			manager.purgeManifestEntries(dvrStreamStore.getStreamName(), group);
		else
			dvrStreamStore.purgeEntries(group);
	}
}
