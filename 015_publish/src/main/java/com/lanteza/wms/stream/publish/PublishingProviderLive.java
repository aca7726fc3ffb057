/*
 * Relays packets from a live stream that already exists in the application instance to a
 * publisher, with timecodes rebased so the first packet sent is time zero plus timeOffset. The
 * constructor records the newest packet's sequence and timecode as the starting point. Each call
 * to play() sends the buffered packets whose sequence numbers come after lastSeq. On the first
 * call it can instead rewind to a recent video key frame and then hold back the newest packets by
 * the same span. sendPacket emits metadata once, and emits codec config before the first video
 * packet and before the first audio packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after lastTimecode has been subtracted.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handed to the publisher, or -1 until one is known. play()
	 * uses it to find which buffered packets are new.
	 */
	private long lastSeq = -1;
	/**
	 * Base absolute timecode that sendPacket subtracts. Packets earlier than it are dropped.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, play() skips video packets until a key frame arrives. Audio and data packets
	 * still pass.
	 */
	private boolean waitForKeyFrame = true;
	
	private boolean debugEnabled = false;
	
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	
	/**
	 * Wall-clock playing limit in milliseconds, measured from the first play() call. Zero or less
	 * means no limit.
	 */
	private long duration = 0;
	private boolean keepPlaying = true;
	private long playStartTime = -1;
	
	private boolean metadataPending = true;
	
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Upper bound, in milliseconds of summed video frame gaps, on how far back the first play()
	 * looks for a key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span from the rewound key frame to the newest video packet. Later calls hold back roughly
	 * this much of the buffer's tail.
	 */
	private long previousKeyFrameOffset = 0;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		// If the stream is missing or has no packets, the constructor returns early. lastSeq and
		// lastTimecode then stay -1, and debugEnabled stays false.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
		{
			return;
		}
		
		List<AMFPacket> previousPackets = stream.getPlayPackets();
		if (previousPackets.size() == 0)
			return;
		
		AMFPacket amfp = previousPackets.get(previousPackets.size()-1);
		lastSeq = amfp.getSeq();
		lastTimecode = amfp.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
		
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long curtime = System.currentTimeMillis();
		
		// Set only on the first call, so the duration check measures time from when playing began.
		if (playStartTime < 0)
			playStartTime = curtime;
		
		if (duration > 0 && (curtime - playStartTime) >= duration)
			keepPlaying = false;
		else
		{
			IMediaStream stream = streams.getStream(this.streamName);
			if (stream != null)
			{
				List<AMFPacket> playPackets = stream.getPlayPackets();
				if (playPackets.size() > 0)
				{
					if (realTimeStartTime < 0)
						realTimeStartTime = curtime;
					
					if (firstPlay)
					{
						AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
						AMFPacket lastKeyFrame = stream.getLastKeyFrame();
						// Walk back over video packets (type 9) only, summing gaps between them. A
						// negative gap counts as 0, and a gap above 1500 ms counts as 33. The
						// first key frame found before the sum reaches startOnPreviousBufferTime
						// becomes the start.
						if (startOnPreviousKeyFrame)
						{
							long bufferTm = 0;
							long lastTimecode=-1;
							for (int i=playPackets.size()-1; i>=0; i--)
							{
								AMFPacket packet = playPackets.get(i);
								if (packet == null || packet.getType() != 9)
									continue;
								
								long packetTimecode = packet.getAbsTimecode();
								if (lastTimecode >= 0)
								{
									long timeDelta = lastTimecode - packetTimecode;
									if (timeDelta < 0)
										timeDelta = 0;
									if (timeDelta > 1500)
										timeDelta = 33;
									bufferTm += timeDelta;
									if (bufferTm >= startOnPreviousBufferTime)
										break;
								}
								lastTimecode = packetTimecode;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									lastPacket = packet;
									lastKeyFrame = null;
									
									long absTime = packet.getAbsTimecode();
									long lastFrameTime = absTime;
									long endTime = absTime;
									// Measure from the key frame forward to the newest video
									// packet using the same clamping. Example: frames at 5000,
									// 5033, 5066 and 9000 give 33 + 33 + 33 = 99.
									for (int j=i+1;j<playPackets.size();j++)
									{
										AMFPacket p2 = playPackets.get(j);
										if (p2 == null || p2.getType() != 9)
											continue;
										
										long p2Time = p2.getAbsTimecode();
										long delta = p2Time - lastFrameTime;
										if (delta < 0)
											delta = 0;
										
										if (delta > 1500)
										{
											delta = 33;
										}
										
										endTime += delta;
										lastFrameTime = p2Time;
									}
									previousKeyFrameOffset = endTime - absTime;
									break;
								}
							}
						}

						// lastSeq is set one below the start packet so that the send loop below
						// includes that packet, and its timecode becomes relative zero.
						if (lastPacket != null)
						{
							lastSeq = lastPacket.getSeq() - 1;
							lastTimecode = lastPacket.getAbsTimecode();
						}

						// Only reached without a rewind, because a rewind nulls lastKeyFrame. An
						// empty audio packet, then the stream's last key frame, go out at relative
						// time zero.
						if (lastKeyFrame != null)
						{
							sendPacket(stream, publisher, null, lastTimecode);
							sendPacket(stream, publisher, lastKeyFrame, lastTimecode);
						}

						firstPlay = false;
					}

					AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
					if (lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.split(208 / 36, "")+playPackets.size()+""+lastPacket.getSeq() + "" + lastSeq);
						// Counts back from the end by the sequence gap, which assumes consecutive
						// sequence numbers. Example: 100 packets, newest seq 500, lastSeq 495
						// gives index 95. A negative index means unsent packets already left the
						// buffer, so play restarts from index 0 at a key frame.
						int playIndex = (int)(playPackets.size() - (lastPacket.getSeq() - lastSeq));
						if (playIndex < 0)
						{
							waitForKeyFrame = true;
							playIndex = 0;
						}
						
						int endIndex = playPackets.size();
						// Walk back from the newest video packet, summing clamped gaps. endIndex
						// moves down to just after each video packet whose summed span is still
						// under previousKeyFrameOffset - 1. Packets in that tail wait for a later
						// call, keeping the delay the rewind introduced.
						if (previousKeyFrameOffset > 0)
						{
							long bufferTm = 0;
							long lastTimecode=-1;
							for (int i=playPackets.size()-1; i>=0; i--)
							{
								AMFPacket packet = playPackets.get(i);
								if (packet == null || packet.getType() != 9)
									continue;
								
								long packetTimecode = packet.getAbsTimecode();
								if (lastTimecode >= 0)
								{
									long timeDelta = lastTimecode - packetTimecode;
									if (timeDelta < 0)
										timeDelta = 0;
									if (timeDelta > 1500)
										timeDelta = 33;
									bufferTm += timeDelta;
									if (bufferTm >= (previousKeyFrameOffset-1))
										break;
									
									endIndex = i + 1;
								}
								lastTimecode = packetTimecode;
							}
						}

						// Skipped non-key video frames do not advance lastSeq. Each sent packet
						// does, so the next call resumes after it.
						for (int i = playIndex; i < endIndex; i++)
						{
							AMFPacket curPacket = playPackets.get(i);
							if (waitForKeyFrame && curPacket.getType() == 9)
							{
								if (!FLVUtils.isVideoKeyFrame(curPacket))
									continue;
								else
									waitForKeyFrame = false;
							}
							sendPacket(stream, publisher, curPacket, -1);
							lastSeq = curPacket.getSeq();
						}
					}
				}
			}
		}
		return keepPlaying;
	}

	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long packetTimecode)
	{
		// A packetTimecode of -1 means use the packet's own timecode. Anything earlier than
		// lastTimecode is dropped before metadata or config is sent.
		long relativeTimecode = (packetTimecode < 0 ? packet.getAbsTimecode() : packetTimecode) - lastTimecode;
		if (relativeTimecode < 0)
			return;
		
        long timecode = relativeTimecode+timeOffset;

        // Runs only once. When enabled, the stream's metadata provider supplies start packets, and
        // their payloads go out as data at the same timecode.
        if (metadataPending)
        {
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider smdp = stream.getMetaDataProvider();
					if (smdp != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						smdp.onStreamStart(packets, packetTimecode);
						for(AMFPacket p : packets)
						{
					        if (p != null &&  p.getSize() > 0)
					        {
								byte[] data = p.getData();
								if (data == null)
									continue;

								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.split(194 / 48, "")+timecode);
					
								publisher.addDataData(data, data.length, timecode);
					        }
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.insert("", 1641 / 236)+e.toString());
					e.printStackTrace();
				}
			}
        	metadataPending = false;
        }
		

		// A null packet produces an empty audio packet, which marks the starting timecode.
		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.split(620 / 96, "")+ timecode+FileChunk.split(22 + 111, ""));
			
			publisher.addAudioData(new byte[0], 0, timecode);
		}
        else if (packet.getType() == 9)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 29 + 102)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode+""+packet.getSeq());
			// The codec config is looked up for this packet's timecode and sent once, just ahead
			// of the first video packet.
			if (videoConfigPending)
			{
				AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if (configPacket != null)
					publisher.addVideoData(configPacket.getData(), configPacket.getSize(), timecode);
				videoConfigPending = false;
			}
			publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
		}
		else if (packet.getType() == 8)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", -48 - 50)+timecode+""+packet.getSeq());
			if (audioConfigPending)
			{
				AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if (configPacket != null)
					publisher.addAudioData(configPacket.getData(), configPacket.getSize(), timecode);
				audioConfigPending = false;
			}
			publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
		}
		else if (packet.getType() == 15 || packet.getType() == 18)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.split(476 / 70, "")+timecode+""+packet.getSeq());
			publisher.addDataData(packet.getData(), packet.getSize(), timecode);
		}

	}
	
	/**
	 * Seeking is not supported on a live relay, so both overloads report false.
	 */
	@Override
	public boolean seek(long timecode)
	{
		return false;
	}

	@Override
	public boolean seek(long timecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}


}
