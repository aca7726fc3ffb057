/*
 * Feeds a live stream's packets and reset commands to its named packetizers using the same
 * queue-and-drain scheme on a thread pool. handlePacket and resetTimecodes append under lock and
 * submit a run only when none is scheduled. Each run drains up to maxCycleCount items in order.
 * Per packetizer name, a TranscoderInfo tracks codecs and pending config, resetting on a codec
 * change and prepending stored AAC or H.264 config packets. Items are delivered only while this
 * stream object is the one registered under its name; otherwise they are dequeued and dropped.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;

	/**
	 * Last packetizer instance per name. run updates this caller-supplied map when the stream map
	 * returns a different instance.
	 */
	private Map<String,ILiveStreamPacketizer> packetizers = null;
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();

	/**
	 * Guarded by lock and cleared only when a run ends, so at most one run processes the queue at
	 * a time.
	 */
	private boolean scheduled = false;

	private Object lock = new Object();
	/**
	 * Each run handles at most this many items. With 20, a backlog of 45 is drained by runs of 20,
	 * 20 and 5.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys; run only visits these names.
	 */
	private List<String> packetizerNames = new ArrayList<String>();

	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	class PacketHolder
	{
		AMFPacket packet = null;
		int kind = COMMAND_PACKET;

		public PacketHolder(int kind)
		{
			this.kind = kind;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}

	}

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	/**
	 * Queued in order with packets, so the reset lands exactly between the packets sent before and
	 * after it.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Resubmits the runner when items arrived after the last cycle checked the queue.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * The registered stream is looked up once per run, so a re-registration during a run takes
	 * effect at the next run.
	 */
	public void run()
	{
		boolean done = false;
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap streamMap = stream.getStreams();
		IMediaStream registeredStream = streamMap.getStream(streamName);
		
		while (true)
		{
			try
			{
				PacketHolder packetItem = null;
				
				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
					}
					else if (packetQueue.size() > 0)
						packetItem = packetQueue.remove(0);
					else
					{
						done = true;
					}
				}
				
				// only feed packetizers while this stream is the one registered under its name
				if (stream == registeredStream && packetItem != null)
				{
					for(String pktName:packetizerNames)
					{
						ILiveStreamPacketizer prevPacketizer = packetizers.get(pktName);
						// Looked up from the stream map for every item. A null result skips the
						// name for this item.
						ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(streamName, pktName, true);
						if(packetizer == null)
							continue;
						
						TranscoderInfo transcoderInfo = transcoderInfos.get(pktName);
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(pktName, transcoderInfo);
						}
						
						// A new instance is started on this stream with both config flags raised.
						// A known packetizer started on another stream object is reset instead.
						if (packetizer != prevPacketizer)
						{
							packetizer.startStream(stream);
							packetizers.put(pktName, packetizer);
							transcoderInfo.audioConfigPending = true;
							transcoderInfo.videoConfigPending = true;
						}
						else if (packetizer.getStartStream() != stream)
						{
							resetPacketizer(packetizer,transcoderInfo);
						}
						
						if (packetItem.kind == COMMAND_PACKET)
						{

							// The first non-empty packet of each type records its codec. A
							// different codec later, say audio 10 then 2, resets the packetizer
							// and its tracking state.
							boolean isNewConfig = false;
							int packetType = packetItem.packet.getType();

							// 8 = audio packet, 9 = video packet
							if (packetType == 8)
							{
								if (packetItem.packet.getSize() > 0)
								{
									int acodec = FLVUtils.getAudioCodec(packetItem.packet);
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = acodec;
									else if (transcoderInfo.audioCodec != acodec)
										isNewConfig = true;
								}
							}
							else if (packetType == 9)
							{
								if (packetItem.packet.getSize() > 0)
								{
									int vcodec = FLVUtils.getVideoCodec(packetItem.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = vcodec;
									else if (transcoderInfo.videoCodec != vcodec)
										isNewConfig = true;
								}
							}
							
							if (isNewConfig)
							{
								resetPacketizer(packetizer,transcoderInfo);
							}

							AMFPacket configPacket = null;
							// The first media packet of each type after a start or reset clears
							// its flag. An empty packet, or no stored config for an AAC or H.264
							// non-config packet, sets the flag again for a retry.
							if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
							{
								if (transcoderInfo.audioConfigPending && packetType == 8)
								{
									transcoderInfo.audioConfigPending = false;

									if (packetItem.packet.getSize() <= 0)
										transcoderInfo.audioConfigPending = true;
									else
									{
										int acodec = FLVUtils.getAudioCodec(packetItem.packet);
										// 10 = AAC
										if (acodec == 10 && !FLVUtils.isAudioCodecConfig(packetItem.packet))
										{
											configPacket = stream.getAudioCodecConfigPacket(packetItem.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.audioConfigPending = true;
										}
									}
								}
								else if (transcoderInfo.videoConfigPending && packetType == 9)
								{
									transcoderInfo.videoConfigPending = false;

									if (packetItem.packet.getSize() <= 0)
										transcoderInfo.videoConfigPending = true;
									else
									{
										int vcodec = FLVUtils.getVideoCodec(packetItem.packet);
										// 7 = H.264
										if (vcodec == 7 && !FLVUtils.isVideoCodecConfig(packetItem.packet))
										{
											configPacket = stream.getVideoCodecConfigPacket(packetItem.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.videoConfigPending = true;
										}
									}
								}
							}

							// Forwards a new packet built from the stored config data, stamped
							// with the current packet's timecode. Unlike the DVR runner, there is
							// no license check.
							if(configPacket != null)
							{
								AMFPacket sentPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								sentPacket.setAbsTimecode(packetItem.packet.getAbsTimecode());
								sentPacket.addData(configPacket.getData(), 0, configPacket.getSize());
								
								packetizer.handlePacket(stream, sentPacket);
							}

							// Every packet item is forwarded, including types other than 8 and 9.
							packetizer.handlePacket(stream, packetItem.packet);
						}
						else if (packetItem.kind == COMMAND_RESETSTREAM)
						{
							resetPacketizer(packetizer,transcoderInfo);
						}
					}
				}

				if (done)
				{
					synchronized (lock)
					{
						scheduled = false;
						scheduleIfPending();
					}
					
					return;
				}
			}
			catch (Exception ex)
			{
				// The error is logged and the loop continues with the next item. The failed item
				// has already been dequeued.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.insert("",-64 - -31)+ex.toString());
			}
		}

	}
	
	/**
	 * Resetting the tracking state first makes the next audio and video packets redo codec
	 * detection and config injection.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer,TranscoderInfo transcodeInfo)
	{
		transcodeInfo.reset();
		packetizer.resetStream(stream);
	}

}
