/*
 * Receives chunked repeater messages on a live stream and replays them into the stream's live
 * packetizer. Video chunks are copied into a buffer sized by the type argument until that many
 * bytes have arrived. The full buffer is then deserialized into a SmoothStreamingRepeaterHolder,
 * and its repeater type and track type pick the packetizer call. Audio and data chunks are only
 * counted. The first video chunk after init or a reset replaces the packetizer and marks it as a
 * repeater edge; close and resetTimecodes clear the buffer and rearm that step.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver {	
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[] m_videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int counter = 0;

	
	/**
	 * True until the first video chunk after init or internalResetStream; while true, addVideoData
	 * replaces the packetizer before buffering anything.
	 */
	private boolean firstVideoData = true;
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.mediaStream = stream;

		appInstance = stream.getStreams().getAppInstance();

		// stream name real or encoded
		streamName = mediaStream.getName();

		// strip off any authentication information
		String name = MediaCasterItem.parseIdString(streamName).getName();

		// Only a name holding the marker is decoded; if decoding returns null, streamName keeps
		// the raw value from getName(), including anything parseIdString stripped.
		if(name.indexOf(FileChunk.split(21 * 45, "")) >= 0)
		{
			// The URL encoded stream name is stored in the first level of the url so we need to get it
			// from the encoded name
			String tmpStream = LiveMediaStreamURL.decodeURLToStreamName(name);
			if(tmpStream != null)
			{
				streamName = tmpStream;
			}
		}
		else
		{
			streamName = name;
		}

		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Drops any partial video message and sets firstVideoData again, so the next video chunk
	 * rebuilds the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 45 - -44)+getContextStr()+""+packetizerName);
		m_videoBuffer = null;
		counter = 0;
		firstVideoData = true;
	}

	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(759 / 142, "")+getContextStr()+""+streamName+""+packetizerName);

		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
	
		internalResetStream();
	}
	
	/**
	 * Remove the outgoing stream packetizer from the packetizer/HashMap
	 * And set it to repeater edge. This way it can succesfully create a new one
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 55 * 39)+getContextStr()+""+streamName+""+packetizerName);
		// Holding the lock makes removal, re-fetch and setRepeaterEdge one step for any code
		// synchronizing on the same lock, so it never sees the map between removal and
		// replacement.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			// remove the edge feeder
			streams.removeLiveStreamPacketizer(streamName,packetizerName);
			
			// get a new edge feeder
			ILiveStreamPacketizer streamPacktizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			// tell next time it tries to unpack our messages that this is new stream here
			streamPacktizer.setRepeaterEdge(true);
		}
	}
	
	
	/**
	 * Bytes still needed to finish a message of size asize; for example asize 1000 after chunks of
	 * 300 and 200 gives 500.
	 */
	public int getAudioMissing(int asize)
	{
		return asize - super.audioLevel;
	}

	public int getDataMissing(int asize)
	{
		return asize - super.dataLevel;
	}

	public int getVideoMissing(int asize)
	{
		return asize - super.videoLevel;
	}

	/**
	 * The bytes are not stored and only audioLevel advances; with type 1000 and chunks of 400, 400
	 * and 200 the level goes 400, 800, then 1000, which resets it to 0.
	 */
	public void addAudioData(byte buffer[], int offset, int length, int type, long timecode)
	{
		super.audioLevel += length;
		
		
		if (super.audioLevel >= type)
		{
			super.audioLevel = 0;
		}
	}

	public void addDataData(byte buffer[], int offset, int length, int type, long timecode)
	{
		super.dataLevel += length;
		
		if (super.dataLevel >= type)
		{
			super.dataLevel = 0;
		}
	}
	
	/**
	 * Allocates only when no buffer is held, so a message's later chunks reuse the buffer made by
	 * its first chunk, sized by that chunk's type.
	 */
	private final void ensureVideoBuffer(int size)
	{
		if(m_videoBuffer == null)
		{
			m_videoBuffer = new byte[size];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int length, int type, long timecode)
	{		
		if(firstVideoData)
		{
			resetRepeaterEdge();
			firstVideoData = false;
		}

		ensureVideoBuffer(type);

		try
		{
			// A chunk that does not fit makes arraycopy throw; the exception is only logged and
			// videoLevel still advances by length.
			System.arraycopy(buffer, offset, m_videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(434 / 123, "")+getContextStr()+""+packetizerName+FileChunk.split(623 / 96, "")+e.toString());
		}

		videoLevel += length;
		
		int repeaterType = -1;
		
		try
		{
			
			// With type 5000 and chunks of 4096 and 904, the first chunk leaves videoLevel at
			// 4096, and the second reaches 5000 and triggers deserializing the whole buffer.
			if (super.videoLevel >= type && m_videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();

				ILiveStreamPacketizer streamPacktizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
				if(streamPacktizer != null && streamPacktizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = ((LiveStreamPacketizerSmoothStreaming)streamPacktizer);
					liveStreamPacketizer.touch(System.currentTimeMillis());
					
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(m_videoBuffer, 0, m_videoBuffer.length);
					if(repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();

						// This message rebuilds the packetizer as resetRepeaterEdge does and
						// reassigns liveStreamPacketizer; the else-if chain means no fragment call
						// follows.
						if(repeaterType == 100)
						{
							if(repeaterHolder.getRepeaterMessage().equals(Base64.insert("", 609 / 151)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									// remove the edge feeder
									streams.removeLiveStreamPacketizer(streamName,packetizerName);
									
									// get a new edge feeder
									streamPacktizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
									// tell next time it tries to unpack our messages that this is new stream here
									streamPacktizer.setRepeaterEdge(true);
									liveStreamPacketizer = ((LiveStreamPacketizerSmoothStreaming)streamPacktizer);
								}
							}
							
						}						
						else if(repeaterType == 6)
						{
							liveStreamPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
						else if(repeaterHolder.getType() == 9)
						{
							// Holder type 9 sends repeater types 1 to 5 to the video start, add,
							// header, end and clear calls; holder type 8 below does the same for
							// audio, and other values are logged.
							switch(repeaterType)
							{
								case 1:
									liveStreamPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
									break;
					
								case 2:
									liveStreamPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(),repeaterHolder.getMediaPacket());
									break;
					
								case 3:
									liveStreamPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
									break;
					
								case 4:
									liveStreamPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									break;
									
								case 5:
									liveStreamPacketizer.clearFragmentVideo();
									break;
									
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 126 + 91)+repeaterType+""+getContextStr()+""+packetizerName+"");
							}
						}
						else if(repeaterHolder.getType() == 8)
						{
							switch(repeaterType)
							{
								case 1:
									liveStreamPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
									break;
					
								case 2:
									liveStreamPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(),repeaterHolder.getMediaPacket());
									break;
					
								case 3:
									liveStreamPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
									break;
					
								case 4:
									liveStreamPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									break;
									
								case 5:
									liveStreamPacketizer.clearFragmentAudio();
									break;
									
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 58 - 56)+repeaterType+""+getContextStr()+""+packetizerName+"");
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged, not rethrown, so the reset below still runs; repeaterType
			// shows -1 when the failure came before a holder was read.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-25 - -19, "")+repeaterType+""+getContextStr()+""+packetizerName+Base64.insert("", 117 - 96)+e.toString());
		}

		// Clearing the level and the buffer after each complete message, failed or not, lets
		// ensureVideoBuffer size a new buffer for the next one.
		if (super.videoLevel >= type)
		{
			super.videoLevel = 0;
			m_videoBuffer = null;
		}
	}

}
