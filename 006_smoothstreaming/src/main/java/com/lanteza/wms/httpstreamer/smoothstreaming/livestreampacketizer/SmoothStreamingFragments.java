package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video) of a live Smooth Streaming stream, by
 * start time (100 ns units). It keeps the buffer target duration (and at least the buffer
 * minimum count) of fragments, and publishes the last manifest target duration (at least the
 * manifest minimum count) of them in the manifest. Durations are set in milliseconds.
 */
public class SmoothStreamingFragments
{
	/**
	 * There are 10000 units of 100 ns in 1 ms; this converts the millisecond settings into
	 * fragment time. For example, the 120000 ms buffer target is 1,200,000,000 units.
	 */
	public static final long TIMESCALE_MS = 10000L;

	private Object lock = new Object();
	private int type = 0;
	private String contextStr = "";
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	/**
	 * The defaults keep 2 minutes of fragments in the buffer and publish the last 1 minute of
	 * them.
	 */
	private int smoothBufferTargetDuration = 120000;
	private int smoothBufferMinFragmentCount = 10;
	private int smoothManifestTargetDuration = 60000;
	private int smoothManifestMinFragmentCount = 10;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with the same start time replaces the old one. The media info only moves
			// to newer non-null values, so a fragment without info keeps the last one known.
			fragments.put(startTimecode, fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	/**
	 * Drops the oldest fragments that start more than the buffer target duration before the
	 * newest start time of the stream, keeping at least the buffer minimum count.
	 */
	public void trim(long latestStartTimecode)
	{
		// The int duration times the long TIMESCALE_MS is computed in long, so it does not
		// overflow an int. For example, latest 1,500,000,000 minus 120000 ms gives a limit of
		// 300,000,000.
		long limit = latestStartTimecode - (smoothBufferTargetDuration*TIMESCALE_MS);
		synchronized(lock)
		{
			// The count is checked first, so trimming never goes below the minimum count, even
			// when every fragment is older than the limit.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment oldest = fragments.firstEntry().getValue();
				// The test uses the stop time, so a fragment that starts before the limit but ends
				// after it stays. Trimming stops at the first kept fragment, because the keys are
				// in start order.
				if (oldest.getStopTimecode() > limit)
					break;
				fragments.pollFirstEntry();
				if (WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("trim["+contextStr+"]: type:"+type+" start:"+oldest.getStartTimecode());
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// Returns -1 when there are no fragments.
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	/**
	 * The length of the buffered fragments (100 ns units).
	 */
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Measured from the first start to the last stop, so gaps between fragments count as
			// duration.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return mediaInfoAudio;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return mediaInfoVideo;
		}
	}

	/**
	 * The fragments published in the manifest, oldest first: the newest ones that together last
	 * the manifest target duration (or maxDuration when it is given), but at least minCount of them.
	 */
	private final List<SmoothStreamingFragment> getManifestFragments(int minCount, long maxDuration)
	{
		// maxDuration is already in 100 ns units, unlike the millisecond setting. Every caller
		// holds the lock around this method.
		long targetDuration = (maxDuration > 0) ? maxDuration : smoothManifestTargetDuration*TIMESCALE_MS;
		List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>();
		long total = 0;
		// Walks the fragments newest first, and inserting at 0 keeps the result oldest first. It
		// stops only once both the count and the duration are met. For example, with a 60 s
		// target, 2 s fragments and minCount 10, it takes 30 fragments.
		for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
		{
			if (list.size() >= minCount && total >= targetDuration)
				break;
			list.add(0, fragment);
			total += fragment.getStopTimecode() - fragment.getStartTimecode();
		}
		return list;
	}

	/**
	 * Start, stop and duration (100 ns units) of the fragments published in the manifest, or null
	 * when there are none.
	 */
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = getManifestFragments(minCount, -1);
			if (list.isEmpty())
				return null;
			long start = list.get(0).getStartTimecode();
			long stop = list.get(list.size()-1).getStopTimecode();
			// The duration is stop minus start, so any gaps inside the list are included.
			return new long[]{start, stop, stop-start};
		}
	}

	/**
	 * Start and stop (100 ns units) of each fragment published in the manifest. A window
	 * (stopTime > startTime >= 0) limits them to its length.
	 */
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			// The window is used only when both ends are valid; otherwise the manifest target
			// duration applies.
			long window = (startTime >= 0 && stopTime > startTime) ? stopTime-startTime : -1;
			for (SmoothStreamingFragment fragment : getManifestFragments(minCount, window))
				timeInfo.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
		}
		return timeInfo;
	}

	public RTPPacketFragmentList getFragmentBytes(long time, boolean infoOnly)
	{
		return getFragmentBytes(time, infoOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at the given time (100 ns units), or within the
	 * tolerance (milliseconds) of it; for an info request only its header. Null if there is none.
	 */
	public RTPPacketFragmentList getFragmentBytes(long time, boolean infoOnly, int toleranceMs)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			// An exact start time is tried first; the tolerance is only searched on a miss.
			fragment = fragments.get(time);
			if (fragment == null && toleranceMs > 0)
			{
				long tolerance = toleranceMs*TIMESCALE_MS;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(time);
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(time);
				// Long.MAX_VALUE stands for a missing neighbour, so it can never fall within the
				// tolerance.
				long floorDiff = (floor == null) ? Long.MAX_VALUE : time - floor.getKey();
				long ceilingDiff = (ceiling == null) ? Long.MAX_VALUE : ceiling.getKey() - time;
				// On a tie the earlier fragment wins. For example, with starts at 0 and
				// 20,000,000, a request for 10,000,000 at 1000 ms tolerance returns the one at 0.
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}

		if (fragment == null)
			return null;

		// This is the fragment's own list, read outside the lock. An info request on an empty list
		// gets that same empty list back.
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		if (infoOnly && !fragmentList.getFragments().isEmpty())
		{
			RTPPacketFragmentList headerList = new RTPPacketFragmentList();
			headerList.addPacketFragment(fragmentList.getFragments().get(0));
			return headerList;
		}
		return fragmentList;
	}
}
