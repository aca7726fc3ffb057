/*
 * Reorders incoming RTP packets by sequence number before they reach a wrapped depacketizer. The
 * network thread records each packet under a shared lock in two views, arrival order and sequence
 * order, and drops duplicates and packets already written off as lost. A daemon PacketSender
 * thread polls that buffer and, once the oldest arrival has waited bufferDelayMs, hands packets on
 * in sequence order from the next expected number. It records skipped numbers as lost for
 * lostPacketTimeoutMs, so stragglers that arrive later are discarded. Callers set the
 * depacketizer, then properties, then call init, because each step reads the result of the one
 * before.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * How long the oldest buffered packet waits before release; it also sets the default
	 * lost-packet timeout.
	 */
	private int bufferDelayMs = 500;
	private int sleepIntervalMs = 10;
	private int lostPacketTimeoutMs = -1;
	/**
	 * Caps how many lost entries one gap records; a gap adds at most maxLostPackets + 1 entries.
	 */
	private int maxLostPackets = 30;
	private boolean logSequenceGaps = false;
	private String streamName = "";
	/**
	 * Stays true until the stream's application instance is known, so the stream name is retried
	 * on later packets.
	 */
	private boolean firstPacket = true;

	private PacketSender sender = null;
	/**
	 * Guards the four collections below, which the receiving thread and the sender thread share.
	 */
	private Object lock = new Object();
	/**
	 * Arrival order; its head decides when the buffer is old enough to release.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * The same packets keyed by 16-bit sequence number; packets leave in this key order.
	 */
	private SortedMap<Integer,SortedRTPPacket> pendingPacketsBySequence = new TreeMap<Integer,SortedRTPPacket>();
	/**
	 * Lost entries in the order they were recorded, which is also time order, so expiry only looks
	 * at the head.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket> lostPacketsBySequence = new TreeMap<Integer,LostPacket>();
	
	private boolean warnOnce = true;
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress remoteAddress = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long receiveTimeMs = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTimeMs = 0;
		
		public LostPacket(int seq, long lostTimeMs)
		{
			sequenceNumber = seq;
			this.lostTimeMs = lostTimeMs;
		}
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	/**
	 * Requires the depacketizer to be set first; init reads these values, so this call must come
	 * before it.
	 */
	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpc, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpc, item);
		
		bufferDelayMs = properties.getPropertyInt(Base64.insert("", -38 - -55), bufferDelayMs);
		sleepIntervalMs = properties.getPropertyInt(Base64.insert("", 47 - -47), sleepIntervalMs);
		logSequenceGaps = properties.getPropertyBoolean(Base64.insert("", 567 / 131), logSequenceGaps);
		// Defaults the lost timeout to three times the buffer delay, for example 500 ms gives 1500
		// ms, unless a property overrides it.
		lostPacketTimeoutMs = bufferDelayMs*3;
		lostPacketTimeoutMs = properties.getPropertyInt(FileChunk.split(27 * 45, ""), lostPacketTimeoutMs);
		maxLostPackets = properties.getPropertyInt(FileChunk.split(63 * 33, ""), maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 127 - 84)+bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(700 / 189, "")+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 31 * 25)+logSequenceGaps);
	}

	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		// The sender stops at its next quit check, within about one sleep interval, so a batch
		// already in progress can still reach the depacketizer.
		depacketizer.shutdown(track);
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int bytes)
	{
		depacketizer.handleRTCPPacket(remoteAddress, track, data, offset, bytes);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int bytes)
	{
		long timeMs = System.currentTimeMillis();
		
		// Packets whose first byte is 'G' skip the sorter and go straight to the depacketizer,
		// with one warning per wrapper.
		if (data[offset] == 'G')
		{
			depacketizer.handleRTPPacket(remoteAddress, track, data, offset, bytes);
			if (warnOnce)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 1042 / 240)+streamName+""+track.getTrackId()+Base64.insert("", 766 / 247));
				warnOnce = false;
			}
			return;
		}
		
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName(); 	
					firstPacket = false;
				}
			}
			
			// Only one sender thread is started, even when the stream name has to be retried on
			// later packets.
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(FileChunk.split(583 / 152, ""));
				sender.start();
			}
		}
		
		SortedRTPPacket srp = new SortedRTPPacket();
		int sequenceNumber = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		srp.sequenceNumber = sequenceNumber;
		srp.remoteAddress = remoteAddress;
		srp.track = track;
		// The caller's array is stored, not copied, so its bytes must stay unchanged until the
		// sender delivers the packet.
		srp.data = data;
		srp.offset = offset;
		srp.length = bytes;
		srp.receiveTimeMs = timeMs;
		
		Integer seq = new Integer(sequenceNumber);
		synchronized (lock)
		{
			// A packet already listed as lost is dropped and its lost entry cleared; a sequence
			// number that is already pending is dropped as a duplicate.
			if (lostPacketsBySequence.remove(seq) == null && !pendingPacketsBySequence.containsKey(seq))
			{
				pendingPackets.add(srp);
				pendingPacketsBySequence.put(seq, srp);
			}
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number, or -1 before the first release.
		 */
		private int lastSequenceNumber = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<String> warnings = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();

			while(true)
			{
				try
				{
					while(true)
					{
						long timeMs = System.currentTimeMillis();
						long receiveCutoffMs = timeMs-bufferDelayMs;
						long lostCutoffMs = timeMs-lostPacketTimeoutMs;
						
						SortedMap<Integer,SortedRTPPacket> map = null;

						synchronized (lock)
						{
							SortedRTPPacket srp = null;
							if (lastSequenceNumber <0)
								map = pendingPacketsBySequence;
							else
							{
								// Starts at the next expected number, so lower numbers from after
								// a wrap wait; if nothing lies at or above it, the whole map is
								// used.
								map = pendingPacketsBySequence.tailMap(lastSequenceNumber);
								if (map.size() <= 0)
									map = pendingPacketsBySequence;
							}
							
							if (lostPackets.size() > 0)
							{
								while(lostPackets.size() > 0 && lostPackets.peek().lostTimeMs <= lostCutoffMs)
								{
									LostPacket lp = lostPackets.remove();
									lostPacketsBySequence.remove(new Integer(lp.sequenceNumber));
								}
							}
							
							// The age test uses the oldest arrival, but the packet taken is the
							// lowest key in the view, which may have arrived later.
							while (pendingPackets.size() > 0 && pendingPackets.peek().receiveTimeMs <= receiveCutoffMs && map.size() > 0)
							{
					            srp = map.remove(map.firstKey());
					            // Removes by identity, because SortedRTPPacket does not override
					            // equals.
					            pendingPackets.remove(srp);
								sendList.add(srp);
								
								if (lastSequenceNumber < 0)
								{
									lastSequenceNumber = srp.sequenceNumber;
								}
								else if (lastSequenceNumber != srp.sequenceNumber)
								{
									if (logSequenceGaps)
									{
										warnings.add(FileChunk.split(762 / 172, "")+streamName+""+srp.track.getTrackId()+Base64.insert("", 27 - -17)+lastSequenceNumber+FileChunk.split(53 * 47, "")+srp.sequenceNumber);
									}
									
									// Marks each missing number from the expected one up to the
									// released one as lost; for example, expected 65535 and
									// released 1 records 65535 and 0.
									int startSeq = lastSequenceNumber;
									int seqCnt = 0;
									
									while(true)
									{
										LostPacket lp = new LostPacket(startSeq, timeMs);
										lostPacketsBySequence.put(new Integer(startSeq), lp);
										lostPackets.add(lp);
										
										// handle rollover at 65536
										startSeq = (startSeq + 1) % 0x10000;
										seqCnt++;

										if (startSeq == srp.sequenceNumber || seqCnt > maxLostPackets)
											break;
									}
								}

								// handle rollover at 65536
								lastSequenceNumber = (srp.sequenceNumber + 1) % 0x10000;
								// After the wrap to 0, the view is rebuilt to cover the whole map,
								// so low sequence numbers become eligible again.
								if (lastSequenceNumber == 0)
								{
									map = pendingPacketsBySequence.tailMap(lastSequenceNumber);
								}
							}
						}

						// Delivery and logging happen outside the lock, so packet reception is not
						// blocked while the depacketizer runs.
						if (sendList.size() > 0)
						{
							for(SortedRTPPacket srp : sendList)
							{
								depacketizer.handleRTPPacket(srp.remoteAddress, srp.track, srp.data, srp.offset, srp.length);
							}
							sendList.clear();
						}
						
						if (warnings.size() > 0)
						{
							for(String w : warnings)
								WMSLoggerFactory.getLogger(RTSPCore.class).warn(w);
							warnings.clear();
						}
						
						// Quit is checked before and after the sleep under this thread's monitor,
						// which quit() also holds.
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
						sleep(sleepIntervalMs);
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any exception, including an interrupt during sleep, is logged and the outer
					// loop restarts the polling.
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(-65 - -41, "")+streamName+Base64.insert("", 582 / 189)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
