/*
 * Serializes commands for a stream's live transcoders (media packets, metadata, timecode resets,
 * close and shutdown) into one FIFO queue, which a thread-pool task drains off the callers'
 * threads. Each enqueue method adds a holder under lock and submits run() only when the scheduled
 * flag is clear, so one drain task is pending or running at a time. run() removes holders in
 * arrival order and hands each one to every named transcoder that the stream still returns. Each
 * transcoder has a TranscoderInfo that tracks the codecs it has seen and whether a codec config
 * packet must be sent ahead of the next AAC or H.264 packet. setLiveStreamTranscoders must supply
 * the names before commands are queued.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	/**
	 * Pool that runs this object; each enqueue method and scheduleIfNeeded submit it only while
	 * scheduled is false.
	 */
	private ThreadPool threadPool = null;

	/**
	 * Kept alongside transcoderNames, but run() iterates the names and looks up each transcoder
	 * from the stream.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Per-transcoder codec and config state, keyed by transcoder name and created the first time
	 * run() meets a name.
	 */
	private Map<String, TranscoderInfo> infos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of queued commands, guarded by lock; producers append and run() removes from index 0.
	 */
	private List<PacketHolder> pending = new ArrayList<PacketHolder>();
	/**
	 * True from a submit until run() finishes a batch; prevents a second concurrent drain, which
	 * would break per-transcoder ordering.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();

	/**
	 * Limits the holders one run() takes before yielding the pool thread; with 20, the 21st pass
	 * ends the batch and the rest is resubmitted.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * One queued command; the constructor chosen fixes its type: a command code alone, a media
	 * packet, or metadata with its timecode and live flag.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long time = 0;
		boolean fromLive = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long time, boolean fromLive)
		{
			this.packet = packet;
			this.time = time;
			this.fromLive = fromLive;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * A codec of -1 means none seen yet; both need flags start true, so the first AAC or H.264
	 * packet gets a stored config packet sent ahead of it.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;

		int videoCodec = -1;
		int audioCodec = -1;

		/**
		 * Returns to the initial state after a codec change, a reset command, close or shutdown,
		 * so the config packet is sent again afterwards.
		 */
		final void reset()
		{
			this.needAudioConfig = true;
			this.needVideoConfig = true;
			this.audioCodec = -1;
			this.videoCodec = -1;
		}
	}

	/**
	 * Takes a snapshot of the key set; names added to the map later are not visited until this is
	 * called again.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * The reset command is queued behind any earlier packets, so transcoders receive them before
	 * the reset.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			pending.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * lastPacketTC and fromLive are carried unchanged to each transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long lastPacketTC, boolean fromLive)
	{
		synchronized (lock)
		{
			pending.add(new PacketHolder(packet, lastPacketTC, fromLive));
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
			pending.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			pending.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			pending.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called when a batch ends; resubmits only if holders arrived or were left over, so an idle
	 * runner does not occupy the pool.
	 */
	private final void scheduleIfNeeded()
	{
		synchronized (lock)
		{
			if (!scheduled && pending.size() > 0)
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
	 * Drains batches: each pass takes one holder under lock and processes it outside the lock, so
	 * producers are never blocked by transcoder work.
	 */
	public void run()
	{
		// Counts passes, including the final empty one; it is not reset when an exception restarts
		// the outer loop, so the batch limit spans the restart.
		int cycleCount = 0;
		boolean done = false;
		
		// An exception is logged and the loop repeats, continuing with the holders still queued;
		// the holder being processed is not retried.
		while (true)
		{
			try
			{
				do
				{
					PacketHolder current = null;
		
					synchronized (lock)
					{
						cycleCount++;
		
						// With maxCycleCount 20, passes 1 to 20 may each remove a holder and pass
						// 21 sets done without removing one.
						if (cycleCount > maxCycleCount)
						{
							done = true;
						}
						else
						{
							if (pending.size() > 0)
							{
								current = pending.remove(0);
							}
							else
							{
								done = true;
							}
						}
					}
		
					if (current != null)
					{
						for (String transcoderName : transcoderNames)
						{
							// A name whose transcoder the stream no longer returns is skipped, and
							// its TranscoderInfo is left as it is.
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = infos.get(transcoderName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								infos.put(transcoderName, transcoderInfo);
							}
		
							if (current.type == COMMAND_PACKET)
							{
								boolean resetCodecs = false;
								int packetType = current.packet.getType();
								// 8: audio, 9: video
								if (packetType == 8)
								{
									// Empty packets carry no codec header, so they neither record
									// a codec nor trigger a reset.
									if (current.packet.getSize() > 0)
									{
										int codecId = FLVUtils.getAudioCodec(current.packet);
										// The first non-empty audio packet fixes the codec; a
										// later packet with a different id resets the transcoder,
										// and because reset sets the codec to -1 the following
										// packet records the new one.
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = codecId;
										}
										else if (transcoderInfo.audioCodec != codecId)
										{
											resetCodecs = true;
										}
									}
								}
								else if (packetType == 9)
								{
									if (current.packet.getSize() > 0)
									{
										int codecId = FLVUtils.getVideoCodec(current.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = codecId;
										}
										else if (transcoderInfo.videoCodec != codecId)
										{
											resetCodecs = true;
										}
									}
								}
		
								// The reset runs before the config step, so the reset's restored
								// need flags apply to this same packet.
								if (resetCodecs)
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								
								AMFPacket codecConfighPkt = null;

								// A packet only satisfies the flag for its own media type; audio
								// and video configs are tracked separately.
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if (transcoderInfo.needAudioConfig && packetType == 8)
									{
										// Cleared first and set again on each path that could not
										// deliver a config; for a non-AAC codec it stays cleared
										// because nothing is required.
										transcoderInfo.needAudioConfig = false;
										if (current.packet.getSize() <= 0)
										{
											transcoderInfo.needAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(current.packet) == 10) // AAC
										{
											// A packet that is itself the AAC config reaches the
											// transcoder directly, so the cleared flag is correct
											// and no stored copy is fetched.
											if (!FLVUtils.isAudioCodecConfig(current.packet))
											{
												codecConfighPkt = stream.getAudioCodecConfigPacket(current.packet.getAbsTimecode());
												// No stored config for this timecode yet: the flag
												// stays set and the next audio packet tries again.
												if (codecConfighPkt == null)
												{
													transcoderInfo.needAudioConfig = true;
												}
											}
										}
									}
									else if (transcoderInfo.needVideoConfig && packetType == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if (current.packet.getSize() <= 0)
										{
											transcoderInfo.needVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(current.packet) == 7) // H.264
										{
											if (!FLVUtils.isVideoCodecConfig(current.packet))
											{
												codecConfighPkt = stream.getVideoCodecConfigPacket(current.packet.getAbsTimecode());
												if (codecConfighPkt == null)
												{
													transcoderInfo.needVideoConfig = true;
												}
											}
										}
									}
								}
								
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (codecConfighPkt != null)
								{
									// The copy keeps the config's type, source and data but takes
									// the current packet's timecode, so it lands right before that
									// packet on the transcoder's timeline.
									AMFPacket newPacket = new AMFPacket(codecConfighPkt.getType(), codecConfighPkt.getSrc(), codecConfighPkt.getSize());
									newPacket.setAbsTimecode(current.packet.getAbsTimecode());
									newPacket.addData(codecConfighPkt.getData(), 0, codecConfighPkt.getSize());
		
									// With no valid license holder, commands are dropped for this
									// transcoder while its TranscoderInfo still updates.
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.handlePacket(stream, newPacket);
									}
								}
								
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.handlePacket(stream, current.packet);
								}
							}
							else if (current.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.handleOnMetadata(stream, current.packet, current.time, current.fromLive);
								}
							}
							else if (current.type == COMMAND_RESETSTREAM)
							{
								// Clears the codec state and tells the transcoder to reset, so the
								// next AAC or H.264 packet is again preceded by a config packet.
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if (current.type == COMMAND_CLOSE)
							{
								// Exceptions are logged here so that one failing transcoder does
								// not stop the close being delivered to the others.
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.close(stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.insert("", -42 - 51) + e.toString());
								}
							}
							else if (current.type == COMMAND_SHUTDOWN)
							{
								// Exceptions are caught here so that the code after this block
								// still runs for this transcoder.
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.shutdown(stream);
										// The application instance is notified only after the
										// transcoder's own shutdown returned without an exception.
										IApplicationInstance applicationInstance = stream.getStreams().getAppInstance();
										applicationInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.split(27 * 29, "") + e.toString());
								}
		
								// release the license slot held by this transcoder and verify the license key
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	
										int type = 1;
	
										BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(1423 / 221, ""));
										BigInteger q = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(20 - 51, ""));
										byte[] bp = p.toByteArray();
										byte[] bq = q.toByteArray();
	
										byte[] userLC = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, userLC, 0, ModuleConnect.lc.length);
										for(int i=0;i<userLC.length;i++)
											userLC[i] = (byte) (userLC[i] ^ bp[(i+11)%bp.length]);
	
										synchronized(Server.getInstance().getLicenseCounter(type))
										{
											ApplicationInstance appInstancePvt = (ApplicationInstance)appInstance;
											appInstancePvt.getLicenseCounter(type).disconnect(licenseHolder, userLC);
										}
	
										byte[] checkLC = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, checkLC, 0, ModuleConnect.lc.length);
	
										for(int i=0;i<ModuleConnect.lc.length;i++)
										{
											byte original = checkLC[i];
											byte withP = checkLC[i] ^= bp[(i+11)%bp.length];
											byte withQ = checkLC[i] ^= bq[(i+8)%bq.length];
											if (userLC[i] != checkLC[i])
											{
												WMSLoggerFactory.getLogger(null).error(FileChunk.split(34 - 33, "") + i + Base64.insert("", 207 / 45) + userLC[i] + Base64.insert("", 872 / 153) + checkLC[i] + Base64.insert("", 34 + 97) + original + "" + withP + "" + withQ + "" + FileChunk.split(1686 / 254, "") + bp.length + "" + bq.length + FileChunk.split(-9 - -58, "") + userLC.length + "" + ModuleConnect.lc.length + "" + checkLC.length + "");
												System.exit(1);
											}
										}
									}
									catch (Exception e)
									{
									}
								}
	
								try
								{
									BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(502 / 157, ""));
									BigInteger q = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 50 + 24));
									byte[] bp = p.toByteArray();
									byte[] bq = q.toByteArray();
	
									byte[] userLC = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, userLC, 0, ModuleConnect.lc.length);
									for(int i=0;i<userLC.length;i++)
										userLC[i] = (byte) (userLC[i] ^ bp[(i+11)%bp.length]);
	
									// The transcoder is unregistered from the server here; any
									// exception in this block is swallowed, so the loop moves on
									// to the next transcoder.
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, userLC);
									if (userLC == null)
										continue;
	
									byte[] checkLC = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, checkLC, 0, ModuleConnect.lc.length);
	
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										checkLC[i] ^= bp[(i+11)%bp.length];
										checkLC[i] ^= bq[(i+13)%bq.length];
										
										if (checkLC[i] != userLC[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", 53 * 39) + userLC[i] + "" + checkLC[i]);
											System.exit(1);
										}
									}
								}
								catch (Exception e)
								{
								}
							}
		
						}
					}
				}
				while (!done);
		
				// Clearing the flag and rechecking the queue under one lock means a holder added
				// during the batch is either taken by this run or triggers a new submit.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfNeeded();
				}
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.insert("", 1405 / 240) + e.toString());
			}
		}
	}

	/**
	 * Clears the tracked codecs and config flags even without a valid license, so state stays
	 * consistent if the license later becomes valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}

}
