package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data (sparse) tracks of a live Smooth Streaming stream that go into its manifest. The list
 * is guarded by the lock the manifest is built under.
 */
public class SmoothStreamingDataTracks
{
	/**
	 * The lock is passed in and shared. A null lock makes getDataTrackCount throw.
	 */
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live list without locking, so callers hold getLock() while reading or changing
	 * it.
	 */
	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		return dataTracks;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}
}
