/*
 * Keeps every entry of a DVR store in memory, with one channel manifest per entry type held in a
 * TreeMap that has its own lock, and answers index, time and purge queries by delegating to the
 * matching channel. Entries arrive through addToManifest or importManifest. They are removed by
 * purgeEntries, using ranges that getEntriesToPurge computes. The whole map can be turned into
 * bytes by serialize and rebuilt by deserialize. Queries check for a missing channel and return 0,
 * null, an empty list or the given time instead.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The in-memory manifest of a DVR store: one channel manifest for each entry type
 * (8 audio, 9 video, 18 data, 0 onMetadata, 999 codec, 998 time map).
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> logClass = DvrInternalManifest.class;

	/**
	 * Types 8, 9 and 18 hold media chunks. They share one index sequence (see getNextChunkIndex),
	 * and the largest DVR time among them is the end time used for purging and for containsTime.
	 */
	public static final int[] CHUNK_TYPES = {8, 9, 18};
	/**
	 * Every type here gets a channel at construction, on initialize and after deserialize, even if
	 * the channel stays empty.
	 */
	public static final int[] CHANNEL_TYPES = {8, 9, 18, 0, 999, 998};

	/**
	 * These settings and contextStr are read only when a channel is created. Changing retainCount,
	 * playlistShortenCount or supportsPlaylistShorter later leaves existing channels as they are;
	 * only contextStr is pushed to them, by setContextStr.
	 */
	protected int retainCount = 10;
	protected int playlistShortenCount = 2;
	protected boolean supportsPlaylistShorter = false;
	protected String contextStr = "";

	/**
	 * Keyed by entry type. TreeMap keeps the types in ascending order, which fixes the channel
	 * order that serialize writes (0, 8, 9, 18, 998, 999 for the standard set). Every access to
	 * the map is synchronized on it.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * One view object for the whole life of the manifest; it stores no entries of its own.
	 */
	private final DvrTimeMap timeMap = new DvrTimeMap();

	public DvrInternalManifest()
	{
		// createChannel is overridable and runs here, before the body of any subclass constructor.
		createChannels();
	}

	private final void createChannels()
	{
		synchronized (channels)
		{
			// Clearing first drops all recorded entries, which is how initialize resets the
			// manifest.
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, createChannel(type));
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, playlistShortenCount);
		channel.setContextStr(contextStr);
		return channel;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
		// The field is set before the loop so that channels created later by createChannel also
		// get the new value.
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	@Override
	public void initialize()
	{
		createChannels();
	}

	@Override
	public void refreshManifest()
	{
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	private final DvrChannelManifest getOrCreateChannel(int type)
	{
		// Lets entries of a type outside CHANNEL_TYPES get a channel of their own instead of being
		// dropped. The check and the insert happen under one lock, so two callers cannot create
		// two channels for the same type.
		synchronized (channels)
		{
			DvrChannelManifest channel = channels.get(type);
			if (channel == null)
			{
				channel = createChannel(type);
				channels.put(type, channel);
			}
			return channel;
		}
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	protected final void addEntries(List<DvrManifestEntry> entries)
	{
		// A null list or a null element is skipped silently; entries are appended to their
		// channels in list order.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			getOrCreateChannel(entry.getType()).addToManifest(entry);
		}
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean settingsOnly)
	{
		// Importing itself is skipped, since that would feed this manifest's own entries back into
		// its channels.
		if (manifest == null || manifest == this)
			return;
		// With settingsOnly nothing at all is copied. Otherwise the entries of the six standard
		// types are added to the existing ones rather than replacing them, and other types in the
		// source are not read.
		if (settingsOnly)
			return;
		for (int type : CHANNEL_TYPES)
			addEntries(manifest.getRecordedEntries(type));
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		// Collects what each channel reports as removed, in range order. A null or empty group
		// gives an empty list, and a range whose channel is missing is ignored.
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null || rangeGroup.isEmpty())
			return purged;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	/**
	 * @return the ranges of entries that end more than the given number of seconds before the end of the manifest;
	 * the codec and time map entries that apply to the first entry left stay
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(int lookbackSeconds)
	{
		// endTime is the largest DVR time among the chunk channels, or 0 if none has one. Example:
		// audio at 95000 and video at 100000 with lookbackSeconds 30 give a purge time of 100000 -
		// 30000 = 70000. The long multiplier keeps large lookbacks from overflowing int.
		long endTime = 0;
		for (int type : CHUNK_TYPES)
			endTime = Math.max(endTime, getDvrTime(type));
		return getEntriesEndingBefore(endTime - (lookbackSeconds * 1000L));
	}

	protected DvrManifestEntryRangeGroup getEntriesEndingBefore(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		// A purge time at or below 0 (a short recording, or a lookback reaching past the start)
		// purges nothing.
		if (purgeTime <= 0)
			return group;

		// keepTime ends as the earliest start among the first entries that the chunk channels
		// keep. It starts at purgeTime, so it can only move earlier.
		long keepTime = purgeTime;
		for (int type : CHUNK_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
			// If nothing is purged, the channel's first entry is the first one kept; otherwise it
			// is the entry right after the range. Example: purgeTime 25000 and video entries
			// starting at 0, 10000 and 20000, with the range covering indexes 0 to 1, keep index
			// 2, so keepTime becomes min(25000, 20000) = 20000.
			DvrManifestEntry firstLeft = range.isEmpty() ? channel.getFirstEntry() : channel.getRecordedEntryByIndex(range.getEndIndex() + 1);
			if (firstLeft != null)
				keepTime = Math.min(keepTime, firstLeft.getStartTimecode());
			if (!range.isEmpty())
				group.addRange(range);
		}

		// The non-chunk channels are handled after keepTime is final, because codec and time map
		// purging depends on it; metadata (type 0) is cut at purgeTime directly.
		for (int type : new int[] {0, 999, 998})
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			long channelPurgeTime = purgeTime;
			if (type != 0)
			{
				// keep the codec and time map entries that apply to the first entry left
				DvrManifestEntry applying = channel.getRecordedEntryStartingBeforeTime(keepTime, true);
				// When no codec or time map entry is found starting by keepTime, that channel is
				// left whole. Example: codec entries at 0 and 15000 with keepTime 20000 give
				// channelPurgeTime 15000, so only entries before the one at 15000 are candidates.
				if (applying == null)
					continue;
				channelPurgeTime = applying.getStartTimecode();
			}

			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(channelPurgeTime);
			if (!range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		return channel.getDvrTime();
	}

	private final int getNextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return 0;
		// The next index is one past the last recorded index, or 0 for an empty or missing
		// channel.
		return channel.getLastRecordedIndex() + 1;
	}

	@Override
	public int getNextChunkIndex()
	{
		// The chunk types share one index sequence, so the next chunk index is the highest next
		// index among them. Example: audio with last index 4 and video with last index 6 give 7.
		int next = 0;
		for (int type : CHUNK_TYPES)
			next = Math.max(next, getNextIndex(type));
		return next;
	}

	@Override
	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	@Override
	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	@Override
	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel, the requested time is returned unchanged.
		if (channel == null)
			return time;
		return channel.getClosestStartTime(time);
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;
		// The channel is asked for the entry starting before the time, inclusive of it. An entry
		// in this channel that is not a codec entry yields null.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry instanceof DvrManifestCodecEntry)
			return (DvrManifestCodecEntry)entry;
		return null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry instanceof DvrManifestOnMetadataEntry)
			return (DvrManifestOnMetadataEntry)entry;
		return null;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTimecode);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A fresh empty list is returned for a missing channel, so callers can iterate without a
		// null check.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range yields an empty list before any channel lookup; the range's own
		// type picks the channel.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	@Override
	public byte[] serialize(boolean settingsOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			List<DvrChannelManifest> list;
			synchronized (channels)
			{
				// The channel list is copied under the lock and each channel is serialized outside
				// it, so adding entries is not blocked while serialization runs.
				list = new ArrayList<DvrChannelManifest>(channels.values());
			}
			// The layout is a version byte of 1, the channel count, then for each channel its
			// type, byte length and bytes, big-endian as DataOutputStream writes them. deserialize
			// reads them in the same order.
			dos.writeByte(1); // version
			dos.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] b = channel.serialize(settingsOnly);
				dos.writeInt(channel.getType());
				dos.writeInt(b.length);
				dos.write(b);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; the caller receives the bytes written before the failure.
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		try
		{
			// A null array makes wrap throw; the exception is caught and logged, and the channels
			// stay as they were.
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is skipped, not checked.
			bb.get(); // version
			int count = bb.getInt();
			// Channels are built in a separate map and swapped in only after every one has
			// decoded, so a truncated or bad buffer leaves the current channels intact.
			// createChannel gives each channel the current settings and contextStr before its data
			// is loaded.
			TreeMap<Integer, DvrChannelManifest> newChannels = new TreeMap<Integer, DvrChannelManifest>();
			for (int i = 0; i < count; i++)
			{
				int type = bb.getInt();
				int len = bb.getInt();
				byte[] b = new byte[len];
				bb.get(b, 0, len);
				DvrChannelManifest channel = createChannel(type);
				channel.deserialize(b);
				newChannels.put(type, channel);
			}
			synchronized (channels)
			{
				channels.clear();
				channels.putAll(newChannels);
				// Standard types missing from the data get empty channels, so all six exist after
				// every successful load.
				for (int type : CHANNEL_TYPES)
				{
					if (!channels.containsKey(type))
						channels.put(type, createChannel(type));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder("DvrInternalManifest[");
		synchronized (channels)
		{
			// Prints each channel as type:entry count, e.g. "DvrInternalManifest[ 0:1 8:12 9:12
			// ]".
			for (DvrChannelManifest channel : channels.values())
				buf.append(' ').append(channel.getType()).append(':').append(channel.getRecordedEntries().size());
		}
		return buf.append(" ]").toString();
	}

	/**
	 * The time map channel (998) seen as the records that map DVR time to packet and UTC time.
	 */
	protected class DvrTimeMap implements IDvrTimeMap
	{
		private DvrChannelManifest channel()
		{
			// The channel is looked up on every call rather than cached, because initialize and
			// deserialize replace the channel objects.
			return getManifestChannel(998);
		}

		private List<DvrManifestTimeMapEntry> getEntries()
		{
			List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();
			DvrChannelManifest channel = channel();
			if (channel == null)
				return list;
			for (DvrManifestEntry entry : channel.getRecordedEntries())
			{
				// Entries of other classes in the 998 channel are skipped.
				if (entry instanceof DvrManifestTimeMapEntry)
					list.add((DvrManifestTimeMapEntry)entry);
			}
			return list;
		}

		@Override
		public List<TimeMapRecord> getTimeMap()
		{
			// Each call rebuilds the list from the channel, so findRecord scans a fresh copy every
			// time.
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			for (DvrManifestTimeMapEntry entry : getEntries())
				records.add(entry.getTimeMapping());
			return records;
		}

		@Override
		public DvrManifestTimeMapEntry getLastRecordedEntry()
		{
			DvrChannelManifest channel = channel();
			if (channel == null)
				return null;
			DvrManifestEntry entry = channel.getLastRecordedEntry();
			return entry instanceof DvrManifestTimeMapEntry ? (DvrManifestTimeMapEntry)entry : null;
		}

		@Override
		public DvrManifestTimeMapEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive)
		{
			DvrChannelManifest channel = channel();
			if (channel == null)
				return null;
			DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, inclusive);
			// When no entry starts before the time, the first time map entry is used, so a time
			// before the recording maps to the earliest entry.
			if (entry == null)
				entry = channel.getFirstEntry();
			return entry instanceof DvrManifestTimeMapEntry ? (DvrManifestTimeMapEntry)entry : null;
		}

		@Override
		public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
		{
			List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();
			DvrChannelManifest channel = channel();
			if (channel == null)
				return list;
			for (DvrManifestEntry entry : channel.getRecordedEntriesInRange(startIndex, endIndex))
			{
				if (entry instanceof DvrManifestTimeMapEntry)
					list.add((DvrManifestTimeMapEntry)entry);
			}
			return list;
		}

		private long timeOf(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
		{
			switch (timeScale)
			{
			case PACKET_TIME:
				return record.packetTimecode;
			case UTC_TIME:
				return record.utcTimecode;
			// DVR_TIME and any other scale fall through to the record's DVR time.
			default:
				return record.dvrTime;
			}
		}

		/**
		 * @return the last record whose time (in the given scale) is at or before the given time
		 */
		private TimeMapRecord findRecord(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// A linear scan, so the records need not be sorted; the result is the record with the
			// largest time not above the given time. Example: records at UTC 1000, 5000 and 9000
			// with a time of 6000 give the record at 5000, and a time of 500 gives null.
			TimeMapRecord found = null;
			long foundTime = Long.MIN_VALUE;
			for (TimeMapRecord record : getTimeMap())
			{
				long recordTime = timeOf(record, timeScale);
				if (recordTime <= time && recordTime >= foundTime)
				{
					found = record;
					foundTime = recordTime;
				}
			}
			return found;
		}

		@Override
		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			TimeMapRecord record = findRecord(time, timeScale);
			if (record == null)
				return false;
			// The DVR time is extrapolated from the record by the offset in the given scale.
			// Example: a record at DVR 5000 and UTC 1000000, queried with UTC 1002000, gives DVR
			// 7000. That time is contained only if some chunk channel's DVR time is above 7000.
			long dvrTime = record.dvrTime + (time - timeOf(record, timeScale));
			long endTime = 0;
			for (int type : CHUNK_TYPES)
				endTime = Math.max(endTime, getDvrTime(type));
			return dvrTime < endTime;
		}

		@Override
		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
			TimeMapRecord record = findRecord(time, timeScale);
			// A time before every record maps to the DVR time of the first record in the list
			// instead of being extrapolated backwards; -1 means there are no records at all.
			if (record == null)
			{
				List<TimeMapRecord> records = getTimeMap();
				if (records.isEmpty())
					return -1;
				record = records.get(0);
				return record.dvrTime;
			}
			// Example: a record at packet time 40000 and DVR 2000 maps a packet time of 43500 to
			// DVR 5500.
			return record.dvrTime + (time - timeOf(record, timeScale));
		}
	}
}
