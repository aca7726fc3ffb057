/*
 * Rebuilds a San Jose packetizer on a repeater edge from incoming video messages. Video pieces are
 * collected into a holder buffer until a full frame has arrived. The frame is then deserialized
 * into a repeater holder and dispatched by type: codec info, metadata, chunk start, frame data,
 * chunk end, stream reset, or a repeater message that can recreate the packetizer. Audio and data
 * are only counted. The first video data after init or a reset recreates the packetizer, and close
 * removes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
    private IMediaStream mediaStream = null;
    /**
     * One video frame being assembled; allocated on its first piece, dropped when the frame
     * completes or the stream resets.
     */
    private byte[] holderBuffer = null;
    private String streamName = null;
 	private String packetizerName = null;
 	private IApplicationInstance appInstance = null;
 	private int chunkCount = 0;
 	/**
 	 * Makes the packetizer be recreated once before the first frame after init or a reset.
 	 */
 	private boolean firstVideoData = true;
	
    public void init(IMediaStream inStream)
    {
    	super.init(inStream);
    	
    	mediaStream = inStream;
    	appInstance = inStream.getStreams().getAppInstance();
    	
    	streamName = mediaStream.getName();
    	// The id part is stripped; when the name contains the marker it is decoded as a URL, and
    	// if decoding gives null, streamName keeps the full unparsed name rather than pureName.
    	String pureName = MediaCasterItem.parseIdString(streamName).getName();
		if (pureName.indexOf(FileChunk.split(51 - -37, "")) >= 0)
		{
			String realName = LiveMediaStreamURL.decodeURLToStreamName(pureName);
			if (realName != null)
				streamName = realName;
		}
		else
			streamName = pureName;
		
    	packetizerName = mediaStream.getLiveStreamPacketizer();
    }
   
    public String getContextStr()
    {
    	return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName; 
    }
    
    /**
     * Discards any partial frame and arranges packetizer recreation on the next video data.
     */
    protected void internalResetStream()
    {
    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(40 - 6, "")+getContextStr() + "" + packetizerName);
    	
    	holderBuffer = null;
    	chunkCount = 0;
    	firstVideoData = true;
    }
    
    public void close()
    {
    	super.close();
    	
    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(32 - 3, "")+getContextStr() + "" + streamName + "" + packetizerName);

     	// Removes this stream's packetizer before clearing local state.
     	mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
     	
     	internalResetStream();
    }

    public void resetTimecodes()
    {
    	super.resetTimecodes();
    	
    	internalResetStream();
    }

    private final void recreatePacketizer()
    {
    	MediaStreamMap streams = mediaStream.getStreams();
    	
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -1 - -13)+getContextStr() + "" + streamName + "" + packetizerName);
		
		// Removal and recreation run under the map's packetizer lock, so code taking the same lock
		// sees them as one step.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
    }
    
    /**
     * The missing methods return how many bytes of the current message are still expected.
     */
    public int getAudioMissing(int audioSize)
    {
        return audioSize - audioLevel;
    }

    public int getDataMissing(int dataSize)
    {
        return dataSize - dataLevel;
    }

    public int getVideoMissing(int videoSize)
    {
        return videoSize - videoLevel;
    }

    public void addAudioData(byte[] buf, int offset, int len, int audioSize, long timecode)
    {
        // Audio is counted, not stored; the level wraps to 0 once a whole message has arrived.
        audioLevel += len;
        if (audioLevel >= audioSize)
        	audioLevel = 0;
    }

    public void addDataData(byte[] buf, int offset, int len, int dataSize, long timecode)
    {
        dataLevel += len;
        if (dataLevel >= dataSize)
        	dataLevel = 0;
    }

    private final void allocateHolderBuffer(int videoFrameSize)
    {
		// Allocated only at the start of a frame, which is also when the fill level restarts.
		if (holderBuffer == null)
		{
			holderBuffer = new byte[videoFrameSize];
			videoLevel = 0;
		}
    }
    
    public void addVideoData(byte[] buf, int offset, int len, int videoFrameSize, long timecode)
    {
    	if (firstVideoData)
    	{
    		recreatePacketizer();
    		firstVideoData = false;
    	}
    	
    	allocateHolderBuffer(videoFrameSize);
 		try
 		{
 			// A copy that would overflow is logged, but videoLevel still advances so frame
 			// boundaries stay aligned with the sender.
 			System.arraycopy(buf, offset, holderBuffer, videoLevel, len);
 		}
 		catch(Exception e)
 		{
 			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 20 - -41) + getContextStr() + "" + packetizerName+Base64.insert("", -43 - 38)+e.toString());
 		}
    	
    	videoLevel += len;

    	int repeaterType = -1;
    	
		try
		{
	       	// Frame 1000 arriving as 400, 400 and 200 gives levels 400, 800 and 1000; only then is
	       	// it deserialized.
	       	if (videoLevel >= videoFrameSize && holderBuffer != null)
	    	{
	       		MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer isp = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (isp != null && isp instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose) isp;
					// Marks the packetizer as active on every complete frame.
					lsp.touch(System.currentTimeMillis());
					
					SanJoseRepeaterHolder rh = SanJoseRepeaterHolder.deserialize(holderBuffer, 0, holderBuffer.length);
					if (rh != null)
					{	
						repeaterType = rh.getRepeaterType(); 
						switch(repeaterType)
						{
							case 5 : // video codec info
								lsp.setCodecInfoVideo(rh.getCodecInfoVideo());
								break;
							case 6 : // audio codec info
								lsp.setCodecInfoAudio(rh.getCodecInfoAudio());
								break;
							case 7 : // metadata
								chunkCount++;
								lsp.setMetaData(rh.getHolder());
								break;
							case 3 : // frame data
								chunkCount++;
								lsp.addToChunkTS(rh.getHolder());
								break;
							case 1 : // start of chunk
								lsp.startChunkTS(rh.getChunkId(),
		    					 true,
		    					 rh.getStreamMode(),
		    					 rh.getVideoCodec(),
		    					 rh.getAudioCodec(),
		    					 rh.getTimecode(),
		    					 rh.getEncUrl(),
		    					 rh.getEncRepeaterBytes());
								break;
							case 2 : // end of chunk
								chunkCount = 0;
								lsp.endChunkTS(rh.getTimecode());
								break;
							case 4 : // reset stream
								lsp.resetStream();
								break;
							case 100 : // repeater message
								// Only a matching message recreates the packetizer; the new lsp is
								// used just for the rest of this call.
								if (rh.getRepeaterMessage().equals(Base64.insert("", 62 + 48)))
								{
									//re-create packetizer here
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										
										isp = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										isp.setRepeaterEdge(true);
										lsp = (LiveStreamPacketizerSanJose) isp;
									}
								}
								break;
							default :
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 98 + 125)+repeaterType + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(11 * 51, "")+repeaterType + "" + getContextStr() + "" + packetizerName + Base64.insert("", 338 / 69)+e.toString());
		}
		
		// After a complete frame, even when dispatch failed or found no packetizer, the buffer and
		// level reset so the next piece starts a new frame.
		if (videoLevel >= videoFrameSize)
    	{
    		videoLevel = 0;
    		holderBuffer = null;
    	}
    }
}
