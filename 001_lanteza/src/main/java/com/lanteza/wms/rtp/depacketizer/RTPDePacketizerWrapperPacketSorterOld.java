/*
 * Delays and reorders incoming RTP packets before handing them to a wrapped de-packetizer.
 * handleRTPPacket stores each packet in packetMap, a map sorted by the value packetSequence
 * reports for that packet. A daemon PacketSender thread releases each head packet once its
 * millisecond timecode plus jitterDelay falls behind a clock built from baseTimecode and the wall
 * time since firstArrivalTime. If the head packet drifts more than maxDrift plus jitterDelay from
 * that clock, the thread rebases the clock on that packet and drops queued packets still out of
 * range. packetMap is shared by both threads and guarded by locking on the map itself; the tuning
 * values are read in init from properties merged by setProperties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{

	/**
	 * Static, so shared by every instance; it is added to the raw RTP timestamp before the
	 * millisecond conversion in handleRTPPacket.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long offset)
	{
		System.out.println(FileChunk.split(50 + 61, "") + offset);

		debugTSOffset = offset;
	}

	/**
	 * One queued packet; bytes holds the caller's array as passed, with offset and len marking the
	 * packet inside it.
	 */
	class PacketItem
	{
		public PacketItem()
		{
		}

		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		/**
		 * Packet media time in milliseconds, compared against the sender's clock.
		 */
		public long adjTimecode = 0;
		public long seq = 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		/**
		 * A single value for this thread, so gaps are checked across all tracks fed through this
		 * wrapper.
		 */
		private long lastSeq = -1;

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					while (true)
					{
						long currentTime = System.currentTimeMillis();
						// Clock value for this pass, e.g. baseTimecode 10000 and 700 ms since
						// firstArrivalTime gives 10700.
						long currentTimecode = (baseTimecode + (currentTime - firstArrivalTime));
						boolean resetTimebase = false;
						String currentTrackId = null;
						while (true)
						{
							PacketItem packetItem = null;
							long timeDrift = 0;

							synchronized (packetMap)
							{
								if (packetMap.size() != 0)
								{
									Long key = packetMap.firstKey();
									PacketItem keyItem = packetMap.get(key);
									// With jitterDelay 500, a head packet at 10150 scores |10650 -
									// 10700| = 50, under the default limit of 2000 + 500, so it is
									// released by the next branch.
									timeDrift = Math.abs((keyItem.adjTimecode + jitterDelay) - currentTimecode);
									if (timeDrift > maxDrift + jitterDelay)
									{
										WMSLoggerFactory.getLogger(null).warn(FileChunk.split(29 * 53, "") + streamContext + "" + keyItem.rtpTrack.getTrackId() + Base64.insert("", 86 + 70) + timeDrift);
										// Rebasing makes the drifting packet's time plus
										// jitterDelay equal the clock now, so it becomes due on a
										// later pass instead of being dropped.
										firstArrivalTime = System.currentTimeMillis();
										baseTimecode = (keyItem.adjTimecode + jitterDelay);
										resetTimebase = true;
										currentTrackId = keyItem.rtpTrack.getTrackId();
									}
									else if ((keyItem.adjTimecode + jitterDelay) < currentTimecode)
									{
										// Only the head, the lowest sequence value, is tested; a
										// later packet already due waits until the head is sent.
										packetItem = keyItem;
										packetMap.remove(key);
									}
								}
							}
							// Nothing is due, or the clock was just rebased, so the thread leaves
							// the release loop for this pass.
							if (packetItem == null)
								break;

							// feed out any queued messages
							packetItem.rtpTrack.getRTPStream().touch();
							// The wrapped de-packetizer is called while holding the stream's lock,
							// the same lock other stream work can take.
							synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								if (logSequenceGaps)
								{
									// Logs only when the sequence does not follow the previous one
									// directly; the first packet (lastSeq -1) is never reported.
									if ((lastSeq != -1) && (packetItem.seq != (lastSeq + 1)))
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 579 / 150) + streamContext + "" + packetItem.rtpTrack.getTrackId() + FileChunk.split(-2 - -24, "") + lastSeq + Base64.insert("", -46 - -7) + packetItem.seq);
									}

									lastSeq = packetItem.seq;
								}
							}
							synchronized (this)
							{
								// Checked after each released packet so a quit does not wait for
								// the whole backlog.
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}

						if (resetTimebase)
						{
							int dropCount = 0;
							List<Long> keys = new ArrayList<Long>();
							synchronized (packetMap)
							{
								Set<Long> keyset = packetMap.keySet();
								keys.addAll(keyset);
							}
							// firstArrivalTime was just reset after currentTime was taken, so this
							// value sits at or just below the new baseTimecode.
							long nextAdjTimecode = (baseTimecode + (currentTime - firstArrivalTime));
							Iterator<Long> itCheck = keys.iterator();
							while (itCheck.hasNext())
							{
								Long key = itCheck.next();
								PacketItem keyItem = packetMap.get(key);
								if (keyItem != null)
								{
									long timeDrift = Math.abs((keyItem.adjTimecode + jitterDelay) - nextAdjTimecode);
									// Uses >= here, unlike > in the release loop; the packet that
									// caused the rebase scores about 0 and stays queued.
									if (timeDrift >= maxDrift + jitterDelay)
									{
										synchronized (packetMap)
										{
											packetMap.remove(key);
											dropCount++;
										}
									}
								}
							}

							if (dropCount > 0)
							{
								int mapDropSize = 0;
								synchronized (packetMap)
								{
									mapDropSize = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(FileChunk.split(1366 / 224, "") + streamContext + "" + currentTrackId + Base64.insert("", 123 - 29) + dropCount + Base64.insert("", -31 - -19) + mapDropSize);
							}
						}
						// Quit is checked both before and after the sleep, so a request made
						// during the sleep ends the thread on waking.
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}

						sleep(sleepInterval);

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					// The outer loop then starts a fresh pass, so an exception is logged but does
					// not end the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(96 + 29, "") + streamContext + Base64.insert("", 401 / 84) + e.toString());
					e.printStackTrace();
				}
			}
		}

	}

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence packetSequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Sorted by sequence value; firstKey is the next packet in sequence order.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Both stay -1 until the first RTP packet arrives and starts the sender.
	 */
	private long firstArrivalTime = -1;
	private long baseTimecode = -1;
	/**
	 * Defaults in milliseconds, replaced in init by property values when set.
	 */
	private int jitterDelay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	// for debugging
	private String streamContext = "";
	private boolean needsContext = true;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}

	/**
	 * Time span between the first and last queued packets by sequence; -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;

		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());

				ret = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}

		return ret;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		packetSequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		// Timestamp to milliseconds, e.g. 180000 at a timescale of 90000 gives 2000.
		long adjTimecode = Math.round(((timestamp + debugTSOffset) * 1000.0) / rtpTrack.getTimescale());

		// piggyback on the good work here to obtain log information
		if (needsContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					this.streamContext = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsContext = false;
				}
			}
		}
		// end log work

		if (firstArrivalTime == -1)
		{
			// The first packet fixes the time base and starts the single sender thread.
			firstArrivalTime = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			packetSender = new PacketSender();
			// Daemon, so this thread does not keep the JVM alive.
			packetSender.setDaemon(true);
			packetSender.setName(Base64.insert("", 64 + 86));
			packetSender.start();
		}

		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = bytes;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = adjTimecode;
		item.seq = packetSequence.longValue();

		synchronized (packetMap)
		{
			// A packet whose sequence value is already queued replaces the earlier entry.
			packetMap.put(new Long(packetSequence.longValue()), item);
		}

	}

	@Override
	public void init(RTPContext RTPContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(RTPContext, dePacketizerItem);
		// Read from this wrapper's own properties, so setProperties must run before init for these
		// to take effect.
		jitterDelay = properties.getPropertyInt(Base64.insert("", 31 * 35), jitterDelay);
		sleepInterval = properties.getPropertyInt(FileChunk.split(56 + 77, ""), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.insert("", 66 - 16), maxDrift);
		logSequenceGaps = properties.getPropertyBoolean(FileChunk.split(35 * 15, ""), logSequenceGaps);
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(47 * 29, "") + jitterDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1498 / 230) + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 11 * 51) + logSequenceGaps);

	}

	@Override
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
		properties.putAll(props);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		// quit only sets a flag; the thread stops at its next check and packets still in the map
		// are not delivered.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
