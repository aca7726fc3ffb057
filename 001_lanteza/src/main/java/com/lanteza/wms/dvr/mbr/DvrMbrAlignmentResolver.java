/*
 * Builds, for each bitrate of a multi-bitrate DVR recording, a playlist alignment that plays that
 * bitrate's recorded chunks and fills stretches it lacks with chunks borrowed from another
 * bitrate. Spans of continuous chunks are read from each store, gaps are found inside each
 * encoding and at its ends against the combined time range, and gaps that every encoding shares
 * are cut away because nothing can fill them. The remaining spans and gaps are then walked in time
 * order to fill DvrPlaylistAlignmentEntry objects, which are added back to the alignment. One
 * DvrChunkSpans array, indexed in the same order as the alignment's bitrate set, is passed through
 * every step, so the steps must run in the order createAlignment and updateAlignment call them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each resolver is bound to one DvrMbrPlaylistAlignment, which supplies the stores, bitrates, time
 * scale, alignment type and minimum gap size, and which receives the finished entries.
 */
public class DvrMbrAlignmentResolver
{
	/**
	 * Cached once from the alignment; used by isGapLongEnough and by the first length check in the
	 * gap-filling loops, while other methods read the same setting again into a local.
	 */
	private int						minGapSize;
	private DvrMbrPlaylistAlignment	alignment				= null;
	/**
	 * Enables logging of span lists and of playlist-building steps.
	 */
	private boolean					logSpans				= false;
	/**
	 * Enables logging of each step of span building, gap deduction, gap splitting and alternate
	 * searches.
	 */
	private boolean					logDetails				= false;
	/**
	 * Enables logging only in the low-level gap helpers intersectGaps, findOverlappingGaps and
	 * gapsOverlap.
	 */
	private boolean					logGaps					= false;
	/**
	 * When true, logMessage prints to standard output instead of the class logger.
	 */
	private boolean					logToSystem				= false;
	private static final Class<DvrMbrAlignmentResolver>	logClass	= DvrMbrAlignmentResolver.class;

	/**
	 * Reads the minimum gap size from the alignment and four boolean logging flags from its
	 * properties; each lookup passes the field's current value, false, as the default, so a
	 * missing property leaves logging off.
	 */
	public DvrMbrAlignmentResolver(DvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minGapSize = alignment.getMinimumGapSize();

		WMSProperties props = alignment.getProperties();
		logSpans	= props.getPropertyBoolean(Base64.insert("", 59 - 2), logSpans);
		logDetails	= props.getPropertyBoolean(Base64.insert("", 201 / 34), logDetails);
		logGaps		= props.getPropertyBoolean(Base64.insert("", -21 - 8), logGaps);
		logToSystem = props.getPropertyBoolean(FileChunk.split(73 - 19, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four flags at once, overriding whatever the constructor read from the
	 * properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGaps = logGaps;
	}

	/**
	 * Full build from the start of each manifest: exterior gaps need every encoding's spans, gap
	 * removal needs every encoding's gaps, and only then can the playlist map be built from what
	 * is left.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}
	
	/**
	 * Same pipeline, but spans start after each entry's last aligned store index and results
	 * extend the existing entries, so createAlignment must already have added an entry for every
	 * bitrate.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}

	/**
	 * Fills one slot per bitrate in set iteration order; a bitrate without a store is skipped
	 * without advancing n, so later results move down and the trailing slots stay null. The deduce
	 * steps skip null slots.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] spansList = new DvrChunkSpans[bitRates.size()];
		
		int n = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;

			spansList[n] = buildSpansFromManifest(store, alignment.getAlignmentType());
			if (logSpans)
				logSpanList(FileChunk.split(15 * 35, "")+store.getContextStr(), spansList[n]);
			n++;
		}

		// Second pass over the same lists repeats the store-skipping count so n lines up with the
		// slots filled above.
		if (logSpans)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpanList(FileChunk.split(1124 / 245, "")+store.getContextStr(), spansList[n]);
				n++;
			}
		}

		return spansList;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] spansList = new DvrChunkSpans[bitRates.size()];
		
		int n = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;

			spansList[n] = buildSpansFromAlignment(alignmentEntry,store,alignment.getAlignmentType());
			if (logSpans)
				logSpanList(Base64.insert("", 83 - 56)+store.getContextStr(), spansList[n]);
			n++;
		}

		if (logSpans)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpanList(FileChunk.split(57 - -52, "")+store.getContextStr(), spansList[n]);
				n++;
			}
		}

		return spansList;
	}

	private final void logSpanList(String msg, DvrChunkSpans spans)
	{
		int num = spans.size();
		for (int i = 0; i < num; i++)
		{
			DvrChunkSpan sp = spans.get(i);
			logMessage(String.format(Base64.insert("", 51 * 27), msg, spans.identifier, i, sp));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGapSet(msg + " " + spans.identifier, gaps);
	}

	private final void logGapSet(String msg, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.insert("", 7 * 51), msg, gap));
		}
	}

	/**
	 * Holds the store's lock so the manifest and its time map are read as one consistent state.
	 * Each recorded time-map entry from the one covering the first manifest entry to the last one
	 * marks the start of a span; indexes[t] is span t's first chunk index, and indexes[n] is one
	 * past the last chunk, so each endIndex is the next start minus one. Durations are the
	 * differences between successive time-map DVR times, with the last one measured to the end
	 * entry's stop timecode. Example: start chunk 0 at time 0, a time-map entry at chunk 10 with
	 * time 5000, end chunk 19 stopping at 9000 give spans 0..9 lasting 5000 and 10..19 lasting
	 * 4000.
	 */
	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore store, int type)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry startEntry = manifest.getFirstEntry(type);
			DvrManifestEntry endEntry = manifest.getLastRecordedEntry(type);

			// A manifest with no entries of this type yields an encoding with no spans;
			// deduceExteriorGaps later treats it as missing over the whole combined range.
			if (startEntry == null || endEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			long startTime = startEntry.getStartTimecode();
			// The time-map entry starting before the first manifest entry is used, so the first
			// span covers that entry.
			DvrManifestTimeMapEntry startTimeMapEntry = timeMap.getRecordedEntryStartingBeforeTime(startTime, true);
			DvrManifestTimeMapEntry endTimeMapEntry = timeMap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> recordedTimeMapEntries = timeMap.getRecordedEntriesInRange(startTimeMapEntry.getIndex(), endTimeMapEntry.getIndex());
			int numTimeMapEntries = recordedTimeMapEntries.size();

			long[] durations = new long[numTimeMapEntries];
			long[] indexes = new long[numTimeMapEntries + 1];
			TimeMapRecord timeMapping;

			long prevTime = startTime;
			indexes[0] = startEntry.getIndex();

			// Starts at 1 because span 0's first index is already set to the start entry's index.
			for (int t = 1; t < numTimeMapEntries; t++)
			{
				DvrManifestTimeMapEntry timeMapEntry = recordedTimeMapEntries.get(t);
				timeMapping = timeMapEntry.getTimeMapping();
				long time = timeMapping.dvrTime;
				int mfIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry mfEntry = manifest.getRecordedEntryByIndex(type, mfIndex);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 120 + 61), timeMapping, mfEntry));
				// A time-map entry whose chunk has no recorded manifest entry leaves its index and
				// duration slots at zero and does not move prevTime, so the next accepted duration
				// is measured from the last accepted time.
				if (mfEntry == null)
					continue;

				// remember first, last and duration of discontinuous segments...
				indexes[t] = mfIndex;
				durations[(t - 1)] = time - prevTime;
				prevTime = time;
			}

			// remember last duration...
			durations[(numTimeMapEntries - 1)] = endEntry.getStopTimecode() - prevTime;

			// note the starting index of the gap...
			indexes[numTimeMapEntries] = endEntry.getIndex() + 1;

			// add gap and span info...
			for (int t = 0; t < numTimeMapEntries; t++)
			{
				DvrManifestTimeMapEntry timeMapEntry = recordedTimeMapEntries.get(t);
				TimeMapRecord mapEntry = timeMapEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(mapEntry);
				span.duration = durations[t];
				span.startIndex = indexes[t];
				span.endIndex = indexes[(t + 1)] - 1;

				// The first time-map entry may begin before the first manifest entry, so its three
				// timecodes are raised to the manifest start values.
				if (t == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Same span building as buildSpansFromManifest, but it begins at the recorded entry just after
	 * the last store index this bitrate's entry has aligned, so only chunks recorded since then
	 * become spans. It returns an empty span list while no newer entry exists.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store,int type)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(type, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry endEntry = manifest.getLastRecordedEntry(type);
			if (startEntry == null || endEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			long startTime = startEntry.getStartTimecode();
			DvrManifestTimeMapEntry startTimeMapEntry = timeMap.getRecordedEntryStartingBeforeTime(startTime, true);
			DvrManifestTimeMapEntry endTimeMapEntry = timeMap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> recordedTimeMapEntries = timeMap.getRecordedEntriesInRange(startTimeMapEntry.getIndex(), endTimeMapEntry.getIndex());
			int numTimeMapEntries = recordedTimeMapEntries.size();

			long[] durations = new long[numTimeMapEntries];
			long[] indexes = new long[numTimeMapEntries + 1];
			TimeMapRecord timeMapping;

			long prevTime = startTime;
			indexes[0] = startEntry.getIndex();

			for (int t = 1; t < numTimeMapEntries; t++)
			{
				DvrManifestTimeMapEntry timeMapEntry = recordedTimeMapEntries.get(t);
				timeMapping = timeMapEntry.getTimeMapping();
				long time = timeMapping.dvrTime;
				int mfIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry mfEntry = manifest.getRecordedEntryByIndex(type,mfIndex);
				if (logDetails)
					logMessage(String.format(Base64.insert("", -1 + 8), timeMapping, mfEntry));
				if (mfEntry == null)
					continue;

				// remember first, last and duration of discontinuous segments...
				indexes[t] = mfIndex;
				durations[(t - 1)] = time - prevTime;
				prevTime = time;
			}

			// remember last duration...
			durations[(numTimeMapEntries - 1)] = endEntry.getStopTimecode() - prevTime;

			// note the starting index of the gap...
			indexes[numTimeMapEntries] = endEntry.getIndex() + 1;

			// add gap and span info...
			for (int t = 0; t < numTimeMapEntries; t++)
			{
				DvrManifestTimeMapEntry timeMapEntry = recordedTimeMapEntries.get(t);
				TimeMapRecord mapEntry = timeMapEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(mapEntry);
				span.duration = durations[t];
				span.startIndex = indexes[t];
				span.endIndex = indexes[(t + 1)] - 1;

				if (t == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Looks for a recorded entry at searchTime in another bitrate's store. Lower bitrates are
	 * tried first, walking their set's iteration order backwards, then higher bitrates in
	 * iteration order. It returns the first match wrapped with its store, or null when no other
	 * bitrate holds that time.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int type, long searchTime, IDvrConstants.DvrTimeScale searchType, Long bitRate)
	{
		if (logDetails)
			logMessage(Base64.insert("", 31 * 23) + searchTime + Base64.insert("", -36 - -42) + searchType + Base64.insert("", 772 / 187) + bitRate);

		Set<Long> lowerBitRates = alignment.getLowerBitRates(bitRate);
		
		// search lower encodings for a bucket that contains the timestamp
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			Long[] bitRates = lowerBitRates.toArray(new Long[0]);

			for (int i=bitRates.length-1; i>=0; i--)
			{
				Long bitrate = bitRates[i];
				IDvrStreamStore store = alignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryAtTime(type, searchTime, searchType, store);
				if (entry != null)
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 56 + 104), bitRate, store.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}
				
		// search higher encodings for a bucket that contains the timestamp
		Set<Long> higherBitRates = alignment.getHigherBitRates(bitRate);
		
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			for (Long bitrate : higherBitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryAtTime(type, searchTime, searchType, store);
				if (entry != null)
				{
					if (logDetails)
						logMessage(String.format(FileChunk.split(-26 - -58, ""), bitRate, store.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -5 - 17)));
		return null;
	}

	/**
	 * Returns null when the store's time map does not contain searchTime in the given scale.
	 * Otherwise it converts the time to DVR time, snaps it to the closest entry start time in the
	 * manifest and returns the entry found at that time key.
	 */
	private final DvrManifestEntry findEntryAtTime(int type, long searchTime, IDvrConstants.DvrTimeScale searchType, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (!timeMap.containsTime(searchTime, searchType))
			return null;
		return manifest.getRecordedEntryByTimeKey(type, manifest.getClosestStartTime(type, timeMap.toDvr(searchTime, searchType)));
	}

	/**
	 * For each encoding, the expected start of a span is the previous span's start plus its
	 * duration; an absolute difference from the actual start larger than the minimum gap size adds
	 * a gap from the expected time to the actual time. Packet timecodes are compared when the
	 * scale is PACKET_TIME, and UTC timecodes for any other scale. Example: a previous span at UTC
	 * 10000 lasting 4000 expects 14000, so a span at 20000 with a minimum of 1000 adds the gap
	 * 14000..20000.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spansList)
	{
		IDvrConstants.DvrTimeScale tScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();
		
		long prevDuration = 0L;
		long prevUTCTime = 0L, curUTCTime = 0L;
		long prevPacketTime = 0L, curPacketTime = 0L;
		// Counts non-empty encodings and is only used in log output.
		int i = 0;

		for (DvrChunkSpans spans : spansList)
		{
			if (spans == null)
				continue;

			int numSpans = spans.size();
			if (numSpans == 0)
				continue;

			// initialize data with first chunk
			DvrChunkSpan curSpan = spans.get(0);
			prevPacketTime = curSpan.packetTimecode;
			prevUTCTime = curSpan.utcTimecode;
			prevDuration = curSpan.duration;

			for (int j = 1; j < numSpans; j++)
			{
				curSpan = spans.get(j);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 5 * 51), i, j, curSpan, tScale));

				curPacketTime = curSpan.packetTimecode;
				curUTCTime = curSpan.utcTimecode;

				if (tScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long expectedPacketTime = prevPacketTime + prevDuration;
					if (Math.abs(expectedPacketTime - curPacketTime) > minGapSize)
					{
						DvrSpanGap spanGap = new DvrSpanGap(tScale, expectedPacketTime, curPacketTime);
						spans.addGap(spanGap);
						if (logDetails)
							logMessage(String.format(FileChunk.split(5 + 100, ""), spanGap));
					}
				}
				else
				{
					long expectedUTCTime = prevUTCTime + prevDuration;
					if (Math.abs(expectedUTCTime - curUTCTime) > minGapSize)
					{
						DvrSpanGap spanGap = new DvrSpanGap(tScale, expectedUTCTime, curUTCTime);
						spans.addGap(spanGap);
						if (logDetails)
							logMessage(String.format(FileChunk.split(-38 + 74, ""), spanGap));
					}
				}

				prevPacketTime = curPacketTime;
				prevUTCTime = curUTCTime;
				prevDuration = curSpan.duration;
			}
			i++;
		}
	}

	/**
	 * The first pass finds the earliest start and latest end over all non-empty encodings in the
	 * chosen scale, using DVR time when the scale is neither packet nor UTC. The second pass gives
	 * each encoding a leading gap from that earliest start to its first span and a trailing gap
	 * from its end to that latest end, so its gaps also cover times when only other encodings have
	 * content. Example: A covering 0..10000 and B covering 2000..8000 give B the gaps 0..2000 and
	 * 8000..10000.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spansList)
	{
		IDvrConstants.DvrTimeScale tScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();

		// -1 means no bound has been found yet; if every encoding is empty, both stay -1, an empty
		// encoding's whole-range gap has zero length, and nothing is added.
		long minStartTime = -1, maxEndTime = -1;

		// find bounds of spans
		for (DvrChunkSpans spans : spansList)
		{
			if (spans == null)
				continue;
			int numSpans = spans.size();
			if (numSpans == 0)
				continue;

			long startTime, endTime;
			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			if (tScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				startTime = firstSpan.packetTimecode;
				endTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (tScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				startTime = firstSpan.utcTimecode;
				endTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				startTime = firstSpan.dvrTime;
				endTime = lastSpan.dvrTime + lastSpan.duration;
			}

			if (minStartTime == -1)
				minStartTime = startTime;
			else
				minStartTime = Math.min(minStartTime, startTime);
			if (maxEndTime == -1)
				maxEndTime = endTime;
			else
				maxEndTime = Math.max(maxEndTime, endTime);
		}

		// fill gaps
		for (DvrChunkSpans spans : spansList)
		{
			if (spans == null)
				continue;

			int numSpans = spans.size();
			if (numSpans == 0)
			{
				// An encoding with no spans is missing the whole combined range, so it gets one
				// gap spanning it when that range is longer than the minimum.
				DvrSpanGap gap;
				if (Math.abs(minStartTime - maxEndTime) > minGapSize)
				{
					gap = new DvrSpanGap(tScale, minStartTime, maxEndTime);
					spans.addGap(gap);
				}
				continue;
			}

			// The second pass compares packet times for PACKET_TIME and UTC times otherwise, even
			// when the bounds above were taken in DVR time.
			TimeMapRecord firstSpan = spans.get(0);
			long firstPacketTime = firstSpan.packetTimecode;
			long firstUTCTime = firstSpan.utcTimecode;

			DvrSpanGap gap;
			if (tScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(minStartTime - firstPacketTime) > minGapSize)
				{
					gap = new DvrSpanGap(tScale, minStartTime, firstPacketTime);
					spans.addGap(gap);
				}
			}
			else
			{
				if (Math.abs(minStartTime - firstUTCTime) > minGapSize)
				{
					gap = new DvrSpanGap(tScale, minStartTime, firstUTCTime);
					spans.addGap(gap);
				}
			}

			DvrChunkSpan lastSpan = spans.getLastSpan();

			if (tScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				long endPacketTime = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(endPacketTime - maxEndTime) > minGapSize)
				{
					gap = new DvrSpanGap(tScale, endPacketTime, maxEndTime);
					spans.addGap(gap);
				}
			}
			else
			{
				long endUTCTime = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(endUTCTime - maxEndTime) > minGapSize)
				{
					gap = new DvrSpanGap(tScale, endUTCTime, maxEndTime);
					spans.addGap(gap);
				}
			}

		}
	}

	/**
	 * This algorithm 'intersects' gaps for each encoding's set of chunk gaps. The
	 * first step intersects the chunk gaps of the first two encodings, if any. The
	 * resulting set is 'intersected' against the next set of chunk gaps, if any.
	 * The process repeats until all encodings' chunk gaps are intersected 
	 * producing the final set of gaps that are common to all encodings.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spansList)
	{
		if (spansList == null || spansList.length == 0)
			return;

		if (logDetails)
		{
			String head = String.format(Base64.insert("", 61 * 29), FileChunk.split(109 + 99, ""));
			for (DvrChunkSpans spans : spansList)
			{
				logSpanList(head, spans);
			}
		}

		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>(), temp;

		// With a single encoding there is no other encoding to borrow from, so all of its gaps are
		// cleared.
		if (spansList.length == 1)
		{
			DvrChunkSpans spans = spansList[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// intersect gaps for each encoding's set of chunk gaps
			gaps = spansList[0].getGaps();
			// Each round intersects a copy of the running result with the next encoding's gaps,
			// keeping only time that is a gap in every encoding so far. Example: A missing 0..5000
			// and B missing 3000..8000 leave the common gap 3000..5000.
			for (int i = 1; i < spansList.length; i++)
			{
				temp = new TreeSet<DvrSpanGap>();
				temp.addAll(gaps);
				gaps = intersectGapSets(temp, spansList[i].getGaps());
			}

			if (logSpans)
				logGapSet(FileChunk.split(830 / 174, ""), gaps);

			// Each common gap is then cut out of every encoding's own gaps because no encoding has
			// content there; what remains of an encoding's gaps is time that some other encoding
			// can supply.
			for (DvrSpanGap intersection : gaps)
			{
				for (DvrChunkSpans spans : spansList)
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 60 + 42), spans.identifier));
					TreeSet<DvrSpanGap> spGaps = spans.getGaps();
					// The loop walks a copy because spGaps itself is changed by the remove and
					// addAll calls below, which would break iteration over a TreeSet.
					TreeSet<DvrSpanGap> tempGaps = new TreeSet<DvrSpanGap>();
					tempGaps.addAll(spGaps);

					for (DvrSpanGap chunkGap : tempGaps)
					{
						if (logDetails)
							logMessage(String.format(Base64.insert("", 33 - -3), intersection, chunkGap));

						if (gapsOverlap(intersection, chunkGap))
						{
							if (logDetails)
								logMessage(String.format(FileChunk.split(38 + 100, ""), Base64.insert("", 125 + 27)));

							// remove chunkGap from spans individual chunk gaps
							// add split of chunkGap (if any) to spans individual chunk gaps
							spGaps.remove(chunkGap);

							// Example: an encoding gap 0..8000 minus the common gap 3000..5000
							// leaves 0..3000 and 5000..8000, each kept only if longer than the
							// minimum gap size.
							List<DvrSpanGap> splitGaps = splitGap(chunkGap, intersection);

							if (!CollectionUtils.isEmpty(splitGaps))
							{
								if (logDetails)
									logMessage(String.format(FileChunk.split(110 - 72, ""), splitGaps));

								spGaps.addAll(splitGaps);
							}
						}
						else
						{
							if (logDetails)
								logMessage(String.format(FileChunk.split(86 + 120, ""), Base64.insert("", 21 * 21)));
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String head = String.format(Base64.insert("", 699 / 120), Base64.insert("", 50 - -6));
			for (DvrChunkSpans spans : spansList)
			{
				logSpanList(head, spans);
			}
		}
	}


	/**
	 * Compares every gap of the first set with every overlapping gap of the second and collects
	 * their overlaps into a new set, leaving both inputs unchanged; ordering and duplicates in the
	 * result follow DvrSpanGap's comparison.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gapSet1, TreeSet<DvrSpanGap> gapSet2)
	{
		TreeSet<DvrSpanGap> intersections = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap gap1 : gapSet1)
		{
			ArrayList<DvrSpanGap> overlaps = findOverlappingGaps(gap1, gapSet2);
			for (DvrSpanGap gap2 : overlaps)
			{
				DvrSpanGap intersection = intersectGaps(gap2, gap1);
				if (intersection == null)
					continue;
				intersections.add(intersection);
			}
		}

		if (logDetails)
		{
			logMessage(String.format(Base64.insert("", -48 - -5), gapSet1));
			logMessage(String.format(FileChunk.split(79 - 69, ""), gapSet2));
			logMessage(String.format(FileChunk.split(737 / 124, ""), intersections));
		}

		return intersections;
	}

	/**
	 * Returns null when either gap is null or they do not overlap; otherwise returns the gap from
	 * the later start to the earlier end, in g1's time scale.
	 */
	private final DvrSpanGap intersectGaps(DvrSpanGap g1, DvrSpanGap g2)
	{
		if (logGaps)
			logMessage(String.format(Base64.insert("", 37 * 27), g1, g2));

		DvrSpanGap result = null;

		if (g1 == null || g2 == null)
			return result;

		boolean overlaps = gapsOverlap(g1, g2);
		if (overlaps)
		{
			long startTime = Math.max(g1.startTime, g2.startTime);
			long endTime = Math.min(g1.endTime, g2.endTime);

			result = new DvrSpanGap(g1.timeScale, startTime, endTime);
		}

		if (logGaps)
			logMessage(String.format(FileChunk.split(81 + 44, ""), g1, g2, result));

		return result;
	}

	/**
	 * Returns the parts of g1 that remain after removing g2: an empty list when they are identical
	 * or g2 is null, g1 itself when they do not overlap, one piece when g2 covers one end, and two
	 * pieces when g2 lies inside g1. Pieces that fail isGapLongEnough are dropped.
	 */
	private final List<DvrSpanGap> splitGap(DvrSpanGap g1, DvrSpanGap g2)
	{
		if (logDetails)
			logMessage(String.format(FileChunk.split(12 + 74, ""), g1, g2));

		List<DvrSpanGap> results = new ArrayList<DvrSpanGap>();

		if (g2 == null)
			return results;

		if (gapsOverlap(g1, g2))
		{
			if (g2.startTime == g1.startTime && g2.endTime == g1.endTime)
			{
				if (logDetails)
					logMessage(String.format(FileChunk.split(528 / 100, ""), FileChunk.split(95 - 11, "")));
				return results;
			}

			// This test also matches when g2 covers all of g1; the right piece then runs from g2's
			// end back to g1's end, has no positive length and is dropped, so the result is empty
			// as well.
			if (g2.startTime <= g1.startTime  && g2.endTime >= g1.startTime )
			{
				// g2 overlaps left end of g1 - g1 is truncated on left
				DvrSpanGap rightSplit = new DvrSpanGap(g1.timeScale,g2.endTime, g1.endTime);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 21 - -46), rightSplit));
				if (isGapLongEnough(g1.timeScale, rightSplit))
					results.add(rightSplit);
				else
				{
					if (logDetails)
						logMessage(String.format(FileChunk.split(59 - -15, ""), rightSplit));
				}
			}
			else if (g2.startTime <= g1.endTime && g2.endTime >= g1.endTime)
			{
				// g2 overlaps right end of g1 - g1 is truncated on right
				DvrSpanGap leftSplit = new DvrSpanGap(g1.timeScale,g1.startTime, g2.startTime);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 17 - -51), leftSplit));
				if (isGapLongEnough(g1.timeScale, leftSplit))
					results.add(leftSplit);
				else
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", -2 - -53), leftSplit));
				}
			}
			else if (g2.startTime <= g1.startTime  && g2.endTime >= g1.endTime)
			{
				// g2 covers g1 - g1 is removed
				if (logDetails)
					logMessage(String.format(FileChunk.split(414 / 74, ""), Base64.insert("", 11 + 67)));
			}
			else if (g2.startTime >= g1.startTime  && g2.endTime <= g1.endTime)
			{
				DvrSpanGap leftSplit = new DvrSpanGap(g1.timeScale,g1.startTime, g2.startTime);
				DvrSpanGap rightSplit = new DvrSpanGap(g1.timeScale, g2.endTime, g1.endTime);

				if (logDetails)
					logMessage(String.format(Base64.insert("", -53 - 38), leftSplit, rightSplit));

				if (isGapLongEnough(g1.timeScale, leftSplit))
					results.add(leftSplit);
				else
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 100 + 53), leftSplit));
				}

				if (isGapLongEnough(g1.timeScale, rightSplit))
					results.add(rightSplit);
				else
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 216 / 38), rightSplit));
				}
			}
		}
		else
		{
			if (logDetails)
				logMessage(String.format(Base64.insert("", 39 * 17), g1));

			results.add(g1);
		}

		return results;
	}

	/**
	 * A gap counts only if it is strictly longer than minGapSize in packet or UTC scale; any other
	 * scale returns false. Example: with a minimum of 1000, 5000..6000 has length 1000 and is
	 * rejected.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale scale, DvrSpanGap gap)
	{
		boolean result = false;

		if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if ((gap.endTime - gap.startTime) > minGapSize)
				result = true;
		}
		else if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if ((gap.endTime - gap.startTime) > minGapSize)
				result = true;
		}
		return result;
	}

	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> compareSet)
	{
		ArrayList<DvrSpanGap> result = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap compGap : compareSet)
		{
			if (gapsOverlap(gap, compGap))
				result.add(compGap);
		}

		if (logGaps)
			logMessage(String.format(FileChunk.split(543 / 120, ""), gap, compareSet, result));

		return result;
	}

	/**
	 * Gaps are treated as half-open, so 0..5000 and 5000..9000 only touch and do not overlap.
	 */
	private final boolean gapsOverlap(DvrSpanGap g1, DvrSpanGap g2)
	{
		boolean result = true;

		if (g1.endTime <= g2.startTime)
			result = false;
		else if (g2.endTime <= g1.startTime)
			result = false;

		if (logGaps)
			logMessage(String.format(FileChunk.split(31 * 47, ""), g1, (result ? Base64.insert("", -64 - -11) : FileChunk.split(39 * 57, "")), g2));

		return result;
	}

	/**
	 * For each bitrate, walks its spans and gaps in time order and fills a new alignment entry.
	 * playIdx counts playlist chunks and dvrTime adds up their durations, so playlist time runs on
	 * across spans and borrowed chunks. Example: a span of chunks 0..9 lasting 5000 is added at
	 * playlist index 0 and time 0, after which playIdx is 10 and dvrTime 5000.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spansAndGapsList)
	{
		Set<Long> bitRates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(spansAndGapsList) || CollectionUtils.isEmpty(bitRates))
			return;

		int i;

		IDvrConstants.DvrTimeScale tScale = alignment.getTimeScale();
		int gapMinSize = alignment.getMinimumGapSize();
		int type = alignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(Base64.insert("", 78 - 19), tScale, type));

		i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();

			// Slot i is paired with the i-th bitrate in set iteration order, the same order
			// getStoreSpans filled the array in.
			DvrChunkSpans spansAndGaps = spansAndGapsList[i];

			if (logSpans)
				logMessage(String.format(FileChunk.split(34 - 53, ""), bitRate, store.getStreamName()));

			// create playlist map
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store,bitRate);
			
			int playIdx = 0;
			long dvrTime = 0;
			for (Object spanOrGap : spansAndGaps.getSpansAndGaps(tScale))
			{
				if (logSpans)
					logMessage(String.format(FileChunk.split(13 * 57, ""), playIdx, dvrTime));

				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan curSpan = (DvrChunkSpan)spanOrGap;
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(type, (int)curSpan.startIndex);
					// A span whose first chunk is no longer recorded is skipped and does not
					// advance playIdx or dvrTime.
					if (firstEntry == null)
					{
						logMessage(String.format(FileChunk.split(46 + 33, ""), curSpan));
						continue;
					}

					if (logSpans)
						logMessage(String.format(FileChunk.split(74 - 12, ""), dvrTime, firstEntry, playIdx, curSpan.startIndex, (dvrTime - firstEntry.getStartTimecode())));

					// The last argument is the offset between playlist time and the chunk's
					// recorded start time, so recorded times can be moved onto the playlist
					// timeline.
					alignmentEntry.addSpan(playIdx, curSpan.startIndex, dvrTime, dvrTime - firstEntry.getStartTimecode());

					dvrTime += curSpan.duration;
					playIdx += (curSpan.endIndex - curSpan.startIndex) + 1;
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;

					if (logSpans)
						logMessage(String.format(FileChunk.split(99 + 117, ""), gap));

					// Fills the gap one borrowed chunk at a time: each chunk is added at the next
					// playlist index with its negated manifest index, then searchTime and dvrTime
					// advance by its duration. It stops when less than the minimum gap size
					// remains or no other bitrate has content. Example: gap 14000..20000, minimum
					// 1000, 2000-long chunks give chunks at 14000, 16000 and 18000, then 20000 +
					// 1000 exceeds 20000.
					long searchTime = gap.startTime;
					do
					{
						if (searchTime + minGapSize > gap.endTime)
						{
							// if gap left is too short, quit searching
							if (logSpans)
								logMessage(String.format(FileChunk.split(84 - 65, ""), searchTime, gap.endTime));
							break;
						}

						// find a better encoding to play with
						DvrMbrAlternateEntry altEntry = findAlternateEntry(type, searchTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(FileChunk.split(15 * 45, ""), searchTime, altEntry));

						if (altEntry == null)
							break;

						DvrManifestEntry mfEntry = altEntry.entry;
						if (logSpans)
							logMessage(String.format(Base64.insert("", -50 - 49), dvrTime, playIdx, -mfEntry.getIndex(), mfEntry.getDuration()));
						alignmentEntry.addGaps(playIdx, altEntry, -mfEntry.getIndex(), dvrTime, ( dvrTime - mfEntry.getStartTimecode()));
						searchTime += mfEntry.getDuration();
						dvrTime += mfEntry.getDuration();
						playIdx++;
						
					} while (searchTime + gapMinSize <= gap.endTime);
				}
			}

			if (logSpans)
				logMessage(String.format(Base64.insert("", 27 * 57), alignmentEntry));
			// Stores the next playlist index and DVR time, which updatePlaylistMap reads back to
			// continue numbering without overlap.
			alignmentEntry.markLastAlignment(playIdx, dvrTime);
			
			alignment.add(alignmentEntry);

			i++;
		}
	}

	/**
	 * Same walk as createPlaylistMap, but it extends the bitrate's existing entry starting from
	 * its stored next index and DVR time; getAlignmentByBitrate must return an entry for every
	 * bitrate.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] spansAndGapsList)
	{
		Set<Long> bitRates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(spansAndGapsList) || CollectionUtils.isEmpty(bitRates))
			return;

		int i;

		IDvrConstants.DvrTimeScale tScale = alignment.getTimeScale();
		int gapMinSize = alignment.getMinimumGapSize();
		int type = alignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(Base64.insert("", -34 - 15), tScale, type));

		i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spansAndGaps = spansAndGapsList[i];

			if (logSpans)
				logMessage(String.format(FileChunk.split(-48 - -2, ""), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitRate);
			
			int playIdx = alignmentEntry.getNextPlaylistIndex();
			long dvrTime = alignmentEntry.getNextPlaylistDvrTime();
			for (Object spanOrGap : spansAndGaps.getSpansAndGaps(tScale))
			{
				if (logSpans)
					logMessage(String.format(Base64.insert("", 126 + 31), playIdx, dvrTime));

				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan curSpan = (DvrChunkSpan)spanOrGap;
					if (logSpans)
						logMessage(String.format(FileChunk.split(29 - -64, ""), curSpan));
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(type, (int)curSpan.startIndex);
					if (firstEntry == null)
					{
						logMessage(String.format(FileChunk.split(1183 / 181, ""), curSpan));
						continue;
					}

					if (logSpans)
						logMessage(String.format(FileChunk.split(183 / 33, ""), 
								dvrTime, firstEntry, playIdx, curSpan.startIndex, curSpan.endIndex, (dvrTime - firstEntry.getStartTimecode())));

					alignmentEntry.addSpan(playIdx, curSpan.startIndex, dvrTime, dvrTime - firstEntry.getStartTimecode());

					dvrTime += curSpan.duration;
					// Same chunk count as in createPlaylistMap: a span from chunk 10 to 19
					// advances the index by 10.
					playIdx += (curSpan.endIndex + 1 - curSpan.startIndex);
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;

					if (logSpans)
						logMessage(String.format(FileChunk.split(31 * 49, ""), gap));

					long searchTime = gap.startTime;
					do
					{
						if (searchTime + minGapSize > gap.endTime)
						{
							// if gap left is too short, quit searching
							if (logSpans)
								logMessage(String.format(Base64.insert("", 22 + 10), searchTime, gap.endTime));
							break;
						}

						// find a better encoding to play with
						DvrMbrAlternateEntry altEntry = findAlternateEntry(type, searchTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(Base64.insert("", -2 - 52), searchTime, altEntry));

						if (altEntry == null)
							break;

						DvrManifestEntry mfEntry = altEntry.entry;
						if (logSpans)
							logMessage(String.format(FileChunk.split(198 / 36, ""), dvrTime, playIdx, -mfEntry.getIndex(), mfEntry.getDuration()));
						alignmentEntry.addGaps(playIdx, altEntry, -mfEntry.getIndex(), dvrTime, (dvrTime - mfEntry.getStartTimecode()));
						searchTime += mfEntry.getDuration();
						dvrTime += mfEntry.getDuration();
						playIdx++;
						
					} while (searchTime + gapMinSize <= gap.endTime);
				}
			}

			if (logSpans)
				logMessage(String.format(Base64.insert("", 196 / 57), alignmentEntry));
			alignmentEntry.markLastAlignment(playIdx, dvrTime);
			
			alignment.add(alignmentEntry);

			i++;
		}
	}
	
	/**
	 * Sends every resolver message to standard output or to the class logger at info level, except
	 * the single warning in findAlternateEntry, which goes straight to the logger.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
}
