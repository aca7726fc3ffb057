/*
 * Live published stream that hands the buffering, timecode tracking and codec config storage of
 * incoming media to a LiveReceiver. init binds the receiver to this stream, applies two integer
 * properties as its latency and packet-rate limits (defaults 8000 and 200), tags it with the
 * stream id and makes it the metadata provider. Nearly every other method forwards to the
 * receiver; the add*Data methods pass the size and timecode fields inherited from MediaStream for
 * the current packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream, but it needs the init call before the delegating methods below are
	 * used.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	@Override
	public void init(MediaStreamMap streams, int uniqueStreamId, WMSProperties serverProps)
	{
		// The superclass runs first so getProperties() is available for reading the receiver
		// limits.
		super.init(streams, uniqueStreamId, serverProps);
		liveReceiver.init(this);
		// An absent property gives 8000, passed as the maximum live latency; the next property
		// gives 200 packets per second.
		int maxLatency = this.getProperties().getPropertyInt(FileChunk.split(53 - 62, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);
		int maxPacketsPerSecond = this.getProperties().getPropertyInt(Base64.insert("", 25 - 60), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		liveReceiver.setSrc(uniqueStreamId);
		
		// Metadata requests for this stream are answered by the receiver.
		this.setMetaDataProvider(liveReceiver);
	}
	
	/**
	 * No-op here; publish() and stopPublishing() below are also empty.
	 */
	public void startPublishing()
	{
	}
	public void stopPublishing()
	{
	}

	/**
	 * The receiver computes this from the inherited videoSize; the audio and data variants use
	 * their own size fields the same way.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * The inherited videoSize and videoTC describe the packet this chunk belongs to and are read
	 * at each call, so they must be set before chunks arrive.
	 */
	public void addVideoData(byte[] data, int size, int offset)
	{
		liveReceiver.addVideoData(data, size, offset, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int size, int offset)
	{
		liveReceiver.addDataData(data, size, offset, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int size, int offset)
	{
		liveReceiver.addAudioData(data, size, offset, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
	
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();

	}

	public void publish()
	{
	}
	
	@Override
	public void shutdown()
	{
		// The receiver stops before the superclass shuts the stream down; close() below uses the
		// same order.
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver statistics are updated only for publishing streams, not for play streams.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		// The RTP session's values are updated only when the stream has an RTP stream that has a
		// session.
		RTPStream rtpStream = getRTPStream();
		{
			if (rtpStream != null)
			{
				RTPSession rtpSession = rtpStream.getSession();
				if (rtpSession != null)
				{
					rtpSession.updateLoggingValues();
				}
			}
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Transcoder runners call this with a packet's absolute timecode and treat null as no config
	 * stored yet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timeCode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timeCode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timeCode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timeCode);
	}

	public void addAudioCodecConfigPacket(long timeCode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timeCode, packet);
	}

	public void addVideoCodecConfigPacket(long timeCode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timeCode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Both flags are passed unchanged; the receiver decides what waiting for a video key frame or
	 * audio packets requires.
	 */
	public boolean isPublishStreamReady(boolean waitForVideoKeyFrame, boolean waitForAudioPackets)
	{
		return liveReceiver.isPublishStreamReady(waitForVideoKeyFrame, waitForAudioPackets);
	}

}
