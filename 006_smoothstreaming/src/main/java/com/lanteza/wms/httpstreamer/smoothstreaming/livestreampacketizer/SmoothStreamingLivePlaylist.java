/*
 * Keeps a live playlist's renditions in insertion order, keyed by bitrate string, together with
 * audio and entry settings. Each change to the rendition map goes through a synchronized method
 * that ends with reindex, so every entry's index matches its position in iteration order. The
 * audio and entry-bitrate properties are plain fields outside those synchronized methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming playlist (from a media list): its video renditions by bitrate, in the
 * order listed, and its audio stream.
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public SmoothStreamingLivePlaylist()
	{
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Removing first moves a replaced bitrate to the end, because LinkedHashMap.put on an
		// existing key keeps its old place. With 300, 600, 900, putting 300 gives 600, 900, 300,
		// indexed 0, 1, 2.
		entries.remove(bitrate);
		entries.put(bitrate, entry);
		reindex();
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * The entry at a position of the playlist (the first is 0), or null.
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies all values to reach one position, so each call costs time in proportion to the
		// playlist's size.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * The live streams of the playlist: the renditions' and the audio stream.
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// A stream shared by several renditions is listed once, and entries without a stream
			// name are skipped; the audio stream comes last.
			if (entry.getStreamName() != null && !streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Lists the entries under new bitrates (old bitrate to new); the order stays.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			String bitrate = bitrateMap.get(entry.getKey());
			if (bitrate == null)
				bitrate = entry.getKey();
			entry.getValue().setBitrate(bitrate);
			// Two old bitrates mapped to one new bitrate collapse into one entry: the later entry
			// replaces the earlier but keeps the earlier's position, so the playlist shrinks by
			// one.
			remapped.put(bitrate, entry.getValue());
		}
		entries = remapped;
		reindex();
	}

	private final void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
