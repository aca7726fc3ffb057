/*
 * Holds the shared state for writing one QuickTime/MP4 file: the brand strings, movie timescale
 * and creation time, one track per type, a stack of atom start positions, the temp file that track
 * tables spill into, and the offsets and duration used when appending to an existing file. Tracks
 * report each packet through addPacket, which flushes every track's buffered packets as a chunk
 * once movie time has moved flushInterval past the last flush, and flush(fout) does the final full
 * flush. getTrack creates a track on first request, so a type lookup never yields null.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext 
{
    /**
     * Equals 2^32, one past the largest unsigned 32-bit value.
     */
    public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
    /**
     * Fixed 64-byte scratch array; getWorkBuffer hands out this same instance each time, so one
     * user must finish with it before another writes to it.
     */
    private byte[] workBuffer = new byte[64]; 
    private String majorBrand = FileChunk.split(39 * 37, "");
    private int majorBrandVersion = 0;
    private String[] compatibleBrands = new String[]{Base64.insert("", 56 - -45), FileChunk.split(33 * 27, ""), FileChunk.split(734 / 116, "")};
    /**
     * The map holds one track per type and a later addTrack of the same type replaces the entry,
     * while the list keeps insertion order and still holds the replaced track.
     */
    private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
    private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>(); 
	/**
	 * Last-in first-out, so nested atoms must pop their start positions in reverse order of
	 * pushing.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	
	private long lastFlushTime = -1;
	/**
	 * Copied from the timescale once, at construction, so a later setTimescale leaves the flush
	 * interval unchanged.
	 */
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 means not loaded; isAppendLoaded and isMoovAboveMDat test this and moovAppendOffset
	 * against -1.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
    private boolean debugLog = false;
    private String outPath = "";
	
	private int highestAtomVersion = 0;
    
    public QTWriterContext()
    {
    	debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
    	// Mac time
    	time = new Date().getTime();
    	// The int cast truncates to whole seconds before the offset to the Mac epoch is added, so
    	// 1500 ms after the Unix epoch gives 1 + 2082844800.
    	time = (int)(time / 1000) + 2082844800L;
    }
    
    public void updateHighestAtomVersion(int versionInt)
    {
    	// Keeps the running maximum; lower or equal versions are ignored.
    	if (versionInt > highestAtomVersion)
    		highestAtomVersion = versionInt;
    }
    
    public void setIsAppend(boolean append)
    {
    	this.append = append;
    }
    
    public boolean isAppend()
    {
    	return append;
    }
    
    public void setTmpOut(RandomAccessFile tmpOut)
    {
    	this.tmpOut = tmpOut;
    }
    
    public RandomAccessFile getTmpOut()
    {
    	return tmpOut;
    }

    public long getTime()
    {
    	return time;
    }
    
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// A copy, so callers can iterate or change it without touching the context's own list.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// Replaces any track of the same type in the map but always appends to the list.
		Integer key = new Integer(track.getTrackType());
		tracksByType.put(key, track);
		tracks.add(track);
	}
	
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer key = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(key);
		// First request for a type creates and registers the track, so later calls for that type
		// return the same instance.
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(key, track);
			tracks.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile fout, long chunkSize, long timecode)
	{
		// The first packet only sets the baseline, so the first flush comes one full interval
		// after it.
		if (lastFlushTime < 0)
			lastFlushTime = timecode;
		
		// With the default interval of 90000, packets at 0 and 45000 only buffer, and the packet
		// at 90000 triggers a partial flush of all tracks and moves the baseline to 90000.
		if ((timecode - lastFlushTime) >= flushInterval)
		{
			flush(fout, false);
			lastFlushTime = timecode;
		}
	}
	
	public void flush(RandomAccessFile fout)
	{
		flush(fout, true);
	}
	
	public void flush(RandomAccessFile fout, boolean fullFlush)
	{
		// Iterates the map values, so a track that addTrack has replaced in the map is not flushed
		// here.
		Collection<QTWriterContextTrack> collection = tracksByType.values();
	    for (QTWriterContextTrack track : collection) 
	    {
	    	track.flush(fout, fullFlush);
	    }
	}
	
	public void pushStartLoc(long location)
	{
		startLocStack.push(location);
	}
	
	public long popStartLoc()
	{
		// java.util.Stack throws EmptyStackException if there are more pops than pushes.
		return startLocStack.pop();
	}
	
	public long getTimescale()
	{
		return this.timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		long duration = 0;
		long trackDuration = 0;
		Collection<QTWriterContextTrack> collection = tracksByType.values();
	    for (QTWriterContextTrack currentTrack : collection) 
	    {
	    	// Each track converts its own duration to the movie timescale, and the longest one
	    	// wins; with no tracks the result is 0.
	    	trackDuration = currentTrack.getDuration(timescale);
	    	if (trackDuration > duration)
	    		duration = trackDuration;
	    }
	    
	    return duration;
	}
	
	public int getNextTrackId()
	{
		// The map holds at most one track per type, so with video and audio tracks registered this
		// returns 3.
		return tracksByType.size() + 1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		// Both offsets start at -1 and count as loaded only once each has been set.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// Converts movie ticks to milliseconds, e.g. 180000 at 90000 gives 2000; a zero timescale
		// returns 0 to avoid division by zero.
		if (timescale != 0)
			return appendDuration * 1000 / timescale;
		
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
    {
		return debugLog;
	}
	
	public String getOutPath()
    {
		return outPath;
	}
	
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}
	
	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
	
}
