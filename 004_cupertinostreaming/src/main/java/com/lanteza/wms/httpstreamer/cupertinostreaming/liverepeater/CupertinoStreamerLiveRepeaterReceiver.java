/*
 * Receives repeated live-stream traffic and replays it into a local packetizer. Audio and data
 * bytes are only counted against the inherited audioLevel and dataLevel. Video bytes are collected
 * in videoBuffer until bufferSize bytes have arrived. The full buffer is deserialized into a
 * CupertinoRepeaterHolder and dispatched by repeater type to the LiveStreamPacketizerCupertino for
 * streamName and packetizerId. The first video call after construction, resetTimecodes or close
 * rebuilds that packetizer as a repeater edge, because needsSetup is set again by
 * internalResetStream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	private boolean needsSetup = true;

	
	/**
	 * Fields are filled by init, which must run before any data or context call.
	 */
	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream thisStream)
	{
		super.init(thisStream);

		// If the parsed id contains the marker string, it is decoded as an encoded URL; a null
		// decode leaves the full stream name in place, otherwise the parsed id is used.
		stream = thisStream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = stream.getName();
		String streamId = MediaCasterItem.parseIdString(streamName).getName();
		if (streamId.indexOf(FileChunk.split(62-57,"")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamId);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = streamId;
		packetizerId = stream.getLiveStreamPacketizer();
	}
	
	/**
	 * The application name, instance name and stream name are joined with empty separators, so
	 * they appear back to back.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+"" +appInstance.getName()+"" +streamName;
	}

	
	/**
	 * Clearing videoBuffer and setting needsSetup makes the next addVideoData start a fresh
	 * message and recreate the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("",1213/216) + getContextStr() + "" +packetizerId);

		videoBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		needsSetup = true;
	}
	
	/**
	 * The packetizer is removed under the current streamName and packetizerId before the state is
	 * cleared.
	 */
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("",53*5) + getContextStr() + "" +streamName + "" +packetizerId);
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}
		
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Done under the map's packetizer lock so no other thread sees the gap between removing the
	 * old packetizer and fetching a new one marked as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("",80+86) + getContextStr() + "" +streamName + "" +packetizerId);
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			streams.getLiveStreamPacketizer(streamName, packetizerId, true).setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to fill a buffer of bufferSize; for example, bufferSize 1000 with
	 * audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int bufferSize) 
	{
		return bufferSize - super.audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - super.dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - super.videoLevel;
	}

	/**
	 * Audio bytes are not stored, only counted; the level wraps to 0 once it reaches bufferSize.
	 * For example, a level of 60 plus 40 with bufferSize 100 reaches 100 and resets to 0.
	 */
	public void addAudioData(byte[] dataBuf, int offset, int len, int bufferSize, long timecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= bufferSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] dataBuf, int offset, int len, int bufferSize, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= bufferSize)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only when no message is in progress, so a buffer is sized by the bufferSize of the
	 * first chunk of each message.
	 */
	private final void allocateVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}
	}

    public void addVideoData(byte[] dataBuf, int offset, int len, int bufferSize, long timecode) 
    {
		if (needsSetup)
		{
			resetPacketizer();
			
			needsSetup = false;
		}

		allocateVideoBuffer(bufferSize);

		try
		{
			// Appends at the current fill level; the level advances by len below even if this copy
			// throws.
			System.arraycopy(dataBuf, offset, videoBuffer, super.videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(46+55,"")+getContextStr()+"" +packetizerId+FileChunk.split(666/105,"")+e.toString());
		}
		
		super.videoLevel += len;
		
		int repeaterType = -1;
		
		try
		{
			// A message is handled only once the buffer is full; the whole buffer is deserialized
			// from offset 0.
			if ((super.videoLevel >= bufferSize) && (videoBuffer != null))
			{
				MediaStreamMap streams = stream.getStreams();
				
				ILiveStreamPacketizer liveStreamPacketizerFnd = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (liveStreamPacketizerFnd != null && (liveStreamPacketizerFnd instanceof LiveStreamPacketizerCupertino))
				{
					LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizerFnd;
					// Marks the packetizer as active at the current time on every complete
					// message.
					liveStreamPacketizer.touch(System.currentTimeMillis());
					
					
					CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						
						// Types 1 to 3 start, end and add to a video chunk and types 11 to 13 do
						// the same for audio, with the chunk counters reset on end and raised on
						// each add. Type 4 resets the packetizer stream. Types 5 and 6 set codec
						// info. Type 100 rebuilds the packetizer when its message matches.
						switch (repeaterType)
						{
							case 1:
								liveStreamPacketizer.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 2:
								videoChunkCount = 0;
								liveStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 3:
								videoChunkCount++;
								liveStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 4:
								liveStreamPacketizer.resetStream();
								break;
							case 5:
								liveStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6:
								liveStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 11:
								liveStreamPacketizer.startChunkAudioTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 12:
								audioChunkCount = 0;
								liveStreamPacketizer.endChunkAudioTS(repeaterHolder.getTimecode());
								break;
							case 13:
								audioChunkCount++;
								liveStreamPacketizer.addToChunkAudioTS(repeaterHolder.getHolder());
								break;
							case 100: 
								if (repeaterHolder.getRepeaterMessage().equals(FileChunk.split(25+24, "")))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										ILiveStreamPacketizer liveStreamPacketizerCreated = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
	
										liveStreamPacketizerCreated.setRepeaterEdge(true);
	
										LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizerCreated;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",10+74)+repeaterType+""+getContextStr()+""+packetizerId+"");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// repeaterType is still -1 here if the failure came before a holder was deserialized.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(124+77,"")+repeaterType+"" +getContextStr()+""+packetizerId+FileChunk.split(77+112,"")+e.toString());
		}
		
		// Runs even after a failed dispatch, so a bad message is dropped and the next chunk starts
		// a new buffer.
		if (super.videoLevel >= bufferSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}
