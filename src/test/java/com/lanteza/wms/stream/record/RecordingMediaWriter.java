/*
 * Test double for a media writer: each instance adds itself to a shared static list when
 * constructed, stores the parent stream and writer item it is given, and records the video packet
 * list of each write call, while its other settings are ignored or return fixed values.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test media writer: keeps what the record writer hands it.
 */
public class RecordingMediaWriter implements IMediaWriter
{
	/**
	 * Shared by every instance and every test, so it must be cleared before each test for counts
	 * such as a single created writer to hold.
	 */
	public static List<RecordingMediaWriter> created = new ArrayList<RecordingMediaWriter>();

	public IMediaStream parent = null;
	public MediaWriterItem item = null;
	public List<List> writes = new ArrayList<List>();

	public RecordingMediaWriter()
	{
		// Registering here lets a test find writers built by reflection from the class name alone.
		created.add(this);
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		item = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}

	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List params, boolean isStart, boolean isEnd)
	{
		// Only the video list is kept, one entry per call; audio, data and timecodes are dropped.
		writes.add(videoPackets);
	}

	public Map getExtraMetadata()
	{
		return null;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
	}

	public boolean isVersionFile()
	{
		return false;
	}

	public void setVersionFile(boolean versionFile)
	{
	}

	public void putMetaData(String key, AMFData value)
	{
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return false;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
	}

	public long getDuration()
	{
		return 0;
	}

	public boolean isRecordData()
	{
		return false;
	}

	public void setRecordData(boolean recordData)
	{
	}

	public boolean isRecordOnMetaData()
	{
		return false;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
	}
}
