/*
 * Declares a writer that receives the packets of a stream in batches and holds options for extra
 * metadata, versioned files, waiting for a video key frame, and recording data packets or on
 * metadata.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	/**
	 * Each call passes audio, video and data packet lists with matching timecode lists, plus flags
	 * marking the first and last batch.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List params, boolean isStart, boolean isEnd);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isRecordOnMetaData();
	public void setRecordOnMetaData(boolean recordOnMetaData);
}
