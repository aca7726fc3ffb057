package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A Smooth Streaming fragment being gathered: its id, start time and duration (100 ns units), its
 * samples and their size, the media info it goes out with and its PlayReady sample data.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * Stays -1 until a start time is set.
	 */
	public long startTime = -1;
	public long duration = 0;
	/**
	 * Callers keep this up to date; it is not computed from frames.
	 */
	public int size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;

	public SmoothStreamingPendingFragment()
	{
	}
}
