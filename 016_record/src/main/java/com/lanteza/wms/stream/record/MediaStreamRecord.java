/*
 * Records a published stream by passing each incoming audio, video and data packet to a
 * RecordReceiver, together with the size and timecode fields inherited from MediaStream. init must
 * run before packets arrive. It reads two boolean properties, each defaulting to false, into the
 * receiver and then calls the receiver's own init. Length, size and logging use either the
 * inherited playback values or the receiver's values, depending on isPlay().
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Built once in the constructor and never replaced, so every delegating method reaches the
	 * same receiver.
	 */
	private RecordReceiver receiver = null;
	
	
	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}
	
	
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties properties)
	{
		// The parent init runs first because getProperties() below reads what it stores.
		super.init(mediaStreamMap, streamId, properties);

		boolean ver2 = getProperties().getPropertyBoolean(FileChunk.split(25 * 31, ""), false);
		boolean waitForKey = getProperties().getPropertyBoolean(FileChunk.split(909 / 183, ""), false);
		
		receiver.setVersionFile(ver2);
		receiver.setWaitForVideoKeyFrame(waitForKey);
		receiver.init();
	}
		
	public void resetRecord()
	{
		receiver.resetRecord();
	}
		
	public void addVideoData(byte[] vData, int ts, int dts)
	{
		// The inherited size and timecode state goes along with every packet, so the receiver
		// works from the parent's current values.
		receiver.addVideoData(vData, ts, dts, super.videoSize, super.videoTC);
	}		
	
	public void addDataData(byte[] data, int ts, int dts)
	{
		receiver.addDataData(data, ts, dts, super.dataSize, super.dataTC);
	}	
	
	public void addAudioData(byte[] audio, int ts, int dts)
	{
		receiver.addAudioData(audio, ts, dts, super.audioSize, super.audioTC);
	}	

	public int getAudioMissing()
	{
		// The receiver computes the missing count against the inherited audioSize, and the video
		// and data versions do the same with their own sizes.
		return receiver.getAudioMissing(super.audioSize);
	}

	public int getVideoMissing()
	{
		return receiver.getVideoMissing(super.videoSize);
	}
	
	public int getDataMissing()
	{
		return receiver.getDataMissing(super.dataSize);
	}
		
	public void trim()
	{

	}

	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{

	}

	public void publish()
	{
		receiver.publish();
		// This calls super.reset() explicitly because this class overrides reset() with an empty
		// body, so calling reset() here would clear nothing.
		super.reset();
	}
	
	public void reset()
	{

	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			receiver.updateLoggingValues();
	}	
	
	public double length()
	{	
		double vlen = 0;
		// A playing stream reports the parent's length and a recording stream reports the
		// receiver's; size() makes the same choice.
		if (isPlay())
			vlen = super.length();
		else
			vlen = receiver.length();
		
		return vlen;
	}	

	public long size()
	{
		long vlen = 0;

		if (isPlay())
			vlen = super.size();
		else
			vlen = receiver.size();
		
		return vlen;
	}	
	
	public void startPublishing()
	{
		receiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean ver2)
	{
		receiver.setVersionFile(ver2);
	}
	
	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}
}
