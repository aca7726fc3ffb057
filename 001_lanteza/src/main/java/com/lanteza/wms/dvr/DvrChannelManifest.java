/*
 * Keeps an in-memory catalogue of DVR manifest entries for one channel, indexed two ways: by
 * integer index in indexMap and by start timecode in timeMap, which putEntry and removeEntry keep
 * in step. Entries arrive through addToManifest. purge trims them from the old end and moves
 * firstIndex and minStartTime forward. Reads return copies of sub-maps, which callers may change
 * freely. 'Recorded' reads ignore minStartTime and playlist shortening, while 'live' reads start
 * at minStartTime or firstIndex and, when supportsPlaylistShorter is set, leave out the newest
 * playlistShortenCount entries. Every write and most reads of the two maps hold the instance lock,
 * and serialize and deserialize share one fixed byte layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
    private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
    protected final static boolean debugManifest = false;

    /**
     * Number of indices purge keeps behind the new first index; the constructor and deserialize
     * overwrite this default.
     */
    private int retainCount = 10;
    /**
     * How many of the newest entries live reads hold back when supportsPlaylistShorter is true.
     */
    private int playlistShortenCount = 2;
    /**
     * Stop timecode of the entry most recently passed to putEntry, or whatever setDvrTime stored;
     * removing entries does not recompute it.
     */
    protected long dvrTime = 0;
    protected int type;
    protected boolean supportsPlaylistShorter = false;
    /**
     * Earliest start timecode that live time-based reads return; purge sets it from the entry at
     * the new first index, and deserialize restores it.
     */
    private long minStartTime = 0;
    /**
     * Lowest index for live reads, set to startIndex + 1 by purge; it can sit ahead of the oldest
     * stored key because purge keeps retainCount older entries.
     */
    private int firstIndex = 0;
    /**
     * Tag included in most log messages; empty until setContextStr is called.
     */
    protected String contextStr = "";
    private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();  // entries ordered by start time
    /**
     * Holds the same entries as timeMap; putEntry and removeEntry change both together so lookups
     * by index and by start time agree.
     */
    protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>(); // entries ordered by index

    /**
     * The maps start empty, and dvrTime, minStartTime and firstIndex start at zero.
     */
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistShortenCount) {
        this.type = type;
        this.retainCount = retainCount;
        this.playlistShortenCount = playlistShortenCount;
        this.supportsPlaylistShorter = supportsPlaylistShorter;
    }

    public void setContextStr(String contextStr) {
        this.contextStr = contextStr;
    }

    /**
     * Keyed by the entry's own index and start timecode, so an existing entry under the same index
     * or start is replaced in that map.
     */
    public void addToManifest(DvrManifestEntry info) {
        long startTimecode = info.getStartTimecode();
        putEntry(info.getIndex(), startTimecode, info);
    }

    private final void putEntry(Integer index, Long key, DvrManifestEntry info) {
        // Both map writes and the dvrTime update happen under one lock, so a locked reader never
        // sees the entry in one map but not the other.
        synchronized (this) {
            indexMap.put(index, info);
            timeMap.put(key, info);
            dvrTime = info.getStopTimecode();
        }
    }

    /**
     * Moves the live window to begin just after startIndex and drops entries more than retainCount
     * indices behind it, returning what was removed. Example with retainCount 10, oldest key 0 and
     * startIndex 15: firstIndex becomes 16; if entry 16 exists, minStartTime takes its dvrStart
     * and entries 0 to 5 (16 - 10 - 1) are removed.
     */
    public synchronized List<DvrManifestEntry> purge(int startIndex) {
        List<DvrManifestEntry> removedInfos = new ArrayList<DvrManifestEntry>();
        DvrManifestEntryRange removeRange = new DvrManifestEntryRange(type);
        try {
            // Local copy of the oldest stored key, shadowing the field; on an empty map firstKey
            // throws NoSuchElementException, which the catch logs before the field is touched.
            int firstIndex = indexMap.firstKey();
            this.firstIndex = startIndex + 1;
            DvrManifestEntry info = indexMap.get(this.firstIndex);
            // When the new first index has no entry, nothing is removed and minStartTime keeps its
            // old value, though the field firstIndex has already moved.
            if (info != null) {
                minStartTime = info.dvrStart;
                // Removing up to this bound keeps exactly retainCount indices, firstIndex -
                // retainCount through firstIndex - 1, before the new first index.
                int lastIndex = this.firstIndex - retainCount - 1;
                // do nothing if we have not yet reached retain count
                if (lastIndex < 0)
                    return removedInfos;

                // Clamps to the oldest stored key; if that key is already above the bound, the
                // loop in remove runs no iterations.
                lastIndex = Math.max(lastIndex, firstIndex);
                removeRange = new DvrManifestEntryRange(type, firstIndex, lastIndex);
                return remove(removeRange);
            }
        } catch (Exception e) {
            // Any failure is logged with the context string, type and startIndex, and the caller
            // gets an empty list.
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(25 * 57, ""), FileChunk.split(31 * 15, ""), contextStr, type, startIndex, e.getMessage()), e);
            e.printStackTrace();
        }
        return removedInfos;
    }

    /**
     * Walks every index from the range's start to end inclusive, removing each entry it finds from
     * both maps and collecting it in index order; gaps do not stop the walk.
     */
    public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
        List<DvrManifestEntry> removedInfos = new ArrayList<DvrManifestEntry>();
        boolean missing = false;
        int missingIndex = -1;
        try {
            if (range == null || range.isEmpty())
                return removedInfos;
            synchronized (this) {
                int startIndex = range.getStartIndex();
                int endIndex = range.getEndIndex();
                for (int i = startIndex; i <= endIndex; i++) {
                    DvrManifestEntry info = indexMap.get(i);
                    if (info != null) {
                        removedInfos.add(info);
                        removeEntry(info);
                    } else {
                        // Only the first missing index is remembered, so the warning after the
                        // loop names one gap however many there are.
                        if (!missing) {
                            missing = true;
                            missingIndex = i;
                        }
                    }
                }
                if (missing)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(172 / 46, ""), FileChunk.split(31 * 19, ""), contextStr, missingIndex, startIndex, endIndex));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -54 - -36), Base64.insert("", 13 + 16), contextStr, e.getMessage()), e);
        }
        return removedInfos;
    }

    /**
     * Removes by the keys the entry itself reports, so it must still carry the index and start
     * timecode it was added under.
     */
    private final void removeEntry(DvrManifestEntry info) {
        try {
            if (info == null) return;
            synchronized (this) {
                // remove from indexMap and timeMap
                int index = info.getIndex();
                long startTimecode = info.getStartTimecode();
                indexMap.remove(index);
                timeMap.remove(startTimecode);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(15 * 31, ""), Base64.insert("", -16 - -12), contextStr, info, e.getMessage()), e);
        }
    }

    /**
     * Emptiness is judged on timeMap, which holds the same entries as indexMap while the two are
     * kept in step.
     */
    public boolean isEmpty() {
        return timeMap.isEmpty();
    }

    public long getDvrTime() {
        return dvrTime;
    }

    public int getType() {
        return type;
    }

    public void setDvrTime(long dvrTime) {
        this.dvrTime = dvrTime;
    }

    /**
     * Returns 0 for an empty manifest, which cannot be told apart from a manifest whose newest
     * index is 0.
     */
    public int getLastRecordedIndex() {
        if (indexMap.isEmpty())
            return 0;
        else
            return indexMap.lastKey();
    }

    /**
     * Copies every entry with a non-negative index, in index order, through getRecordedIndexMap.
     */
    public List<DvrManifestEntry> getRecordedEntries() {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getRecordedIndexMap().values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(46 - 11, ""), FileChunk.split(96 - 48, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Both bounds are inclusive; i greater than j yields an empty list.
     */
    public List<DvrManifestEntry> getRecordedEntriesInRange(int i, int j) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getIndexRange(i, j).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 31 * 21), FileChunk.split(13 + 2, ""), contextStr, type, i, j, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * A read-only view, not a copy: it reflects later changes to indexMap, and reads through it do
     * not take the instance lock.
     */
    public Map<Integer, DvrManifestEntry> getIndexMap() {
        return Collections.unmodifiableMap(indexMap);
    }


    /**
     * Exact-match lookup, unlike findEntry: returns null unless an entry starts at exactly this
     * timecode.
     */
    public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode) {
        DvrManifestEntry info = null;
        synchronized (this) {
            info = timeMap.get(Long.valueOf(startTimecode));
        }
        return info;
    }

    /**
     * Returns the entry starting exactly at time, or else the one with the latest start before it.
     * Example: starts 0, 10 and 20 with time 14 give the entry at 10. When nothing starts at or
     * before time, lastKey on the empty head map throws NoSuchElementException, which is swallowed
     * so the result is null.
     */
    private final DvrManifestEntry findEntry(long time) {
        DvrManifestEntry info = null;
        synchronized (this) {
            try {
                info = timeMap.get(Long.valueOf(time));
                if (info == null) {
                    long tstartTime = timeMap.headMap(Long.valueOf(time)).lastKey();
                    info = timeMap.get(Long.valueOf(tstartTime));
                }
            } catch (Exception e) {
            }
        }
        return info;
    }

    public DvrManifestEntry getRecordedEntryByIndex(int index) {
        DvrManifestEntry info = null;
        synchronized (this) {
            try {
                info = indexMap.get(Integer.valueOf(index));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(23 * 61, ""), Base64.insert("", 21 * 51), contextStr, type, index, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * incl decides whether an entry starting exactly at time counts: with starts 0 and 10, time 10
     * returns the entry at 10 when incl is true and the one at 0 otherwise.
     */
    public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean incl) {
        DvrManifestEntry info = null;
        synchronized (this) {
            try {
                SortedMap<Long, DvrManifestEntry> map = getEntriesBefore(time, incl);
                // grab the latest entry that starts before the time
                if (!map.isEmpty()) {
                    info = map.get(map.lastKey());
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(37 - -30, ""), FileChunk.split(1516 / 232, ""), contextStr, type, time, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return info;
    }


    /**
     * Returns every stored entry starting at or after startTimecode in start-time order, ignoring
     * minStartTime and playlist shortening.
     */
    public List<DvrManifestEntry> getRecordedEntries(long startTimecode) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getRecordedTimeMapTail(startTimecode, true).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 25 * 57), FileChunk.split(952 / 162, ""), contextStr, type, startTimecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Start is inclusive and end exclusive: starts 0, 10 and 20 with the range 0 to 20 give the
     * first two entries.
     */
    public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getRecordedTimeSubMap(startTimecode, true, endTimecode, false).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 164 / 45), Base64.insert("", 1566 / 244), contextStr, type, startTimecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Copies timeMap entries between the two timecodes, using the flags to shift each bound around
     * TreeMap.subMap, which is itself start-inclusive and end-exclusive.
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecodeInclusive, boolean startInclusive, long endTimecodeExclusive, boolean endInclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {

            try {
                // A start above the end would make subMap throw IllegalArgumentException, so such
                // a range yields an empty map instead.
                if (startTimecodeInclusive <= endTimecodeExclusive) {
                    map.putAll(timeMap.subMap(startTimecodeInclusive, endTimecodeExclusive));
                    if (!startInclusive) {
                        if (map.containsKey(startTimecodeInclusive))
                            map.remove(startTimecodeInclusive);
                    }
                    if (endInclusive) {
                        // subMap never contains the end key, so an inclusive end is added through
                        // a separate exact lookup.
                        DvrManifestEntry info = timeMap.get(endTimecodeExclusive);
                        if (info != null)
                            map.put(endTimecodeExclusive, info);
                    }

                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-29 - 11, ""), FileChunk.split(-42 - -7, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * Keeps at most max of the earliest entries. The result is a subList view of a list built for
     * this call, and a negative max throws inside the try, which leaves an empty list.
     */
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int max) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                List<DvrManifestEntry> list2 = getRecordedEntries(startTimecode);
                list = list2.subList(0, Math.min(list2.size(), max));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(35 * 13, ""), FileChunk.split(15 * 3, ""), contextStr, type, startTimecode, max, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Snaps timecode to the nearest stored start time and takes the later one on a tie. Example
     * with starts 0, 10 and 20: 14 gives 10 (4 below against 6 above), 15 gives 20, and 25 gives
     * 20 because nothing starts at or after 25, so the fallback last key stands. An empty manifest
     * returns timecode unchanged.
     */
    public long getClosestStartTime(long timecode) {
        long newtimecode = timecode;
        synchronized (this) {
            try {
                if (timeMap.isEmpty())
                    return timecode;
                // These defaults apply when the tail or head map is empty, since firstKey or
                // lastKey then throws and the exception is ignored.
                long nextTimecode = timeMap.lastKey();
                try {
                    nextTimecode = timeMap.tailMap(Long.valueOf(timecode)).firstKey();
                } catch (Exception ignore) {
                }
                ;
                long prevTimecode = timeMap.firstKey();
                try {
                    prevTimecode = timeMap.headMap(Long.valueOf(timecode)).lastKey();
                } catch (Exception ignore) {
                }

                long nextDelta = Math.abs(timecode - nextTimecode);
                long prevDelta = Math.abs(timecode - prevTimecode);
                // nextTimecode is at or after timecode, so a zero delta means an exact match,
                // which is always chosen.
                if (nextDelta == 0 || nextDelta <= prevDelta)
                    newtimecode = nextTimecode;
                else
                    newtimecode = prevTimecode;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 886 / 238), Base64.insert("", 1393 / 251), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return newtimecode;
    }

    /**
     * Live entries by index: from the firstIndex field upward, less the newest
     * playlistShortenCount when shortening is on.
     */
    public List<DvrManifestEntry> getLiveEntries() {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getLiveIndexEntries().values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 61 * 31), FileChunk.split(-35 - 48, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Like getLiveEntries, but starting from the given index instead of firstIndex.
     */
    public List<DvrManifestEntry> getLiveTailEntries(int start) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getIndexTail(start).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 123 + 75), Base64.insert("", 256 / 53), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Counts the entries the matching live list query would return, with the start inclusive and,
     * in the two-argument form, the end exclusive.
     */
    public int getNumberLiveEntries(long startTime) {
        synchronized (this) {
            return getLiveTimeTail(startTime, true).size();
        }
    }

    public int getNumberLiveEntries(long startTime, long endTime) {
        synchronized (this) {
            return getLiveTimeSubMap(startTime, true, endTime, false).size();
        }
    }

    /**
     * Recorded counterparts of the live counts, with the same bounds but no minStartTime clamp and
     * no shortening.
     */
    public int getNumberRecordedEntries(long startTime) {
        synchronized (this) {
            return getRecordedTimeMapTail(startTime, true).size();
        }
    }

    public int getNumberRecordedEntries(long startTime, long endTime) {
        synchronized (this) {
            return getRecordedTimeSubMap(startTime, true, endTime, false).size();
        }
    }


    /**
     * Entries starting at or after the later of starttime and minStartTime, in start order, with
     * the newest held back when shortening is on.
     */
    public List<DvrManifestEntry> getLiveEntries(long starttime) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                list.addAll(getLiveTimeTail(starttime, true).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 89 + 61), FileChunk.split(-18 - -1, ""), contextStr, type, starttime, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Applies the same limit handling as getRecordedEntriesWithLimit to live entries.
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(long starttime, int max) {
        List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                List<DvrManifestEntry> list2 = getLiveEntries(starttime);
                list = list2.subList(0, Math.min(list2.size(), max));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -56 - -40), FileChunk.split(127 + 21, ""), contextStr, type, starttime, max, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Takes the larger of the firstIndex set by purge and the oldest stored key. indexMap.firstKey
     * throws NoSuchElementException on an empty map, so callers check emptiness first, as
     * getFirstEntry does.
     */
    public int getFirstIndex() {
        return Math.max(firstIndex, indexMap.firstKey());
    }

    /**
     * Can return null on a non-empty manifest when no entry sits at exactly the first index.
     */
    public DvrManifestEntry getFirstEntry() {
        synchronized (this) {
            if (indexMap.isEmpty())
                return null;
            else
                return indexMap.get(getFirstIndex());
        }
    }


    /**
     * With shortening on, steps back playlistShortenCount indices from the newest: newest 40 and
     * count 2 give entry 38, or null if index 38 is absent.
     */
    public DvrManifestEntry getLastLiveEntry() {
        synchronized (this) {
            if (indexMap.isEmpty())
                return null;
            else {
                int lastIndex = indexMap.lastKey();
                if (supportsPlaylistShorter)
                    lastIndex -= playlistShortenCount;
                return indexMap.get(lastIndex);
            }
        }
    }

    /**
     * Newest entry by index, ignoring shortening.
     */
    public DvrManifestEntry getLastRecordedEntry() {
        synchronized (this) {
            if (indexMap.isEmpty())
                return null;
            else {
                return indexMap.get(indexMap.lastKey());
            }
        }
    }


    /**
     * Builds an index range from the earliest-starting to the latest-starting live entry that ends
     * before timecode, using each entry's index field; when no entry qualifies, the result is an
     * empty range of this type.
     */
    public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode) {
        SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBefore(timecode);
        if (map.isEmpty()) {
            return new DvrManifestEntryRange(type);
        } else {
            int startIndex = (map.get(map.firstKey())).index;
            int endIndex = (map.get(map.lastKey())).index;
            return new DvrManifestEntryRange(type, startIndex, endIndex);
        }
    }


    /**
     * discardFirst drops the earliest-starting entry, so fewer than two entries would leave
     * nothing; the empty range is returned before any removal.
     */
    public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean discardFirst) {
        SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBefore(timecode);
        if (map.isEmpty()) {
            return new DvrManifestEntryRange(type);
        } else {
            if (discardFirst && map.size() < 2) {
                return new DvrManifestEntryRange(type);
            }
            if (discardFirst)
                map.remove(map.firstKey());
            int startIndex = (map.get(map.firstKey())).index;
            int endIndex = (map.get(map.lastKey())).index;
            return new DvrManifestEntryRange(type, startIndex, endIndex);
        }
    }

    /**
     * Copies entries starting before the timecode, plus the one starting exactly at it when
     * inclusive is true.
     */
    private final SortedMap<Long, DvrManifestEntry> getEntriesBefore(long timecodeExclusive, boolean inclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                map.putAll(timeMap.headMap(Long.valueOf(timecodeExclusive)));
                if (inclusive) {
                    DvrManifestEntry info = timeMap.get(Long.valueOf(timecodeExclusive));
                    if (info != null)
                        map.put(Long.valueOf(timecodeExclusive), info);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 39 * 31), Base64.insert("", 114 + 81), contextStr, type, timecodeExclusive, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Copies entries starting at or after the timecode, dropping an exact match when inclusive is
     * false; no minStartTime clamp or shortening applies.
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecodeInclusive, boolean inclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                map.putAll(timeMap.tailMap(Long.valueOf(timecodeInclusive)));
                if (!inclusive) {
                    if (map.containsKey(Long.valueOf(timecodeInclusive)))
                        map.remove(Long.valueOf(timecodeInclusive));
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 799 / 128), Base64.insert("", 893 / 169), contextStr, type, timecodeInclusive, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Inclusive on both ends: subMap excludes j, so entry j is added through a separate lookup.
     * Example: i 3 and j 5 copy indices 3, 4 and 5.
     */
    private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int i, int j) {
        SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {

            try {
                if (i <= j) {
                    map.putAll(indexMap.subMap(i, j));
                    DvrManifestEntry info = indexMap.get(j);
                    if (info != null)
                        map.put(j, info);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-48 - 51, ""), FileChunk.split(50 + 4, ""), contextStr, type, i, j, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * tailMap(0) keeps only non-negative indices.
     */
    protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap() {
        SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {

            try {
                map.putAll(indexMap.tailMap(0));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 839 / 214), Base64.insert("", 85 - 15), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Starts from the live entries starting before timecode, then checks only the latest-starting
     * one and drops it if it stops at or after timecode. Example with minStartTime 0: entries
     * 0-10, 10-20 and 20-30 with timecode 25 leave the first two.
     */
    private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBefore(long timecode) {
        SortedMap<Long, DvrManifestEntry> map;
        synchronized (this) {

            map = getLiveTimeRange(timecode, false);
            try {
                if (!map.isEmpty()) {
                    long endTime = map.lastKey().longValue();
                    DvrManifestEntry info = map.get(endTime);
                    long infoStopTimecode = info.getStopTimecode();
                    if (infoStopTimecode >= timecode)
                        map.remove(endTime);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(51 * 21, ""), FileChunk.split(109 + 66, ""), contextStr, type, timecode, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * starttime is raised to minStartTime, so entries starting before it are left out. Example:
     * minStartTime 100 and starttime 40 copy the entries from 100 on.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long starttime, boolean inclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                long tstarttime = Math.max(minStartTime, starttime);
                map.putAll(timeMap.tailMap(Long.valueOf(tstarttime)));
                if (!inclusive) {
                    // The exact-match check uses the raised start, so when inclusive is false an
                    // entry at minStartTime is dropped even though starttime was lower.
                    if (map.containsKey(Long.valueOf(tstarttime)))
                        map.remove(Long.valueOf(tstarttime));
                }
                if (supportsPlaylistShorter)
                    excludeLiveEntries(map);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(-31 - -52, ""), Base64.insert("", 120 - 56), contextStr, type, starttime, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Copies live entries starting from minStartTime up to timecode, exclusive unless inclusive
     * adds an exact match. A timecode below minStartTime leaves the map empty before shortening is
     * applied.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long timecode, boolean inclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                if (minStartTime <= timecode) {
                    map.putAll(timeMap.subMap(Long.valueOf(minStartTime), Long.valueOf(timecode)));
                    if (inclusive) {
                        DvrManifestEntry info = timeMap.get(timecode);
                        if (info != null)
                            map.put(timecode, info);
                    }
                }
                if (supportsPlaylistShorter)
                    excludeLiveEntries(map);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -38 - 22), FileChunk.split(1185 / 171, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Live form of getRecordedTimeSubMap: the start is first raised to minStartTime, then the
     * inclusive-end lookup and shortening apply.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecodeInclusive, boolean startInclusive, long endTimecodeExclusive, boolean endInclusive) {
        SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {

            try {
                long tstartTimecode = Math.max(minStartTime, startTimecodeInclusive);
                if (tstartTimecode <= endTimecodeExclusive) {
                    map.putAll(timeMap.subMap(tstartTimecode, endTimecodeExclusive));
                    if (!startInclusive) {
                        if (map.containsKey(Long.valueOf(startTimecodeInclusive)))
                            map.remove(Long.valueOf(startTimecodeInclusive));
                    }
                    if (endInclusive) {
                        DvrManifestEntry info = timeMap.get(Long.valueOf(endTimecodeExclusive));
                        if (info != null)
                            map.put(Long.valueOf(endTimecodeExclusive), info);
                    }

                }
                if (supportsPlaylistShorter)
                    excludeLiveEntries(map);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(600 / 198, ""), Base64.insert("", 45 + 42), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }

    // drops the entries held back from the live playlist
    private final void excludeLiveEntries(SortedMap<Long, DvrManifestEntry> map) {
        int index = getLastRecordedIndex();
        for (int i = 0; i < playlistShortenCount; i++) {
            if (map.isEmpty())
                break;
            DvrManifestEntry info = indexMap.get(index);
            if (info != null) {
                long key = info.dvrStart;
                if (map.containsKey(key))
                    map.remove(key);
            }
            index--;
        }
    }

    /**
     * Live index entries begin at the firstIndex field, not at the oldest stored key.
     */
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexEntries() {
        return getIndexTail(firstIndex);
    }

    /**
     * Copies indices from index upward, then, when shortening is on, removes the newest
     * playlistShortenCount keys from the copy. It removes by position in the copy, so gaps do not
     * reduce how many entries are held back.
     */
    private final SortedMap<Integer, DvrManifestEntry> getIndexTail(int index) {
        SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {
                map.putAll(indexMap.tailMap(Integer.valueOf(index)));
                if (supportsPlaylistShorter) {
                    int count = 0;
                    while (count < playlistShortenCount) {
                        if (map.isEmpty())
                            break;
                        int id = map.lastKey().intValue();
                        map.remove(id);
                        count++;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 1271 / 225), Base64.insert("", 94 - 78), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return map;
    }


    // serialization
    public void serialize(DataOutputStream dos, boolean settingsOnly) {
        // Layout in order: a version byte; type, playlistShortenCount and retainCount as ints; the
        // shortening flag as a byte; firstIndex as an int; minStartTime as a long; an entry count
        // as an int; then each entry's byte length and bytes. settingsOnly or an empty manifest
        // writes a count of 0. deserialize reads the same order, so the two must change together.
        try {
            dos.writeByte(1); // version
            // settings
            dos.writeInt(type);
            dos.writeInt(playlistShortenCount);
            dos.writeInt(retainCount);
            dos.writeByte(supportsPlaylistShorter ? 1 : 0);
            dos.writeInt(firstIndex);
            dos.writeLong(minStartTime);

            if (!settingsOnly) {
                // Entries come from getRecordedEntries, so they are written in index order and any
                // entry with a negative index is left out.
                Collection<DvrManifestEntry> entries = getRecordedEntries();
                if (entries != null && !entries.isEmpty()) {
                    dos.writeInt(entries.size());
                    for (DvrManifestEntry entry : entries) {
                        byte[] bytes = entry.serialize();
                        dos.writeInt(bytes.length);
                        dos.write(bytes);
                    }
                } else {
                    dos.writeInt(0);
                }
            } else {
                dos.writeInt(0);
            }
        } catch (Exception e) {
            // A write failure is only logged, so the stream may hold a partial record.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(11 - -36, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * On a failure the returned bytes hold whatever was written before it.
     */
    public byte[] serialize(boolean settingsOnly) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serialize(new DataOutputStream(baos), settingsOnly);
        return baos.toByteArray();
    }

    public void deserialize(byte[] data) {
        deserialize(ByteBuffer.wrap(data));
    }

    /**
     * Reads the layout written by serialize. Entries are added to the existing maps without
     * clearing them, and each goes through addToManifest, so dvrTime ends at the last entry's stop
     * timecode. Entries with a length of zero or less are skipped.
     */
    public void deserialize(ByteBuffer dis) {
        try {
            dis.get(); // version
            // settings
            int type = dis.getInt();
            int playlistShortenCount = dis.getInt();
            int retainCount = dis.getInt();
            byte b = dis.get();
            boolean supportsPlaylistShorter = b != 0;
            int firstIndex = dis.getInt();
            long minStartTime = dis.getLong();
            // Settings stay in locals and are applied only after every entry is read, so a failure
            // partway keeps the previous settings while the entries already added remain.
            int numEntries = dis.getInt();
            for (int i = 0; i < numEntries; i++) {
                int len = dis.getInt();
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    dis.get(bytes, 0, len);
                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes);
                    addToManifest(entry);
                }
            }

            this.type = type;
            this.firstIndex = firstIndex;
            this.minStartTime = minStartTime;
            this.supportsPlaylistShorter = supportsPlaylistShorter;
            this.playlistShortenCount = playlistShortenCount;
            this.retainCount = retainCount;

        } catch (Exception e) {
            // Logs the buffer capacity and position to show where reading stopped.
            WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 31 - -39) + dis.capacity() + "" + dis.position() + FileChunk.split(58 + 51, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Widens a start time down to the start of the entry covering it. Example: entries 0-10 and
     * 10-20 with starttime 14 give 10; a time before the first entry stays unchanged.
     */
    public long expandStartTime(long starttime) {
        long newStarttime = starttime;
        synchronized (this) {
            DvrManifestEntry info = findEntry(starttime);
            if (info != null)
                newStarttime = info.getStartTimecode();
        }
        return newStarttime;
    }

    /**
     * Widens an end time up to the stop of the entry starting at or before it: with the same
     * entries, 14 gives 20.
     */
    public long expandEndTime(long endtime) {
        long newEndtime = endtime;
        synchronized (this) {
            DvrManifestEntry info = findEntry(endtime);
            if (info != null)
                newEndtime = info.getStopTimecode();
        }
        return newEndtime;
    }

}
